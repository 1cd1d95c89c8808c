// Stand-in for the device maker's toolkit class com.transsion.core.CoreUtil, which no registry
// serves: only the one member that the SDK calls.
package com.transsion.core;

import android.content.Context;

public final class CoreUtil {

    /**
     * The running application, or null before there is one.
     */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable exc) {
            return null;
        }
    }

    private CoreUtil() {}
}
