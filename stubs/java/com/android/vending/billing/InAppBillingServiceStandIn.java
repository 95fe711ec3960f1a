package com.android.vending.billing;

/**
 * Stand-in for the Play Store's side of the billing interface: billing version 4 of in-app items
 * is supported, and the user is not eligible for promotions (unpaid) unless a test sets it.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_PROMO_ELIGIBLE = 9;
	private static final int RESULT_PROMO_NOT_ELIGIBLE = 10;

	private volatile boolean mPromoEligible = false;

	/** For tests only. */
	public void setPromoEligible(boolean promoEligible) {
		mPromoEligible = promoEligible;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion <= 4 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public int isPromoEligible(int apiVersion, String packageName, String type) {
		return mPromoEligible ? RESULT_PROMO_ELIGIBLE : RESULT_PROMO_NOT_ELIGIBLE;
	}
}
