/*
 * Wraps a Play Games GamesClient for one activity and forwards its results to native callbacks.
 * connect() builds a new client on the UI thread and starts connecting only after the next layout
 * pass of the primary container, which is also the view used for popups. Each achievement and
 * score method first checks isLoggedIn(). When not connected, it reports NOT_LOGGED_IN_ERROR to
 * the listener's onError and makes no games-client call. mGamesClient is replaced or cleared only
 * in runnables posted to the UI thread, so isLoggedIn() can still show the old state just after
 * connect() or disconnect() returns.
 */
package com.drarovex.gms;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.drarovex.activity.VerdeActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

public class Client implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Distinct request codes for the error resolution, achievements and leaderboards intents, so
	 * the activity can tell their results apart.
	 */
	public static final int REQUEST_HANDLE_ERROR = 1337	;
	public static final int REQUEST_ACHIEVEMENTS = 1338 ;
	public static final int REQUEST_LEADERBOARDS = 1339 ;
	public static final String TAG = "GMSCLIENT" ;
	/**
	 * Negative code handed to listener onError methods by this class itself when there is no
	 * connected client.
	 */
	public static final int NOT_LOGGED_IN_ERROR = -2 ;
	
	private Activity mActivity ;
	/**
	 * Null until the runnable posted by connect() runs, and null again once disconnect()'s
	 * runnable has run.
	 */
	private GamesClient mGamesClient ;
	private GamesClient.Builder mBuilder ;
	
	public Client(Activity a) {
		mActivity = a ;
	}
	
	// GooglePlayServicesClient interface
	// Delegate methods
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "PlusGames services connection failed");
		int errorCode = connectionResult.getErrorCode() ;
		
		// When a resolution starts, the method returns early and connectionDidFail is not called.
		// Native code hears of the failure only when there is no resolution or starting it throws.
		if (connectionResult.hasResolution()) {
	          try {
	        	Log.d(TAG, "Error has resolution") ;
	            connectionResult.startResolutionForResult(mActivity, REQUEST_HANDLE_ERROR);
	            return;
	          } catch (IntentSender.SendIntentException e) {
	            // Unable to resolve
	            Log.d(TAG, "Unable to recover from a connection failure.") ;
	          }
	        } else if	(GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
	    		Log.d(TAG, "Error is user recoverable");
	          // The error dialog is shown, but the flow still goes on to connectionDidFail below.
	          GooglePlayServicesUtil.getErrorDialog(errorCode,
	              mActivity, 0).show();
	        }
	    else {
	    	Log.d(TAG, "Unable to recover from a connection failure");
			}
	    connectionDidFail (errorCode) ;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Hands the signed-in player's display name to native code once the connection is up.
		connectionDidEstablish(mGamesClient.getCurrentPlayer().getDisplayName());
	}

	private native void connectionDidEstablish(String name) ;
	
	
	@Override
	public native void onDisconnected() ;
	
	private native void connectionDidFail (int errorCode) ;
	
	public void reconnect() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mGamesClient.reconnect();
			}
		});
	}
	
	public void connect() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Disconnects any earlier client before it is replaced, so an old connection is
				// not left running.
				if (mGamesClient != null)
					mGamesClient.disconnect() ;
				// This object serves as both the connection callback and the failure listener of
				// the new client.
				mBuilder = new GamesClient.Builder(mActivity,
									Client.this, Client.this);
				final View view = VerdeActivity.getActivity().primaryContainer() ;
				mBuilder.setViewForPopups(view);
				mGamesClient = mBuilder.create() ;
				// Connect once the popup view has been laid out
				view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		            @Override
		            public void onGlobalLayout() {
		                // The listener removes itself after it first fires. connect() therefore
		                // runs once per connect() call, not on every later layout of the view.
		                mGamesClient.connect();
		                // one-shot listener
		                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            }
		        });
				// force a layout pass so the listener above fires
				VerdeActivity.getActivity().primaryContainer().requestLayout();

			}
		});

	}
	
	/**
	 * The null check runs on the caller's thread, and the clearing runs later on the UI thread,
	 * where the client is checked again in case an earlier queued disconnect cleared it.
	 * After that, isLoggedIn() returns false.
	 */
	public void disconnect() {
		if (mGamesClient != null)
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mGamesClient != null)
						mGamesClient.disconnect();
					mGamesClient = null ;
				}
			});

	}
	
	// Achievement methods
	
	public void showAchievements() {
		if (isLoggedIn()) {
			Intent intent = mGamesClient.getAchievementsIntent() ;
			mActivity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
		}
	}
	
	
	
	public String userName() {
		String username = "" ;
		// Returns an empty string when not connected or when the client reports no current player.
		if (isLoggedIn()) {
			if (mGamesClient.getCurrentPlayer() != null)
				username = mGamesClient.getCurrentPlayer().getDisplayName() ;
		}
		return username ;
	}
	
	public Player getCurrentPlayer() {
		Player player = null ;
		// Null whenever there is no connected client.
		if (isLoggedIn()) {
			player = mGamesClient.getCurrentPlayer() ;
		}
		return player ;
	}
	
	
	public boolean isLoggedIn() {
		if (mGamesClient == null)
			return false ;
		// A client that exists but has not finished connecting also counts as not logged in.
		return mGamesClient.isConnected() ;
	}
	
	// GooglePlayServicesClient interface
	// <end> Delegate methods
	
	
	
	
	// Achievements Methods
	
    // Delegate methods
    static public class AchievementUnlockListener implements
    	OnAchievementUpdatedListener {
        /**
         * onError is called directly by Client when not logged in. onAchievementUpdated receives
         * the games client's status for the request.
         */
        @Override
        public native void onAchievementUpdated(int statusCode, String achievementId) ;

		public native void onError(int code, String achievementId) ;
    }

    static public class AchievementRevealListener implements
    	OnAchievementUpdatedListener {
        public native void onAchievementUpdated(int statusCode, String achievementId) ;
		
		public native void onError(int code, String achievementId) ;

    }
    
    static public class AchievementIncrementListener implements
    	OnAchievementUpdatedListener {
        public native void onAchievementUpdated(int statusCode, String achievementId) ;
		
		public native void onError(int code, String achievementId) ;

    }
    
    // <end> Delegate methods
    
	
	public void unlockAchievement(String id, AchievementUnlockListener l) {
		if (!isLoggedIn()) {
			// The listener hears the failure synchronously on the caller's thread. No request is
			// made to the games client.
			l.onError(NOT_LOGGED_IN_ERROR, id);
		} else {
			// The immediate variant reports the outcome back to l.onAchievementUpdated with the
			// status code and id.
			mGamesClient.unlockAchievementImmediate(l, id) ;
		}
	}
            
    
	public void revealAchievement(String id, AchievementRevealListener l) {
		if (!isLoggedIn()) {
			l.onError(NOT_LOGGED_IN_ERROR, id);
		} else {
			mGamesClient.revealAchievementImmediate(l, id) ;
		}
	}

	public void incrementAchievement(String id, int delta, AchievementIncrementListener l) {
		if (!isLoggedIn()) {
			l.onError(NOT_LOGGED_IN_ERROR, id);
		} else {
			// delta is passed through unchanged, and the games client applies it to the
			// achievement's current step count.
			mGamesClient.incrementAchievementImmediate(l, id, delta) ;
		}
	}

	// Need to possibly unpack the achievements
	public void loadAchievements() {

	}
    
    // <end> Achievements Methods
       
