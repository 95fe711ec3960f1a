package com.vallalix.android.pgcommon;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Collects device and advertising identifiers.
 *
 */
public class Identifiers {
  private static final String LOG_TAG = "Identifiers";

  // Mirrors the compile-time option
  private static final boolean SUPPRESS_IDENTIFIER_COLLECTION =
      CompileTimeOption.JAVA_SUPPRESS_IDENTIFIER_COLLECTION;

  public static class AdvertisingId {
    public static final AdvertisingId NULL = new AdvertisingId(null, false);
    private final String id;
    private final boolean trackingEnabled;
    public AdvertisingId(String id, boolean trackingEnabled) {
      this.id = id;
      this.trackingEnabled = trackingEnabled;
    }
    public String getId() {
      return id;
    }
    public boolean isTrackingEnabled() {
      return trackingEnabled;
    }
    @Override
    public String toString() {
      return String.format("%s (tracking %s)", id, trackingEnabled ? "on" : "off");
    }
  }

  /**
   * Set once by the fetch thread and read from other threads without a lock; null means no fetch
   * has finished yet.
   */
  private static volatile AdvertisingId googlePlayAdvertisingId;
  // Separate locks for waiting on the fetch and for spawning the fetch thread
  private static final Object ADVERTISING_ID_WAIT_LOCK = new Object();
  /**
   * The spawn lock guards advertisingIdFetchThread so only one fetch thread runs; the wait lock is
   * used only for wait and notify.
   */
  private static final Object ADVERTISING_ID_SPAWN_LOCK = new Object();
  private static Thread advertisingIdFetchThread = null;

  /**
   * Column of the Facebook attribution id provider.
   */
  public final static String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";
  /**
   * Content URI of the Facebook attribution id provider.
   */
  public static final Uri FACEBOOK_ATTRIBUTION_ID_CONTENT_URI =
      Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

  private Context context;

  public Identifiers(Context context) {
    this.context = context;
  }

  /**
   * Render the identifiers as a json string
   *
   * @return identifiers as string, or null if none were found
   */
  public String getIdentifiersJson() {
    JSONObject resultsObj = new JSONObject();
    safeAdd(resultsObj, "imei", getIMEI());
    // Wait up to 1 second for the Google Play Advertising Id
    safeAdd(resultsObj, "asid", tryWaitForGooglePlayAdvertisingId(1000).getId());
    safeAdd(resultsObj, "mac_address", getMacAddress());
    safeAdd(resultsObj, "android_odin", getODIN());
    safeAdd(resultsObj, "android_serial", getAndroidSerial());
    safeAdd(resultsObj, "android_id", getAndroidID());
    // Original UDID
    safeAdd(resultsObj, "orig_udid", UDID.getUDID());
    safeAdd(resultsObj, "fb_attribution_id", getFacebookAttributionId());
    // Null, not "{}", when no identifier was found; safeAdd skips null values so missing
    // identifiers leave no keys.
    return resultsObj.length() > 0 ? resultsObj.toString() : null;
  }

  /**
   * This ID stays constant until the phone gets factory reset.
   *
   * @return the filtered Android ID, or null
   */
  public String getAndroidID() {
    String androidIdentifier = null;
    try {
      androidIdentifier = simpleIdFilter(Settings.Secure.getString(
          context.getContentResolver(),
          Settings.Secure.ANDROID_ID));
    } catch (Throwable e) {
      PGLog.logf(LOG_TAG, "getAndroidID() -- %s", e);
    }
    return androidIdentifier;
  }

  private void safeAdd(JSONObject resultsObj, String key, String value) {
    if (value == null) {
      return;
    }
    try {
      resultsObj.put(key, value);
    } catch (Throwable e) {
      // Ignored.
    }
  }

  /**
   * Fetch the cached or Null AdvertisingId.  Call loadGooglePlayAdvertisingId
   * early so that the value is available.
   *
   * To wait for the value with a cap, use tryWaitForGooglePlayAdvertisingId(long).
   */
  public static AdvertisingId getGooglePlayAdvertisingId() {
    if (googlePlayAdvertisingId == null) {
      PGLog.log(LOG_TAG, "ERROR: Advertising ID requested before fetched.  getGooglePlayAdvertisingId()");
      return AdvertisingId.NULL;
    }
    return googlePlayAdvertisingId;
  }

