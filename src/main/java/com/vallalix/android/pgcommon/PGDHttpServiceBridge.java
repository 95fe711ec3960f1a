package com.vallalix.android.pgcommon;

/**
 * Tells the engine that JsonHttpService has written new responses.
 */
public class PGDHttpServiceBridge {
    /**
     * Native: it works only once the verde library is loaded, which VerdeActivity does.
     */
    public static native void notifyResponsesAvailable();
}
