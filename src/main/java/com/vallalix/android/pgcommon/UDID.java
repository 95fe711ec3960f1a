package com.vallalix.android.pgcommon;

import android.content.Context;

/**
 * The device's identifiers for the engine, from ContextHolder's context.
 */
public class UDID {
    /**
     * The saved UDID, or on first use a newly generated and saved one, so every call gives the
     * same value.
     */
    public static synchronized String getUDID() {
        // synchronized so that two first calls cannot each generate a different UDID.
        Identifiers identifiers = new Identifiers(ContextHolder.getContext());
        String udid = identifiers.getSavedUDID();
        if (udid == null) {
            udid = identifiers.getGeneratedUDID();
        }
        return udid;
    }

    /**
     * The Android ID, or a kept fake one where the device gives none.
     */
    public static String getHardwareUDID() {
        Context context = ContextHolder.getContext();
        String androidId = new Identifiers(context).getAndroidID();
        // null where the device gives no Android ID; UserPreferences then supplies the kept fake
        // one.
        if (androidId == null) {
            androidId = new UserPreferences(context).getFakeAndroidID();
        }
        return androidId;
    }
}
