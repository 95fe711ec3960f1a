package com.drarovex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.drarovex.Lifecycle;
import com.vallalix.android.pgcommon.PGDJavaUtility;

/**
 * The game's activity: it loads the native engine, hands itself to the library side and gives the
 * engine the view it draws into.
 */
public class VerdeActivity extends Activity {
	static {
		// Runs when the class is first used, so the engine's native methods can be called from
		// then on.
		System.loadLibrary("verde");
	}

	private static VerdeActivity sActivity;
	private FrameLayout mContainer;

	public static VerdeActivity getActivity() {
		return sActivity;
	}

	/**
	 * The view the engine draws into and games pop-ups attach to.
	 */
	public View primaryContainer() {
		return mContainer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the library is given the context, so getActivity() already answers while
		// setContext runs.
		sActivity = this;
		mContainer = new FrameLayout(this);
		setContentView(mContainer);
		PGDJavaUtility.setContext(this);
		// Marked started only after the container exists and the library holds this activity.
		Lifecycle.setNativeApplicationStarted(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Lifecycle.setInBackground(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Lifecycle.setInBackground(true);
	}
}
