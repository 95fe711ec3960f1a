package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for the games API's score load callback.
 */
public interface OnLeaderboardScoresLoadedListener {
	void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer leaderboard, LeaderboardScoreBuffer scores);
}