  /**
   * Wait up to the given time for the advertising ID to be fetched.  Does not
   * wait on the main thread or when no fetch is running.
   *
   * @param maxWaitTimeMillis milliseconds to wait for advertising ID to be fetched.
   * @return AdvertisingId if retrieved in time, otherwise AdvertisingId.NULL
   */
  public static AdvertisingId tryWaitForGooglePlayAdvertisingId(long maxWaitTimeMillis) {
    // A zero or negative limit means no waiting, only the cached value.
    if (maxWaitTimeMillis <= 0) {
      return getGooglePlayAdvertisingId();
    }
    // Waiting on the main thread could stall the UI, so the cached value is returned at once.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      PGLog.log(LOG_TAG, "tryWaitForGooglePlayAdvertisingId() Can't wait on main thread for Google Play Advertising ID");
      return getGooglePlayAdvertisingId();
    }
    final long waitStartTimeMillis = System.currentTimeMillis();
    try {
      synchronized(ADVERTISING_ID_WAIT_LOCK) {
        // Waits only while a fetch is running and nothing is cached; otherwise waiting could only
        // end by timeout. The fetch thread notifies under this same lock, so a result set before
        // this test is never missed.
        if (advertisingIdFetchThread != null && googlePlayAdvertisingId == null) {
          ADVERTISING_ID_WAIT_LOCK.wait(maxWaitTimeMillis);
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller after a wait is interrupted.
      Thread.currentThread().interrupt();
      return AdvertisingId.NULL;
    }
    if (googlePlayAdvertisingId != null) {
      PGLog.logf(LOG_TAG,
          "tryWaitForGooglePlayAdvertisingId() Waited for %s ms before finding Google Play Advertising ID",
          (System.currentTimeMillis() - waitStartTimeMillis));
      return googlePlayAdvertisingId;
    } else {
      PGLog.logf(LOG_TAG,
          "tryWaitForGooglePlayAdvertisingId() Waited for %s ms without finding Google Play Advertising ID",
          (System.currentTimeMillis() - waitStartTimeMillis));
      return AdvertisingId.NULL;
    }
  }

  /**
   * Load the Google Play Advertising Id on a background thread.
   * Does nothing if the ID is already loaded or a fetch is already running.
   *
   * @param context application or activity context
   */
  public static void loadGooglePlayAdvertisingId(final Context context) {
    if (SUPPRESS_IDENTIFIER_COLLECTION) {
      return;
    }
    if (context == null) {
      PGLog.log(LOG_TAG, "ERROR: Context is null in loadGooglePlayAdvertisingId");
    } else if (googlePlayAdvertisingId == null) {
      synchronized(ADVERTISING_ID_SPAWN_LOCK) {
        if (advertisingIdFetchThread == null) {
          advertisingIdFetchThread = new Thread() {
            @Override
            public void run() {
              try {
                // Failures still store an AdvertisingId with a null id, so a failed fetch is
                // cached and this method will not retry.
                googlePlayAdvertisingId = _getGooglePlayAdvertisingId(context);
                synchronized(ADVERTISING_ID_WAIT_LOCK) {
                  // Wakes every thread blocked in tryWaitForGooglePlayAdvertisingId as soon as the
                  // value is stored.
                  ADVERTISING_ID_WAIT_LOCK.notifyAll();
                }
                PGLog.logf(LOG_TAG, "Loaded Google Play AdvertisingId: %s", googlePlayAdvertisingId);
              } finally {
                // Clearing the field in finally, even after an error, lets later calls see that no
                // fetch is running.
                synchronized(ADVERTISING_ID_SPAWN_LOCK) {
                  advertisingIdFetchThread = null;
                }
              }
            }
          };
          advertisingIdFetchThread.start();
        }
      }
    }
  }

  @SuppressWarnings("rawtypes")
  private static AdvertisingId _getGooglePlayAdvertisingId(Context context) {
    final long startTime = System.currentTimeMillis();
    try {
      // Call AdvertisingIdClient through reflection
      final Class aic =
          Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      final Method getAdvertisingIdInfo = aic.getMethod("getAdvertisingIdInfo", Context.class);
      final Object advertisingInfo = getAdvertisingIdInfo.invoke(null, context);
      final Method getId = advertisingInfo.getClass().getMethod("getId");
      final Method isLimitAdTrackingEnabled = advertisingInfo.getClass().getMethod("isLimitAdTrackingEnabled");
      final String adId = (String) getId.invoke(advertisingInfo);
      // The library reports limit ad tracking, so the value is inverted: tracking is enabled when
      // limiting is off.
      final boolean trackingEnabled = !(Boolean) isLimitAdTrackingEnabled.invoke(advertisingInfo);
      return new AdvertisingId(adId, trackingEnabled);
    } catch (Throwable e) {
      PGLog.logx(LOG_TAG, "_getGooglePlayAdvertisingId", e);
      return new AdvertisingId(null, false);
    } finally {
      final long totalTime = System.currentTimeMillis() - startTime;
      PGLog.logf(LOG_TAG, "_getGooglePlayAdvertisingId took %s ms", totalTime);
    }
  }

  /**
   * Build serial supported on apis 9 (gingerbread) and up.
   *
   * @return The serial or null if not found.
   */
  public String getAndroidSerial() {
    String androidSerial = null;
    try {
      if (Build.VERSION.SDK_INT >= 9) {
        androidSerial = simpleIdFilter(Build.SERIAL);
      }
    } catch (Throwable e) {
      PGLog.logf(LOG_TAG, "getAndroidSerial() -- %s", e);
    }
    return androidSerial;
  }

  /**
   * @return The mac address or null if not found.
   */
  public String getMacAddress() {
    String macAddress = null;
    try {
      WifiManager wifiManager = (WifiManager) context
          .getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager == null ? null : wifiManager
          .getConnectionInfo();
      macAddress = wifiInfo == null ? null : simpleIdFilter(
          macFilter(wifiInfo.getMacAddress()));
    } catch (Throwable e) {
      PGLog.logf(LOG_TAG, "getMacAddress() -- %s", e);
    }
    return macAddress;
  }

  /**
   * Check for a valid mac address and reformat to all lowercase characters. Any
   * invalid input produces null.
   *
   * @param value
   *          of the potential mac address.
   * @return reformatted (lowercase, ':' removed) or null
   */
  private String macFilter(String value) {
    if (value == null) {
      return null;
    }
    // For example, "AA:BB:CC:00:11:22" becomes "aabbcc001122"; anything that is not exactly 12 hex
    // digits afterwards gives null.
    final String lowCaseValue = value.toLowerCase().replace(":", "");
    if (!lowCaseValue.matches("[0-9a-f]{12}")) {
      return null;
    }
    return lowCaseValue;
  }

  private String SHA1(String str) {
    if (str == null) {
      return null;
    }
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      // Takes str.length() bytes of the ISO-8859-1 encoding, one byte per character, so the length
      // matches.
      md.update(str.getBytes("iso-8859-1"), 0, str.length());
      byte[] sha1hash = md.digest();
      return convertToHex(sha1hash);
    } catch (Exception e) {
      PGLog.logx(LOG_TAG, "Error generating generating SHA-1", e);
    }
    return null;
  }

