/*
 * Robolectric tests for FullScreenWebDialog. The first shows inline HTML whose close button
 * appears only after a delay; clicking it dismisses the dialog, runs the stop callback and blanks
 * the web view. The second loads a URL, takes the close image from an asset, and shows the button
 * at once.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.drarovex.R;
import com.drarovex.TestSupport;
import com.drarovex.activity.VerdeActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenWebDialogTest {
	@Test
	public void htmlWithADelayedCloseButtonThatDismissesAndRunsTheStopRunnable() {
		VerdeActivity activity = TestSupport.start().get();
		FullScreenWebDialog dialog = new FullScreenWebDialog(activity, 0, null, "<p>News</p>", null, R.drawable.icon, 2.0);
		AtomicBoolean stopped = new AtomicBoolean();
		dialog.setOnStopRunnable(() -> stopped.set(true));
		dialog.show();

		WebView web = dialog.getWebView();
		assertEquals("<p>News</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertFalse("plain HTML is not base64", "base64".equals(shadowOf(web).getLastLoadDataWithBaseURL().encoding));
		ImageView close = dialog.getImageView();
		assertEquals(R.drawable.icon, shadowOf(close.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, close.getVisibility());
		// With 2.0 passed to the constructor, the button is still hidden after 1.9 s of looper
		// time and shown by 2.1 s, so that argument is a delay in seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(View.GONE, close.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, close.getVisibility());

		close.performClick();
		assertFalse(dialog.isShowing());
		assertTrue(stopped.get());
		// Closing also loads about:blank into the web view rather than only hiding the dialog.
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aUrlWithTheCloseButtonFromAnAsset() {
		VerdeActivity activity = TestSupport.start().get();
		// A last argument of 0 leaves the close button visible from the start, with no looper
		// idling needed.
		FullScreenWebDialog dialog = new FullScreenWebDialog(activity, "https://example.com/news", null, "close.png", 0);
		dialog.show();

		assertEquals("https://example.com/news", shadowOf(dialog.getWebView()).getLastLoadedUrl());
		assertNotNull(dialog.getImageView().getDrawable());
		assertEquals(View.VISIBLE, dialog.getImageView().getVisibility());
	}
}
