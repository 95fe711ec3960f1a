/*
 * Robolectric tests of IabHelper's promo-eligibility request, answered by
 * InAppBillingServiceStandIn bound in place of the Play Store billing service. Answer codes from
 * the callback go into a thread-safe list that the test polls. The tests show that a quick repeat
 * request is throttled, that a missing service gives billing unavailable with eligibility unknown,
 * and that a dropped connection is bound again on the next request.
 */
package com.vallalix.android.store.google;

import static com.drarovex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
	private final InAppBillingServiceStandIn store = new InAppBillingServiceStandIn();
	private final IabHelper helper = new IabHelper(app);
	private final List<Integer> answers = new CopyOnWriteArrayList<Integer>();

	/** Puts the Play Store's billing service on the device. */
	private void installBilling() {
		// Registers the service with a BIND intent filter, then has the shadow hand
		// InAppBillingServiceStandIn to any bind of that intent aimed at the Play Store package.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
		shadowOf(app.getPackageManager()).addIntentFilterForService(billing, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), billing, store);
	}

	private int request() throws Exception {
		// The list size before the call marks where this request's answer will land, keeping it
		// apart from earlier answers.
		int before = answers.size();
		helper.requestEligibility((result, eligible) -> answers.add(result.getResponse()));
		waitFor(() -> answers.size() > before);
		return answers.get(before);
	}

	@Test
	public void promoEligibilityIsAnsweredByTheBillingServiceAndThrottled() throws Exception {
		installBilling();
		assertEquals(IabHelper.BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE, request());
		assertEquals(Boolean.FALSE, helper.isPromoEligible());

		store.setPromoEligible(true);
		// The service now says eligible, but a request this soon after the last is refused as
		// throttled and the cached false stays; idling 61 s of looper time lifts the throttle.
		assertEquals(IabHelper.IABHELPER_REQUEST_THROTTLED, request());
		assertEquals(Boolean.FALSE, helper.isPromoEligible());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(IabHelper.BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE, request());
		assertEquals(Boolean.TRUE, helper.isPromoEligible());
	}

	@Test
	public void withoutABillingServiceBillingIsUnavailable() throws Exception {
		assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, request());
		// With no service to ask, eligibility stays null rather than false.
		assertNull(helper.isPromoEligible());
	}

	@Test
	public void afterTheServiceDisconnectsTheNextRequestBindsAgain() throws Exception {
		installBilling();
		request();
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		connection.onServiceDisconnected(billing);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		store.setPromoEligible(true);

		assertEquals(IabHelper.BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE, request());
		// A second bound connection shows that a fresh bind was made instead of reusing the
		// dropped one.
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
	}
}
