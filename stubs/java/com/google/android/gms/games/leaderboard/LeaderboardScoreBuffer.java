package com.google.android.gms.games.leaderboard;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the games API's buffer of loaded scores: player and score, in the order given.
 */
public class LeaderboardScoreBuffer {
	private final List<Map.Entry<String, Long>> mScores;

	public LeaderboardScoreBuffer(List<Map.Entry<String, Long>> scores) {
		mScores = scores;
	}

	@Override
	public String toString() {
		return "LeaderboardScoreBuffer" + mScores;
	}
}
