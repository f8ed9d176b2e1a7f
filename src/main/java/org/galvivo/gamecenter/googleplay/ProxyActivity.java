/*
 * Relays a Google Play services connection resolution on GameCenter's behalf. GameCenter starts it
 * with an intent from createConnectionResolver that carries the mode, request code and
 * ConnectionResult. The resolution starts once, in the first onStart, and its result is passed to
 * GameCenter.handleResultOfConnectionResolver before the activity finishes. Back presses are
 * ignored, so only the resolution's outcome closes it.
 */
package org.galvivo.gamecenter.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

public class ProxyActivity extends Activity {
	public static final String ACTIVITY_MODE_KEY = "activityMode";
	public static final String REQUEST_CODE_KEY = "requestCode";
	public static final String CONNECTION_RESULT_KEY = "connectionResult";

	public static final int ACTIVITY_MODE_CONNECTION_RESOLVER = 1;

	/**
	 * RESULT_FAILED marks a resolution that could not be started. RESULT_OK has the same value as
	 * Activity.RESULT_OK, so a resolver's success matches it.
	 */
	public static final int RESULT_FAILED = -100;
	public static final int RESULT_OK = -1;

	private int activityMode;
	private int requestCode;
	private ConnectionResult connectionResult;
	/**
	 * Keeps onStart from starting the resolution again when the activity comes back to the
	 * foreground after it.
	 */
	private boolean resolverStarted;

	private static Intent createActivityIntent(Context context, int mode) {
		Intent intent = new Intent(context, ProxyActivity.class);
		intent.putExtra(ACTIVITY_MODE_KEY, mode);
		return intent;
	}

	public static Intent createConnectionResolver(@NonNull Context context, @NonNull ConnectionResult result, int requestCode) {
		Intent intent = createActivityIntent(context, ACTIVITY_MODE_CONNECTION_RESOLVER);
		intent.putExtra(REQUEST_CODE_KEY, requestCode);
		intent.putExtra(CONNECTION_RESULT_KEY, result);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getIntent().getExtras();
		// The extras must be present; only the resolver mode is handled, and in any other mode the
		// fields stay unset.
		activityMode = arguments.getInt(ACTIVITY_MODE_KEY);
		if (activityMode == ACTIVITY_MODE_CONNECTION_RESOLVER) {
			requestCode = arguments.getInt(REQUEST_CODE_KEY);
			connectionResult = arguments.getParcelable(CONNECTION_RESULT_KEY);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (activityMode == ACTIVITY_MODE_CONNECTION_RESOLVER && !resolverStarted) {
			resolverStarted = true;
			Log.d("HiveGameCenter.ProxyActivity", "Starting resolver");
			try {
				connectionResult.startResolutionForResult(this, requestCode);
			} catch (IntentSender.SendIntentException e) {
				Log.e("HiveGameCenter.ProxyActivity", "failed to start resolver: " + e.getLocalizedMessage());
				e.printStackTrace();
				// Reports the failed start to GameCenter itself, which retries the connection, and
				// then closes.
				GameCenter.handleResultOfConnectionResolver(connectionResult, RESULT_FAILED, null);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// it's intentionally empty
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes go to the default handling, and the activity stays open.
		if (activityMode == ACTIVITY_MODE_CONNECTION_RESOLVER && requestCode == this.requestCode) {
			Log.d("HiveGameCenter.ProxyActivity", "resolver has been finished with resultCode = %d", resultCode);
			GameCenter.handleResultOfConnectionResolver(connectionResult, resultCode, data);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
