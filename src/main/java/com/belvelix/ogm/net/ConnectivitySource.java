package com.belvelix.ogm.net;

import android.content.Context;

/**
 * Where ConnectivityModule reads the device's connectivity from.
 */
public interface ConnectivitySource {
    /**
     * Returns true while the source has a live change registration, so the module may keep the
     * descriptor until a change is notified.
     */
    boolean populate(ConnectivityDescriptor.Builder builder, Context context);

    /**
     * Called from ConnectivityModule.destroy.
     */
    void close();
}
