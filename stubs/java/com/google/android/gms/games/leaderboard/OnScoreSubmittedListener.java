package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for the games API's score submission callback.
 */
public interface OnScoreSubmittedListener {
	void onScoreSubmitted(int statusCode, SubmitScoreResult result);
}
