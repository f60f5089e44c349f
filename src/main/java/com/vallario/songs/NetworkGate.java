package com.vallario.songs;

/** Whether the app may use the network for its audio cache. Nothing in the app closes it. */
public class NetworkGate {

    public static boolean isOpen() {
        return true;
    }

    /**
     * Downloads are allowed exactly when the gate is open.
     */
    public static boolean isDownloadAllowed() {
        return isOpen();
    }
}