  /**
   * Compute the ODIN, the SHA-1 of the Android ID.
   *
   * @return The odin.
   */
  public String getODIN() {
    return SHA1(getAndroidID());
  }

  /**
   * Render bytes to hexadecimal string representation.
   *
   * @param digest
   *          byte[] array gotten from SHA-1
   * @return hex string
   */
  static String convertToHex(byte[] digest) {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < digest.length; i++) {
      // Masking after the unsigned shift gives the high nibble, 0 to 15, even for negative bytes.
      int leftNibble = (digest[i] >>> 4) & 0xf;
      for (int j = 0; j < 2; j++) {
        if (leftNibble >= 0 && leftNibble <= 9) {
          buf.append((char) ('0' + leftNibble));
        } else {
          buf.append((char) ('a' + (leftNibble - 10)));
        }
        // The second pass of the inner loop emits the low nibble, so each byte becomes two
        // lowercase hex characters, e.g. 0x3A becomes "3a".
        leftNibble = digest[i] & 0xf; // prepare followup
      }
    }
    return buf.toString();
  }

  /**
   * Retrieved with TelephonyManager.getDeviceId().
   *
   * @return The imei.
   */
  public String getIMEI() {
    String imei = null;
    try {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      imei = telephonyManager == null ? null : simpleIdFilter(telephonyManager.getDeviceId());
    } catch (Throwable t) {
      PGLog.logf(LOG_TAG, "getIMEI() -- %s", t);
    }
    return imei;
  }

  /**
   * Retrieve a name-based UUID of the first google account name, if there
   * is one registered.
   *
   * @return The google account id or null if not found.
   */
  public String getGoogleAccountID() {
    try {
      int hasPermission = context.getPackageManager().checkPermission(
          Manifest.permission.GET_ACCOUNTS,
          context.getPackageName());
      if (hasPermission == PackageManager.PERMISSION_GRANTED) {
        AccountManager manager = AccountManager.get(context);
        if (manager != null) {
          Account[] accounts = manager.getAccountsByType("com.google");
          if (accounts.length != 0) {
            String accountName = accounts[0].name;
            // Name-based UUID, so the same account name always maps to the same id.
            String accountId =
                UUID.nameUUIDFromBytes(accountName.getBytes()).toString();
            return accountId.toUpperCase();
          }
        }
      }
    } catch (Throwable e) {
      PGLog.logf(LOG_TAG, "getGoogleAccountID() -- %s", e);
    }
    return null;
  }

  /**
   * Return the given id as-is if it's meaningful, and otherwise null.
   *
   * @param id
   *          to be used
   * @return null or given id.
   */
  private String simpleIdFilter(String id) {
    if (id == null) {
      return null;
    }
    // Not perfect, but enough.
    if (id.toLowerCase().matches(
        "(null|unknown|9774d56d682e549c|0123456789abcdef|0*)")) {
      return null;
    }
    return id;
  }

  // Created lazily.
  private UserPreferences userPreferences;

  private UserPreferences getUserPreferences() {
    // If construction throws, this stays null and is retried on the next call; callers then get a
    // NullPointerException that their own catch blocks absorb.
    if (userPreferences == null) {
      try {
        userPreferences = new UserPreferences(this.context);
      } catch (Throwable e) {
        PGLog.logf(LOG_TAG, "new UserPreferences(context) -- %s", e);
      }
    }
    return userPreferences;
  }

  /**
   * Read the previously generated UDID from the user preferences.
   *
   * @return previously generated UDID or null if not found.
   */
  public String getSavedUDID() {
    try {
      return getUserPreferences().getGeneratedUDID();
    } catch (Throwable e) {
      PGLog.logf(LOG_TAG, "getSavedUDID -- %s", e);
    }
    return null;
  }

  /**
   * Generate a new random UDID ("ff" followed by 32 hex characters) and save
   * it in the user preferences.
   *
   * @return the generated UDID or null on error
   */
  public String getGeneratedUDID() {
    try {
      // "ff" plus the 32 hex digits of a random UUID gives a 34-character id; every call makes and
      // stores a new one.
      String udid = "ff" + UUID.randomUUID().toString().replace("-", "");
      getUserPreferences().setGeneratedUDID(udid);
      return udid;
    } catch (Throwable e) {
      PGLog.log(LOG_TAG, "getGeneratedUDID -- " + e);
    }
    return null;
  }

  /**
   * Get the attribution id from the Facebook app's content provider
   * https://developers.facebook.com/docs/android/getting-started/#getid
   */
  public String getFacebookAttributionId() {
    String result = null;
    try {
      String [] projection = { FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME };
      Cursor c = context.getContentResolver().query(
          FACEBOOK_ATTRIBUTION_ID_CONTENT_URI,
          projection,
          null,
          null,
          null);
      if (c != null) {
        try {
          if (c.moveToFirst()) {
            // getColumnIndex returns -1 if the provider lacks the column; the outer catch then
            // gives null.
            result = c.getString(c.getColumnIndex(FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME));
          }
        } finally {
          c.close();
        }
      }
    } catch (Throwable e) {
      PGLog.log(LOG_TAG, "getFacebookAttributionId -- " + e);
    }
    return result;
  }
}
