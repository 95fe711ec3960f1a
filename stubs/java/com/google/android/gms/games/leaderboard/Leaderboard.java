package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for a games leaderboard, known by its id.
 */
public class Leaderboard {
	private final String mLeaderboardId;

	public Leaderboard(String leaderboardId) {
		mLeaderboardId = leaderboardId;
	}

	@Override
	public String toString() {
		return "Leaderboard[" + mLeaderboardId + "]";
	}
}
