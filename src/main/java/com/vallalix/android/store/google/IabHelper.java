package com.vallalix.android.store.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.android.vending.billing.IInAppBillingService;
import com.vallalix.android.pgcommon.PGLog;

import java.util.List;

/**
 * Binds to the Google Play billing service and queries whether the user is
 * eligible for promotions.
 *
 * The eligibility check runs on a new thread; results are delivered to the
 * listener from that thread.
 */
public class IabHelper {
    /** Billing response: success. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /** Billing response: the user cancelled. */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /** Billing response: billing is not available. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Billing response: the item is not available for purchase. */
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /** Billing response: developer error. */
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    /** Billing response: general error. */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /** Billing response: the item is already owned. */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** Billing response: the item is not owned. */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Billing response: the user is eligible for a promotion. */
    public static final int BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE = 9;

    /** Billing response: the user is NOT eligible for a promotion. */
    public static final int BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE = 10;

    /** Item type for subscriptions. */
    public static final String ITEM_TYPE_SUBS = "subs";

    /** Item type for one-time in-app products. */
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** Status before any service setup or promo request has completed. */
    public static final int IABHELPER_NOT_INITIALIZED = -1011;

    /** Status while the billing service setup is in progress. */
    public static final int IABHELPER_INITIALIZING = -1012;

    /** Sent when the billing service reference disappeared during a request. */
    public static final int IABHELPER_SERVICE_MISSING = -1014;

    public static final String TAG = "IabHelper";

    // Helper-specific codes are offsets below this base
    public static final int IABHELPER_ERROR_BASE = -1000;

    public static final int IABHELPER_UNKNOWN_ERROR = IABHELPER_ERROR_BASE - 8;
    public static final int IABHELPER_REQUEST_THROTTLED = IABHELPER_ERROR_BASE - 13;

