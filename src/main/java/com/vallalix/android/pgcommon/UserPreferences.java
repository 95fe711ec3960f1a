package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Shared private local storage helper.
 */
public class UserPreferences {
    /** Referrer intent filter key */
    public static final String REFERRER_INTENT_KEY = "referrer";
    /** Key ID for preferences context */
    public static final String SHARED_PREFERENCES_ID = "com.vallalix.android.common";
    /** Referrer storing key (tracked install) **/
    public static final String REFERRER_PREF = "REFERRER";
    /** UDID storing key (if we need to get a UUID) **/
    public static final String UDID_PREF = "GENERATED_UDID";
    /** Fake Android ID key **/
    public static final String FAKE_ANDROID_ID_PREF = "FAKE_ANDROID_ID";
    /** Fake Android Serial key **/
    public static final String FAKE_ANDROID_SERIAL_PREF = "FAKE_ANDROID_SERIAL";
    /** log tag **/
    private static final String LOG_TAG = "UserPreferences";
    /**
     * Loaded lazily by getPreferences and then reused for reads and removals.
     */
    protected SharedPreferences preferences;
    private final Context context;

    public UserPreferences(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            // Uses the application context so the cached instance does not hold a reference to an
            // activity.
            preferences = this.context.getApplicationContext()
                    .getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    // Referrer Methods
    /**
     * Get the REFERRER_PREF preference value as a String
     *
     * @return install referrer data
     */
    public String getReferrerUrl() {
        return readPreferencesKey(REFERRER_PREF);
    }

    /**
     * Set the REFERRER_PREF to the intent value in REFERRER_INTENT_KEY
     *
     * @param intent an intent that contains a REFERRER_INTENT_KEY key
     */
    public void setReferrerUrl(Intent intent) {
        // A missing extra gives null, which is then written as the stored referrer.
        String referrer = intent.getStringExtra(UserPreferences.REFERRER_INTENT_KEY);
        writePreferencesKeyValue(REFERRER_PREF, referrer);
    }

    /**
     * Remove the REFERRER_PREF key from the preferences
     */
    public void removeInstallReferrer() {
        removePreferencesKey(REFERRER_PREF);
    }

    /**
     * Set's the hardware/platform specific identifier of the client to the
     * SharedPreferences.
     *
     * @param generatedUDID
     *            the value to set
     */
    public void setGeneratedUDID(String generatedUDID) {
        writePreferencesKeyValue(UDID_PREF, generatedUDID);
    }

    /**
     * Return the UUID (if it has been generated) used as identifier of this
     * device. Returns NULL if this identifier does not exist. Use {@link #setGeneratedUDID(String)} to
     * set this value if it doesn't exist yet.
     * @return The UUID that is as identifier of this device. Null if it does not
     *         exist.
     */
    public String getGeneratedUDID() {
        return readPreferencesKey(UDID_PREF);
    }

    /**
     * Get (if needed generate and save) a fake ANDROID_ID for an Android device. The key-value will be
     * stored in SharedPreferences and can be reused later.
     * @return Returns a fake Android_ID or NULL (on exception)
     */
    public String getFakeAndroidID() {
      return getFakeIdentifier(FAKE_ANDROID_ID_PREF, "ff01");
    }

    /**
     * Get (if needed generate and save) a fake Android Serial Number for an Android device. The key-value will be
     * stored in SharedPreferences and can be reused later.
     * @return Returns a fake Android_Serial or NULL (on exception)
     */
    public String getFakeAndroidSerial() {
      return getFakeIdentifier(FAKE_ANDROID_SERIAL_PREF, "ff02");
    }

    /**
     * Creates the value once and reuses it afterwards, for example "ff01" followed by 32 hex
     * digits, 36 characters in all. Only a read that throws returns null. A failed write is
     * swallowed, so the next call would make a new ID.
     */
    private String getFakeIdentifier(String pref, String fakePrefix) {
      String fakeId = null;
      try {
        fakeId = readPreferencesKey(pref);
        if (fakeId == null) {
          fakeId = fakePrefix + UUID.randomUUID().toString().replace("-", "");
          writePreferencesKeyValue(pref, fakeId);
        }
      } catch (Throwable e) {
        PGLog.logf(LOG_TAG, "getFakeIdentifier(\"%s\", \"%s\") -- %s", pref, fakePrefix, e);
        fakeId = null;
      }
      return fakeId;
    }

    private String readPreferencesKey(String key) {
        // A null default means "never stored"; callers rely on null to detect this.
        return getPreferences().getString(key, null);
    }

    private void writePreferencesKeyValue(String key, String value) {
        try {
            // Opens the same file by ID through this.context instead of the cached instance;
            // commit writes synchronously and any failure is dropped silently.
            SharedPreferences preferences = this.context.getSharedPreferences(
                    UserPreferences.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor pEditor = preferences.edit();
            pEditor.putString(key, value);
            pEditor.commit();
        } catch (Throwable ignored) {
        }
    }

    private void removePreferencesKey(String key) {
        // Unlike writes, this has no catch, so failures reach the caller.
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();
    }
}
