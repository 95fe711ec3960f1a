package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play games service. It signs in as the device's first Google account and keeps
 * submitted scores in memory for the process; achievements are answered as updated.
 */
public class GamesClient {
	public static final int STATUS_OK = 0;
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
	private static final String ACCOUNT_TYPE = "com.google";

	/** leaderboard id to player name to best score */
	private static final Map<String, Map<String, Long>> sScores = new HashMap<String, Map<String, Long>>();

	private final Activity mActivity;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
	private Player mPlayer;

	public static class Builder {
		private final Activity mActivity;
		private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

		public Builder(Activity activity, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			mActivity = activity;
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		/** Pop-ups are not shown by the stand-in. */
		public Builder setViewForPopups(View view) {
			return this;
		}

		public GamesClient create() {
			return new GamesClient(mActivity, mCallbacks, mFailedListener);
		}
	}

	private GamesClient(Activity activity, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mActivity = activity;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	/**
	 * Answers on the caller's thread before returning, unlike the real client, which connects
	 * asynchronously; sign-in is just the first Google account.
	 */
	public void connect() {
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		if (available != ConnectionResult.SUCCESS) {
			mFailedListener.onConnectionFailed(new ConnectionResult(available, null));
			return;
		}
		Account[] accounts = AccountManager.get(mActivity).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
					.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
			PendingIntent resolution = PendingIntent.getActivity(mActivity, 0, addAccount, 0);
			mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
			return;
		}
		mPlayer = new Player(accounts[0].name);
		mCallbacks.onConnected(null);
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public void disconnect() {
		mPlayer = null;
	}

	public boolean isConnected() {
		return mPlayer != null;
	}

	public Player getCurrentPlayer() {
		return mPlayer;
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
				.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	/**
	 * Each achievement call reports success at once and stores nothing, so no unlock or step
	 * progress is kept.
	 */
	public void unlockAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId) {
		listener.onAchievementUpdated(STATUS_OK, achievementId);
	}

	public void revealAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId) {
		listener.onAchievementUpdated(STATUS_OK, achievementId);
	}

	public void incrementAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId, int numSteps) {
		listener.onAchievementUpdated(STATUS_OK, achievementId);
	}

	/**
	 * Scores go into a process-wide map that keeps each player's highest, not to a server.
	 */
	public void submitScoreImmediate(OnScoreSubmittedListener listener, String leaderboardId, long score) {
		String name = mPlayer.getDisplayName();
		synchronized (sScores) {
			Map<String, Long> board = sScores.get(leaderboardId);
			if (board == null) {
				board = new HashMap<String, Long>();
				sScores.put(leaderboardId, board);
			}
			Long best = board.get(name);
			if (best == null || score > best) {
				board.put(name, score);
			}
		}
		listener.onScoreSubmitted(STATUS_OK, new SubmitScoreResult(leaderboardId, name, score));
	}

	/**
	 * Span and collection are ignored; every load returns this process's best scores, highest
	 * first.
	 */
	public void loadTopScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span,
			int leaderboardCollection, int maxResults) {
		listener.onLeaderboardScoresLoaded(STATUS_OK, new LeaderboardBuffer(new Leaderboard(leaderboardId)),
				new LeaderboardScoreBuffer(bestScores(leaderboardId, maxResults)));
	}

	/**
	 * Gives the same top-scores list rather than scores around the current player.
	 */
	public void loadPlayerCenteredScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span,
			int leaderboardCollection, int maxResults) {
		loadTopScores(listener, leaderboardId, span, leaderboardCollection, maxResults);
	}

	private static List<Map.Entry<String, Long>> bestScores(String leaderboardId, int maxResults) {
		List<Map.Entry<String, Long>> scores = new ArrayList<Map.Entry<String, Long>>();
		synchronized (sScores) {
			Map<String, Long> board = sScores.get(leaderboardId);
			if (board != null) {
				scores.addAll(new HashMap<String, Long>(board).entrySet());
			}
		}
		Collections.sort(scores, new Comparator<Map.Entry<String, Long>>() {
			@Override
			public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
				return b.getValue().compareTo(a.getValue());
			}
		});
		return scores.subList(0, Math.min(maxResults, scores.size()));
	}
}
