package com.raltalor.purple.android.commons.network;

import java.io.IOException;

/**
 * A request that needs the network was made while the device is offline.
 */
public class OfflineException extends IOException {

    public OfflineException() {
        super("No network connection");
    }
}