    public static String getResponseDesc(int code) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/" +
                            "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/" +
                            "8:Item not owned/9:Promo Eligible/10:NOT Promo Eligible").split("/");
        String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/" +
                                  "-1002:Bad response received/-1003:Purchase signature verification failed/" +
                                  "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/" +
                                  "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/" +
                                  "-1010:Invalid consumption attempt/-1011:Not Initialized/-1012:Initializing/-1013:Request Throttled/" +
                                  "-1014:Service Missing").split("/");

        String msg;
        if (code <= IABHELPER_ERROR_BASE) {
            // Helper codes map to the table by their offset below the base, e.g. -1008 gives index
            // 8, "-1008:Unknown error". Entries must stay in offset order with no gaps.
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelperMsgs.length) {
                msg = iabhelperMsgs[index];
            }
            else {
                msg = String.valueOf(code) + ":Unknown IAB Helper Error";
            }
        }
        else {
            // Any other code above the base, including negatives between -999 and -1, falls
            // through to the generic text.
            if (code >= 0 && code < iabMsgs.length) {
                msg = iabMsgs[code];
            }
            else {
                msg = String.valueOf(code) + ":Unknown";
            }
        }

        return msg;
    }

    public static final int IABHELPER_BAD_RESPONSE = IABHELPER_ERROR_BASE - 2;

    public static final int IABHELPER_VERIFICATION_FAILED = IABHELPER_ERROR_BASE - 3;
    public static final int IABHELPER_SEND_INTENT_FAILED = IABHELPER_ERROR_BASE - 4;

    public static final int IABHELPER_REMOTE_EXCEPTION = IABHELPER_ERROR_BASE - 1;
    public static final int IABHELPER_USER_CANCELLED = IABHELPER_ERROR_BASE - 5;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = IABHELPER_ERROR_BASE - 6;
    public static final int IABHELPER_MISSING_TOKEN = IABHELPER_ERROR_BASE - 7;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = IABHELPER_ERROR_BASE - 9;
    public static final int IABHELPER_INVALID_CONSUMPTION = IABHELPER_ERROR_BASE - 10;

    /**
     * Tracks billing setup. It holds -1011 until setup starts, -1012 while binding, then the setup
     * result code.
     */
    private int serviceAvailability = IABHELPER_NOT_INITIALIZED;
    /**
     * Holds the last eligibility code. isPromoEligible reads only codes 9 and 10 from it.
     */
    private int promoSupport = IABHELPER_NOT_INITIALIZED;

    /**
     * This is one minute in milliseconds (1000 * 60 = 60,000).
     */
    private static final long PROMO_REQUEST_THROTTLE = 1000 * 60;

    private IInAppBillingService inAppBillingService;

    private Context context;

    private long lastPromoRequest = 0;

    /**
     * Result of an in-app billing operation: a response code and a readable message.
     */
    public static class IabResult {

        int mResponse;
        String mMessage;

        public IabResult(int response, String message) {
            mResponse = response;
            // A blank or null message is replaced by the code's description. A non-blank message
            // gets the description appended.
            if (message == null || message.trim().length() == 0) {
                mMessage = IabHelper.getResponseDesc(response);
            }
            else {
                mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
            }
        }

        public int getResponse() {
            return mResponse;
        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * Codes 9 and 10 count as success because both are definite eligibility answers.
         */
        public boolean isSuccess() {
            boolean success = true;
            switch (mResponse) {
            case BILLING_RESPONSE_RESULT_OK: // The request returned
                                             // successfully.
            case BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE: // Eligible for promotion
            case BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE: // Not eligible for promotion
                break;
            default:
                success = false;
            }
            return success;
        }

        /**
         * @return true if the response says the user is eligible for a promotion.
         */
        public boolean isPromoEligible() {
            return mResponse == BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE;
        }

        @Override
        public String toString() {
            return "IabResult: " + getMessage();
        }
    }

    /**
     * Callback interface for in-app billing initialization.
     */
    public interface IabSetupListener {
        /**
         * Called to notify that setup is complete.
         *
         * @param result
         *            The result of the setup process.
         */
        public void onIabSetupFinished(IabResult result);
    }

    /**
     * Callback interface for Promo eligibility queries.
     */
    public interface PromoEligibilityListener {
        /**
         * Called to notify that the promotion eligibility check returned.
         *
         * @param result
         *            The result of the eligibility request.
         * @param isEligible
         *            true or false once eligibility is known, null otherwise.
         */
        public void onPromoEligibility(IabResult result, Boolean isEligible);
    }

    public IabHelper(Context context) {
        this.context = context;
    }

    /**
     * Checks promotion eligibility, setting up the billing service first if needed.
     *
     * @param listener notified with the result; may be null, in which case the result is logged
     */
    public void requestEligibility(final PromoEligibilityListener listener) {
        // The setup callback calls this method again. By then onSetupFinished has already stored
        // the new availability, so the second pass takes one of the two branches below and cannot
        // loop.
        if (serviceAvailability == IABHELPER_NOT_INITIALIZED) {
            initializeService(new IabSetupListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    requestEligibility(listener);
                }
            });
        }
        else if (serviceAvailability != BILLING_RESPONSE_RESULT_OK) {
            onEligibilityFinished(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                                  "IAB init failed or not complete; could not check eligibility");
        }
        else {
            Thread checkThread = new Thread() {
                @Override
                public void run() {
                    PGLog.log(TAG, "Checking for promo eligibility");

                    String packageName = context.getPackageName();

                    try {
                        int promoResponse;
                        // The throttle window counts from the start of the last request, whatever
                        // its outcome. elapsedRealtime keeps counting through device sleep, unlike
                        // wall-clock time.
                        lastPromoRequest = SystemClock.elapsedRealtime();
                        // This asks with API version 4, the version setup confirmed with
                        // isBillingSupported.
                        promoResponse = inAppBillingService.isPromoEligible(4,
                                                                            packageName, ITEM_TYPE_INAPP);
                        onEligibilityFinished(listener, promoResponse,
                                              "Promo Eligibility Response");
                    } catch (RemoteException e) {
                        onEligibilityFinished(listener, IABHELPER_REMOTE_EXCEPTION, e.toString());
                    } catch (NullPointerException e) {
                        // The service was disconnected while the request was running
                        onEligibilityFinished(listener, IABHELPER_SERVICE_MISSING,
                                              "inAppBillingService disappeared");
                    }

                    // This runs on the worker thread after the listener has returned, so it logs
                    // the stored answer.
                    PGLog.logf(TAG, "Promo eligibility known for %s: %s", packageName, isPromoEligible());
                }
            };

            // The first request always runs. After any stored answer, including a successful one,
            // at most one request starts per 60-second window.
            if (promoSupport == IABHELPER_NOT_INITIALIZED) {
                checkThread.start();
            }
            else {
                if (SystemClock.elapsedRealtime() >= (lastPromoRequest + PROMO_REQUEST_THROTTLE)) {
                    checkThread.start();
                }
                else {
                    onEligibilityFinished(listener, IABHELPER_REQUEST_THROTTLED,
                                          "Request ignored due to recent request failure");
                }
            }
        }
    }

    private void onEligibilityFinished(
                                       PromoEligibilityListener listener, int code, String details) {
        // A throttled code is not stored, so isPromoEligible keeps returning the last real answer.
        if (code != IABHELPER_REQUEST_THROTTLED) {
            promoSupport = code;
        }
        if (listener == null) {
            PGLog.log(TAG, new IabResult(code, details).toString());
        }
        else {
            // Listener exceptions are caught and logged so they do not escape into the worker
            // thread or the setup callback.
            try {
                listener.onPromoEligibility(new IabResult(code, details), isPromoEligible());
            } catch (Exception e) {
                PGLog.logf(TAG, "Exception in onPromoEligibility(%s, %s): %s", new IabResult(code, details),
                           isPromoEligible(), e);
            }
        }
    }

    private void initializeService(final IabSetupListener listener) {
        // Only a not-initialized state starts a bind. A call made during binding is reported as
        // throttled, and any other stored result is repeated.
        if (serviceAvailability != IABHELPER_NOT_INITIALIZED) {
            if (serviceAvailability == IABHELPER_INITIALIZING) {
                onSetupFinished(listener, IABHELPER_REQUEST_THROTTLED, "Request throttled");
            }
            else {
                onSetupFinished(listener, serviceAvailability, "Duplicate request");
            }
            return;
        }

        // Setting this before binding makes overlapping calls see the initializing state instead
        // of binding twice.
        serviceAvailability = IABHELPER_INITIALIZING;

        PGLog.log(TAG, "Starting in-app billing setup.");

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                PGLog.log(TAG, "Billing service disconnected.");
                // Resetting to not-initialized makes the next requestEligibility bind again.
                inAppBillingService = null;
                serviceAvailability = IABHELPER_NOT_INITIALIZED;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                PGLog.log(TAG, "Billing service connected.");
                inAppBillingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();

                try {
                    PGLog.log(TAG, "Checking for in-app billing 4 support.");

                    boolean v4Supported = false;
                    // check for in-app billing v4 support
                    int response = inAppBillingService
                            .isBillingSupported(4, packageName,
                                                ITEM_TYPE_INAPP);
                    // Any non-OK response is stored as the availability, so eligibility checks
                    // report billing unavailable until a disconnect resets it.
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        v4Supported = true;
                    }

                    onSetupFinished(listener, response,
                            v4Supported ? "Setup successful."
                                    : "Error checking for billing v4 support.");
                    PGLog.logf(TAG, "In-app billing version 4 supported for %s: %s",
                            packageName, v4Supported);
                } catch (RemoteException e) {
                    onSetupFinished(listener, IABHELPER_REMOTE_EXCEPTION,
                                    "RemoteException while setting up in-app billing.");
                }
            }
        };

        Intent intent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package means only that package's service can
        // match.
        intent.setPackage("com.android.vending");
        List<ResolveInfo> availableServices = context.getPackageManager().queryIntentServices(intent, 0);

        // If no service matches, binding is not attempted and the listener gets billing
        // unavailable at once.
        if (availableServices.isEmpty()) {
            onSetupFinished(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        else {
            // If bindService returns false, no connection callback will come, so the listener is
            // notified here.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                onSetupFinished(listener, IABHELPER_SEND_INTENT_FAILED, "failed to bind service.");
            }
        }
    }

    private void onSetupFinished(IabSetupListener listener, int serviceAvailability,
                                 String message) {
        // The stored state is updated before the listener runs, because requestEligibility's
        // callback re-reads it.
        this.serviceAvailability = serviceAvailability;

        if (listener == null) {
            PGLog.log(TAG, new IabResult(serviceAvailability, message).toString());
        }
        else {
            try {
                listener.onIabSetupFinished(new IabResult(serviceAvailability, message));
            }
            catch (Exception e) {
                PGLog.logf(TAG, "Exception in onIabSetupFinished(%s): %s",
                           new IabResult(serviceAvailability, message), e);
            }
        }
    }

    /**
     * @return true or false once the last eligibility check answered, null otherwise.
     */
    public Boolean isPromoEligible() {
        // Any code other than 9 or 10, such as errors or not-initialized, gives null.
        if (promoSupport == BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE) {
            return true;
        }
        if (promoSupport == BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE) {
            return false;
        }
        return null;
    }

}
