package com.google.android.gms.games.achievement;

/**
 * Stand-in for the games API's achievement update callback.
 */
public interface OnAchievementUpdatedListener {
	void onAchievementUpdated(int statusCode, String achievementId);
}