// <start> Leaderboard Methods
	
	// Delegates
	static public class ScoreListener implements OnScoreSubmittedListener {
		/**
		 * Receives the submission status and result from submitScoreImmediate. onError is called
		 * only by Client when not logged in.
		 */
		public native void onScoreSubmitted(int statusCode, SubmitScoreResult scoreResult) ;
		public native void onError(int code, String leaderboardId) ;
	}
	
	static public class ScoresLoadedListener implements OnLeaderboardScoresLoadedListener {
		/**
		 * The score-loading calls in this class pass this listener, and their results arrive in
		 * this buffer overload as native callbacks.
		 */
		public native void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer leaderboard, LeaderboardScoreBuffer scores);
		
		public void onLeaderboardScoresLoaded(int x, Leaderboard l,
				LeaderboardScoreBuffer postSearchResults) {
			
		}
	
		public native void onError(int code, String leaderboardId) ;

	}

	public void showLeaderboard(String leaderboardId) {
		if (!isLoggedIn()) {
			Log.d(TAG, "User must b elogged in to view leaderboards") ;
		} else {
			Intent i ;		
			// A null or empty id opens the list of all leaderboards. Any other id opens that
			// single leaderboard.
			if (leaderboardId == null || leaderboardId.equals("")) {
				i = mGamesClient.getAllLeaderboardsIntent() ;
			} else {
				i = mGamesClient.getLeaderboardIntent(leaderboardId) ;
			}
			// REQUEST_LEADERBOARDS is used for both kinds of leaderboard intent.
			mActivity.startActivityForResult(i, REQUEST_LEADERBOARDS);
		}
	}
	
	public void submitScore(long score, String leaderboardId, ScoreListener l) {
		if (!isLoggedIn()) {
			l.onError(NOT_LOGGED_IN_ERROR, leaderboardId);
		} else {
			// The score is logged before submission, for example "Submitting score 1200 to
			// leaderboard" followed by the id.
			Log.d(TAG, "Submitting score " + score + " to leaderboard " + leaderboardId) ;
			mGamesClient.submitScoreImmediate(l, leaderboardId, score) ;
		}
	}
	
	public void loadPublicPlayerCenteredScores(String leaderboardId, int timeSpan, ScoresLoadedListener l) {
		// Asks for at most 25 scores around the current player in the public collection. Results
		// arrive in the listener's buffer overload; a missing login is reported through onError.
		if (!isLoggedIn()) {
			l.onError(NOT_LOGGED_IN_ERROR, leaderboardId);
		} else {
			mGamesClient.loadPlayerCenteredScores(l, leaderboardId, timeSpan, LeaderboardVariant.COLLECTION_PUBLIC, 25);
		}
	}
	
	public void loadSocialPlayerCenteredScores(String leaderboardId, int timeSpan, ScoresLoadedListener l) {
		if (!isLoggedIn()) {
			l.onError(NOT_LOGGED_IN_ERROR, leaderboardId);
		} else {
			// Same as the public version, but asks for the social collection: at most 25 scores
			// centered on the current player.
			mGamesClient.loadPlayerCenteredScores(l, leaderboardId, timeSpan, LeaderboardVariant.COLLECTION_SOCIAL, 25);
		}
	}
	
	public void loadPublicTopScores(String leaderboardId, int timeSpan, ScoresLoadedListener l) {
		if (!isLoggedIn()) {
			l.onError(NOT_LOGGED_IN_ERROR, leaderboardId);
		} else {
			// Loads the best scores from the top of the public collection rather than scores
			// around the player, again at most 25.
			mGamesClient.loadTopScores(l, leaderboardId, timeSpan, LeaderboardVariant.COLLECTION_PUBLIC, 25);
		}
	}

	public void loadSocialTopScores(String leaderboardId, int timeSpan, ScoresLoadedListener l) {
		if (!isLoggedIn()) {
			l.onError(NOT_LOGGED_IN_ERROR, leaderboardId);
		} else {
			// Top scores from the social collection, with the same 25-score limit. Results arrive
			// through the listener's buffer overload.
			mGamesClient.loadTopScores(l, leaderboardId, timeSpan, LeaderboardVariant.COLLECTION_SOCIAL, 25);
		}
	}
	// <end> Leaderboard Methods

		
	
}
