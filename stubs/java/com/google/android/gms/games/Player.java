package com.google.android.gms.games;

/**
 * Stand-in for a games player: the signed-in account's name.
 */
public class Player {
	private final String mDisplayName;

	public Player(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public String toString() {
		return mDisplayName;
	}
}
