package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for the games API's leaderboard collections.
 */
public interface LeaderboardVariant {
	int COLLECTION_PUBLIC = 0;
	int COLLECTION_SOCIAL = 1;
}
