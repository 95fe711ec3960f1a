package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.PGLog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Syncs the app's files/XGameSync folder with the XGameSync folder on external storage that the
 * maker's games share, both ways: the newer copy of each file wins.
 */
public class XGameSyncService extends BroadcastReceiver {
	public static final String LOG_TAG = "XGameSyncService";
	public static final String ACTION_SYNC = "com.vallalix.android.TriggerXGameSync";
	private static final String FOLDER = "XGameSync";

	/**
	 * Sends this receiver its own action, so the sync runs as JsonHttpService's requests do.
	 */
	public static void triggerSelf() {
		Context context = ContextHolder.getContext();
		context.sendBroadcast(new Intent(context, XGameSyncService.class).setAction(ACTION_SYNC));
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if( ACTION_SYNC.equals(intent.getAction()) ) {
			// off the main thread: the copies may be large
			new Thread() {
				@Override
				public void run() {
					sync(context);
				}
			}.start();
		}
	}

	/**
	 * synchronized so that two triggers in a row cannot copy the same files from two threads at
	 * once.
	 */
	private static synchronized void sync(Context context) {
		File local = new File(context.getFilesDir(), FOLDER);
		File shared = new File(Environment.getExternalStorageDirectory(), FOLDER);
		try {
			// Local to shared first, then back. FileUtils.copyFile keeps the file time, so the
			// second pass brings in only files that are newer on the shared side.
			copyNewer(local, shared);
			copyNewer(shared, local);
		} catch (IOException e) {
			// An error stops the rest of this sync and is only logged; the next trigger tries
			// again.
			PGLog.logx(LOG_TAG, "sync failed", e);
		}
	}

	/**
	 * Copies each file of from that to lacks or holds an older copy of. Copies keep their
	 * modification time, so the way back leaves them alone.
	 */
	private static void copyNewer(File from, File to) throws IOException {
		File[] files = from.listFiles();
		// null when the folder is missing or unreadable; nothing is copied from it then.
		if( files == null ) {
			return;
		}
		for( File file : files ) {
			File target = new File(to, file.getName());
			if( file.isDirectory() ) {
				copyNewer(file, target);
			} else if( !target.exists() || file.lastModified() > target.lastModified() ) {
				PGLog.logf(LOG_TAG, "copying %s to %s", file, target);
				FileUtils.copyFile(file, target);
			}
		}
	}
}
