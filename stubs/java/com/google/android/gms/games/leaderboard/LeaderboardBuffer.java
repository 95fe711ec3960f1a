package com.google.android.gms.games.leaderboard;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the games API's buffer of loaded leaderboards.
 */
public class LeaderboardBuffer {
	private final List<Leaderboard> mLeaderboards;

	public LeaderboardBuffer(Leaderboard... leaderboards) {
		mLeaderboards = Arrays.asList(leaderboards);
	}

	@Override
	public String toString() {
		return "LeaderboardBuffer" + mLeaderboards;
	}
}
