package com.drarovex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A notification to post on this device: its text, sound, images and the payload handed back to
 * the game when it is tapped.
 */
public class LocalNotification {
	/**
	 * Every field starts null, and postLocalNotification leaves out each image and the sound while
	 * it is null.
	 */
	private String mPayload;
	private String mAlertBody;
	private String mSoundName;
	private Bitmap mIcon;
	private Bitmap mPicture;

	/** The context is the poster's; Notifications.postLocalNotification is given it again. */
	public LocalNotification(Context context) {
	}

	public String getPayload() {
		return mPayload;
	}

	public void setPayload(String payload) {
		mPayload = payload;
	}

	public String getAlertBody() {
		return mAlertBody;
	}

	public void setAlertBody(String alertBody) {
		mAlertBody = alertBody;
	}

	public String getSoundName() {
		return mSoundName;
	}

	public void setSoundName(String soundName) {
		mSoundName = soundName;
	}

	public Bitmap getIcon() {
		return mIcon;
	}

	/** Loads the image file at that path; null when it cannot be read. */
	public void setIconFromPath(String path) {
		mIcon = BitmapFactory.decodeFile(path);
	}

	public Bitmap getPicture() {
		return mPicture;
	}

	public void setPictureFromPath(String path) {
		// Like setIconFromPath: null when the file cannot be decoded, and a null picture means no
		// big-picture style.
		mPicture = BitmapFactory.decodeFile(path);
	}
}
