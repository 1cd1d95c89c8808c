/*
 * Supplies the Context from CoreUtil.getContext(); the bootstrap retry loop treats a null result
 * as not ready yet.
 */
package com.belvelix.ogm;

import androidx.core.util.Supplier;

import com.transsion.core.CoreUtil;

public final class ContextSupplier implements Supplier {
	
	public ContextSupplier() {
	}
	
	@Override
	public final Object get() {
		return CoreUtil.getContext();
	}
	
}
