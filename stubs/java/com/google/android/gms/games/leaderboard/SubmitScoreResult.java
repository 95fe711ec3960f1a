/*
 * Keeps a submitted score's leaderboard id, player name and score, which can be read only through
 * toString.
 */
package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for the games API's result of a submitted score.
 */
public class SubmitScoreResult {
	private final String mLeaderboardId;
	private final String mPlayerName;
	private final long mScore;

	public SubmitScoreResult(String leaderboardId, String playerName, long score) {
		mLeaderboardId = leaderboardId;
		mPlayerName = playerName;
		mScore = score;
	}

	@Override
	public String toString() {
		return "SubmitScoreResult[leaderboard=" + mLeaderboardId + ", player=" + mPlayerName + ", score=" + mScore + "]";
	}
}
