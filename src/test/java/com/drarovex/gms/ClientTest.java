/*
 * Tests the games client against Robolectric's account manager and package manager. Installing the
 * Play services package and adding accounts decide whether sign-in succeeds, needs a resolution or
 * fails. Each outcome the client reports to the engine is read back as ordered entries from
 * TestSupport.engine, so assertions index those entries by position. Screens the client opens are
 * read from the intents the activity started for a result.
 */
package com.drarovex.gms;

import static com.drarovex.TestSupport.engine;
import static com.drarovex.TestSupport.installPackage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Looper;

import com.drarovex.TestSupport;
import com.drarovex.activity.VerdeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
	/**
	 * Set by connect, so tests can inspect what the client started on this activity.
	 */
	private VerdeActivity activity;

	/**
	 * Accounts are added before the activity starts and the client connects, so sign-in sees them.
	 * Idling the main looper afterwards lets the sign-in result reach the engine before the caller
	 * asserts.
	 */
	private Client connect(String... accounts) {
		for (String name : accounts) {
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
		}
		activity = TestSupport.start().get();
		Client client = new Client(VerdeActivity.getActivity());
		client.connect();
		shadowOf(Looper.getMainLooper()).idle();
		return client;
	}

	@Test
	public void signInTellsTheEngineThePlayersName() {
		// Without this package, sign-in takes the missing-services path that the last test covers.
		installPackage("com.google.android.gms");
		Client client = connect("ana@example.com");

		assertEquals("connectionDidEstablish(ana@example.com)", engine().get(0));
		assertEquals("ana@example.com", client.userName());
		assertEquals("ana@example.com", client.getCurrentPlayer().getDisplayName());
		assertTrue(client.isLoggedIn());
	}

	@Test
	public void reconnectSignsInAgainAndDisconnectSignsOut() {
		installPackage("com.google.android.gms");
		Client client = connect("ana@example.com");
		// A reconnect reports a second establish entry, at index 1.
		client.reconnect();
		assertEquals("connectionDidEstablish(ana@example.com)", engine().get(1));
		assertTrue(client.isLoggedIn());

		client.disconnect();
		assertFalse(client.isLoggedIn());
		assertEquals("", client.userName());
		assertNull(client.getCurrentPlayer());
		// After disconnect, each call still answers its listener with code -2 and the id it was
		// given rather than being dropped. These answers land at indexes 2, 3 and 4, after the two
		// establish entries.
		client.unlockAchievement("ach.first", new Client.AchievementUnlockListener());
		client.submitScore(5, "board.out", new Client.ScoreListener());
		assertEquals("AchievementUnlockListener.onError(-2, ach.first)", engine().get(2));
		assertEquals("ScoreListener.onError(-2, board.out)", engine().get(3));
		client.loadPublicTopScores("board.out", 2, new Client.ScoresLoadedListener());
		assertEquals("ScoresLoadedListener.onError(-2, board.out)", engine().get(4));
	}

	@Test
	public void achievementsReachTheirListenersAndTheirScreen() {
		installPackage("com.google.android.gms");
		Client client = connect("ana@example.com");
		// Successful updates report status 0 with the achievement id, in call order after the
		// sign-in entry at index 0.
		client.unlockAchievement("ach.a", new Client.AchievementUnlockListener());
		client.revealAchievement("ach.b", new Client.AchievementRevealListener());
		client.incrementAchievement("ach.c", 2, new Client.AchievementIncrementListener());
		assertEquals("AchievementUnlockListener.onAchievementUpdated(0, ach.a)", engine().get(1));
		assertEquals("AchievementRevealListener.onAchievementUpdated(0, ach.b)", engine().get(2));
		assertEquals("AchievementIncrementListener.onAchievementUpdated(0, ach.c)", engine().get(3));

		// The screen is checked through the intent started for a result: its request code and its
		// action.
		client.showAchievements();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Client.REQUEST_ACHIEVEMENTS, started.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());
	}

	@Test
	public void leaderboardsShowTakeScoresAndLoadThemBestFirst() {
		installPackage("com.google.android.gms");
		Client client = connect("ana@example.com");
		client.submitScore(100, "board.main", new Client.ScoreListener());
		assertEquals("ScoreListener.onScoreSubmitted(0, SubmitScoreResult[leaderboard=board.main, player=ana@example.com, score=100])",
				engine().get(1));
		// Swapping the only account and reconnecting signs in a second player, so the board holds
		// two scores: 100 from the first player and 300 from the second.
		AccountManager accounts = AccountManager.get(activity);
		shadowOf(accounts).removeAllAccounts();
		shadowOf(accounts).addAccount(new Account("bo@example.com", "com.google"));
		client.reconnect();
		client.submitScore(300, "board.main", new Client.ScoreListener());

		client.loadPublicTopScores("board.main", 2, new Client.ScoresLoadedListener());
		client.loadSocialTopScores("board.main", 2, new Client.ScoresLoadedListener());
		client.loadPublicPlayerCenteredScores("board.main", 2, new Client.ScoresLoadedListener());
		client.loadSocialPlayerCenteredScores("board.main", 2, new Client.ScoresLoadedListener());
		String loaded = "ScoresLoadedListener.onLeaderboardScoresLoaded(0, LeaderboardBuffer[Leaderboard[board.main]], "
				+ "LeaderboardScoreBuffer[bo@example.com=300, ana@example.com=100])";
		// Indexes 0 to 3 hold the first sign-in, the first score, the reconnect and the second
		// score, so the four loads land at 4 to 7. All four kinds of load return the same buffer,
		// highest score first: 300 before 100.
		for (int i = 4; i < 8; i++) {
			assertEquals(loaded, engine().get(i));
		}

		client.showLeaderboard("board.main");
		ShadowActivity.IntentForResult one = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Client.REQUEST_LEADERBOARDS, one.requestCode);
		assertEquals("board.main", one.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		// A null id opens the screen of all leaderboards instead of a single board.
		client.showLeaderboard(null);
		ShadowActivity.IntentForResult all = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Client.REQUEST_LEADERBOARDS, all.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", all.intent.getAction());
	}

	@Test
	public void signInWithoutAnAccountStartsTheResolutionInsteadOfFailing() {
		installPackage("com.google.android.gms");
		// With no accounts, sign-in needs a resolution: the client starts an intent sender with
		// REQUEST_HANDLE_ERROR and reports nothing to the engine.
		Client client = connect();

		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertNotNull(request);
		assertEquals(Client.REQUEST_HANDLE_ERROR, request.requestCode);
		assertTrue(engine().isEmpty());
		assertFalse(client.isLoggedIn());
	}

	@Test
	public void signInWithoutPlayServicesShowsTheErrorAndTellsTheEngine() {
		// The Play services package is not installed here, so the client shows an error dialog and
		// reports connectionDidFail with code 1.
		connect("ana@example.com");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Google Play services are missing.", shadowOf(dialog).getMessage());
		assertEquals("connectionDidFail(1)", engine().get(0));
	}
}
