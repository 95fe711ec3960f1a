package com.drarovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.gms.Client;
import com.drarovex.gms.gcm.GCMManager;
import com.vallalix.android.pgcommon.PGDJavaUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: VerdeActivity under Robolectric, then the engine's part of a start (sign-in,
 * a score, push registration), printing what the engine was told. README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);

		Robolectric.buildActivity(VerdeActivity.class).setup();
		Client client = new Client(VerdeActivity.getActivity());
		client.connect();
		shadowOf(Looper.getMainLooper()).idle();
		client.submitScore(1200, "leaderboard.main", new Client.ScoreListener());
		new GCMManager().register();
		// registration runs in the background; its answer arrives on the main thread
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("engine").size() < 3; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("identifiers: " + PGDJavaUtility.getIdentifiersJSON());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
			System.out.println("engine: " + item.msg);
		}
	}
}
