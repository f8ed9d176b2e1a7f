/*
 * Wraps Google Play Games sign-in, achievements and leaderboards behind static calls that share
 * one lazily built GoogleApiClient. start must run first: it allocates the activity request codes
 * and registers a lifecycle listener, so that onStart tries an automatic sign-in and onDestroy
 * disconnects. Each public operation returns a request id at once and reports its outcome later to
 * the listener, posted through UnityThreadHandler, as a result code or a JSON string with "rId",
 * "rc" and optional "data". Connection failures that have a resolution go through ProxyActivity,
 * which reports back through handleResultOfConnectionResolver.
 */
package org.galvivo.gamecenter.googleplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.Locale;

import org.galvivo.foundation.ActivityLifecycleListener;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.UnityThreadHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SameParameterValue")
public final class GameCenter {
	/**
	 * Built on first use by getApiClient and set to null by signOut, so the next access builds a
	 * new client for the current root activity.
	 */
	private static GoogleApiClient apiClient;

	/**
	 * Each request code stays -1 until start takes one from Foundation; once set, later start
	 * calls keep it.
	 */
	private static int resolveRequestCode = -1;
	private static int achievementsRequestCode = -1;
	private static int leaderboardsRequestCode = -1;

	/**
	 * started makes start run its setup only once; connected is the last state reported to the
	 * listener, so listeners hear only real changes.
	 */
	private static boolean started = false;
	private static boolean connected = false;
	/**
	 * True while a connection failure is being handled; further failures are ignored until
	 * handleResultOfConnectionResolver or the error dialog's dismissal clears it.
	 */
	private static boolean resolvingError = false;

	/**
	 * Shared by every public operation; ids count up from 0 and are never reused.
	 */
	private static int requestCounter = 0;
	/**
	 * pendingView holds achievementsRequestCode or leaderboardsRequestCode for the view waiting to
	 * be shown, or 0 for none; pendingRequestId is the id to report when that view closes, or -1.
	 */
	private static int pendingView = 0;
	private static int pendingRequestId = -1;

	private static GameCenterListener listener = null;

	public static @Nullable GameCenterListener getListener() {
		return listener;
	}

	public static void setListener(@Nullable GameCenterListener listener) {
		GameCenter.listener = listener;
	}

	/**
	 * Lazily builds the client against the root activity with the Games API and scope and this
	 * class's connection callbacks. Later calls return the same instance until signOut clears it.
	 */
	private static @NonNull GoogleApiClient getApiClient() {
		if (apiClient == null) {
			Activity activity = Foundation.getRootActivity();
			apiClient = new GoogleApiClient.Builder(activity)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(connectionFailedListener)
				.build();
			Log.i("HiveGameCenter", "An instance of GoogleApiClient has been created");
		}
		return apiClient;
	}

	/**
	 * Keeps the sign-in attempt state in private preferences so it survives restarts. -1 means a
	 * connection has succeeded, -2 means the player signed out, and 0 or more counts the automatic
	 * attempts made so far. A missing key reads as 0.
	 */
	private static class AuthDataScope {
		private static final String KEY_SIGN_IN_ATTEMPTS = "sign_in_attempts";
		private static final String PREFERENCES_NAME = "gac_data";

		private static int getSignInAttempts() {
			Context context = Foundation.getApplicationContext();
			SharedPreferences authData = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			return authData.getInt(KEY_SIGN_IN_ATTEMPTS, 0);
		}

		private static void setSignInAttempts(int attempts) {
			Context context = Foundation.getApplicationContext();
			SharedPreferences authData = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = authData.edit();
			editor.putInt(KEY_SIGN_IN_ATTEMPTS, attempts);
			editor.apply();
		}
	}

	private static int nextRequestId() {
		return requestCounter++;
	}

	/**
	 * Builds the JSON strings handed to the listener's result callbacks.
	 */
	private static class ResultJsonScope {
		private static final String KeyRequestId = "rId";
		private static final String KeyResultCode = "rc";
		private static final String KeyData = "data";

		/**
		 * Returns null instead of throwing if the JSONObject cannot be built, and callers then
		 * fall back to createResultJson with code -101. When data is null, the "data" key is left
		 * out.
		 */
		private static @Nullable JSONObject createResultObject(int requestId, int resultCode, @Nullable Object data) {
			JSONObject resultObject = null;
			try {
				resultObject = new JSONObject();
				resultObject.put(KeyRequestId, requestId);
				resultObject.put(KeyResultCode, resultCode);
				if (data != null) {
					resultObject.put(KeyData, data);
				}
			} catch (JSONException e) {
				resultObject = null;
			}
			return resultObject;
		}

		/**
		 * Builds the result by string formatting, so it cannot fail. For example, id 5 with
		 * RESULT_FAILED gives {"rId":5,"rc":-100}. Locale.US keeps the digits ASCII.
		 */
		private static @NonNull String createResultJson(int requestId, int resultCode) {
			return String.format(Locale.US, "{\"%s\":%d,\"%s\":%d}", KeyRequestId, requestId, KeyResultCode, resultCode);
		}
	}

	/**
	 * Both callbacks funnel into updateConnectionState, so a suspension is reported to the
	 * listener as a disconnect.
	 */
	private static GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(@Nullable Bundle bundle) {
			updateConnectionState(true);
		}

		@Override
		public void onConnectionSuspended(int i) {
			Log.d("HiveGameCenter", "GoogleApiClient onConnectionSuspended");
			updateConnectionState(false);
		}
	};

	/**
	 * Runs any pending view first and then notifies the listener only when the state flips. It
	 * captures the listener into a final local so the posted runnable uses the listener set at
	 * call time.
	 */
	private static void updateConnectionState(boolean value) {
		final GameCenterListener listener = GameCenter.listener;
		// Called on every update, changed or not: once connected, the queued view is launched;
		// otherwise it is reported closed with RESULT_FAILED and cleared.
		launchPendingView();
		if (connected != value) {
			connected = value;
			if (connected) {
				Log.i("HiveGameCenter", "GoogleApiClient connected");
				// A successful connection lets every later onStart connect without counting, until
				// a sign-out stores -2.
				AuthDataScope.setSignInAttempts(-1);
				if (listener != null) {
					UnityThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onConnectionStateChanged(CommonStatusCodes.SUCCESS);
						}
					});
				}
			} else {
				Log.i("HiveGameCenter", "GoogleApiClient disconnected");
				if (listener != null) {
					UnityThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onConnectionStateChanged(ProxyActivity.RESULT_FAILED);
						}
					});
				}
			}
		}
	}

	/**
	 * Handles one failure at a time. Resolvable errors open ProxyActivity, and the failure is not
	 * reported as a disconnect until the resolver returns. Others show the Play services error
	 * dialog and report the disconnect at once.
	 */
	private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(@NonNull ConnectionResult result) {
			if (resolvingError) {
				return;
			}

			resolvingError = true;
			Log.d("HiveGameCenter", "GoogleApiClient onConnectionFailed: " + result.getErrorMessage());
			if (result.hasResolution()) {
				Log.d("HiveGameCenter", "GoogleApiClient ready to resolve an error");
				// The request code lets ProxyActivity match the resolution's result in its own
				// onActivityResult.
				Intent intent = ProxyActivity.createConnectionResolver(Foundation.getApplicationContext(), result, resolveRequestCode);
				Foundation.startActivity(intent);
			} else {
				Log.d("HiveGameCenter", "GoogleApiClient has an not resolvable error");
				GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
				Activity activity = Foundation.getRootActivity();
				Dialog dialog = googleApiAvailability.getErrorDialog(activity, result.getErrorCode(), resolveRequestCode);
				// Dismissing the dialog is what allows the next failure to be handled.
				GacErrorDialogFragment errorDialog = GacErrorDialogFragment.newInstance(dialog, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						resolvingError = false;
					}
				});
				errorDialog.show(Foundation.getRootActivity().getFragmentManager(), "errorDialog");
				updateConnectionState(false);
			}
		}
	};

	/**
	 * Called by ProxyActivity once a resolution ends or could not start. It always clears
	 * resolvingError. RESULT_FAILED retries the connection straight away, RESULT_OK connects only
	 * if the client is idle, and a cancel or any other code is reported as disconnected.
	 */
	public static void handleResultOfConnectionResolver(@NonNull ConnectionResult result, int resultCode, @Nullable Intent data) {
		resolvingError = false;
		if (resultCode == ProxyActivity.RESULT_FAILED) {
			Log.d("HiveGameCenter", "There was an error with the resolution intent. Try again.");
			getApiClient().connect();
		} else if (resultCode == ProxyActivity.RESULT_OK) {
			Log.d("HiveGameCenter", "an error has been solved by connection resolver");
			GoogleApiClient apiClient = getApiClient();
			if (!apiClient.isConnecting() && !apiClient.isConnected()) {
				apiClient.connect();
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d("HiveGameCenter", "user has cancelled the dialog");
			updateConnectionState(false);
		} else {
			Log.e("HiveGameCenter", "an error has not been solved by connection resolver");
			updateConnectionState(false);
		}
	}

	// private constructor to avoid instance creation
	private GameCenter() {
	}

	public static boolean isStarted() {
		return started;
	}

	/**
	 * Only the first successful call does the setup. Because the app_id check throws before
	 * started is set, a misconfigured app fails again on every later call.
	 */
	public static void start() {
		if (!started) {
			// Each code is allocated only if still -1, so a retried start does not take new codes
			// from Foundation.
			if (resolveRequestCode < 0) {
				resolveRequestCode = Foundation.getNextRequestCode();
			}

			if (achievementsRequestCode < 0) {
				achievementsRequestCode = Foundation.getNextRequestCode();
			}

			if (leaderboardsRequestCode < 0) {
				leaderboardsRequestCode = Foundation.getNextRequestCode();
			}

			// Builds the client even if the app_id check below then throws.
			getApiClient();
			Activity activity = Foundation.getRootActivity();
			Resources resources = activity.getResources();
			// Looks up the "app_id" string resource by name in the activity's own package.
			int resourceId = resources.getIdentifier("app_id", "string", activity.getPackageName());
			String id = activity.getString(resourceId);
			if (id == null || id.isEmpty()) {
				String errorMessage = "Service is not properly configured. Missing app_id string in resources";
				Log.e("HiveGameCenter", errorMessage);
				throw new RuntimeException(errorMessage);
			}

			Log.d("HiveGameCenter", "started with app_id: %s", id);
			Foundation.addActivityLifecycleListener(lifecycleListener);
			// Setting this last means the lifecycle listener is registered only once.
			started = true;
		}
	}

	/**
	 * Connects automatically on each start of the root activity and disconnects when it is
	 * destroyed. Other lifecycle events are ignored.
	 */
	private static ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only the achievements and leaderboards views are routed; the resolver's code is
			// handled inside ProxyActivity.
			if (requestCode == achievementsRequestCode || requestCode == leaderboardsRequestCode) {
				handleViewClosed(requestCode, resultCode);
			}
		}

		@Override
		public void onStart() {
			// Not forced, so the stored attempt state may block or count this sign-in.
			connect(false);
		}

		@Override
		public void onStop() {
		}

		@Override
		public void onDestroy() {
			disconnect();
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onCreate() {
		}
	};

	/**
	 * Reads the client's own state rather than the connected flag, and creates the client if
	 * needed.
	 */
	public static boolean isConnected() {
		return getApiClient().isConnected();
	}

	/**
	 * Does nothing while the client is connected or connecting. A forced call, or a stored -1,
	 * connects without changing the stored state. A stored -2 or a count of 3 or more blocks an
	 * unforced call. Any other count is raised by one before connecting. For example, a stored 2
	 * logs attempt #2, stores 3 and connects, and the next unforced call is refused.
	 */
	public static void connect(boolean forced) {
		GoogleApiClient apiClient = getApiClient();
		if (!apiClient.isConnected() && !apiClient.isConnecting()) {
			int attempts = AuthDataScope.getSignInAttempts();
			if (forced || attempts == -1) {
				Log.d("HiveGameCenter", "trying to connect to GPGS");
			} else if (attempts == -2) {
				Log.d("HiveGameCenter", "auto sign in cancelled because player has signed out manually");
				return;
			} else if (attempts >= 3) {
				Log.d("HiveGameCenter", "auto sign in cancelled because a maximum of connection attempts has been exceeded");
				return;
			} else if (attempts >= 0) {
				Log.d("HiveGameCenter", "make an attempt #%d to auto sign in", attempts);
				// Pre-increment stores the new count; the log above shows the value before it.
				AuthDataScope.setSignInAttempts(++attempts);
			}

			apiClient.connect();
		}
	}

	/**
	 * updateConnectionState runs here directly because a call to disconnect does not trigger the
	 * suspension callback.
	 */
	public static void disconnect() {
		GoogleApiClient apiClient = getApiClient();
		if (apiClient.isConnected() || apiClient.isConnecting()) {
			apiClient.disconnect();
			updateConnectionState(false);
		}
	}

	public static void signIn() {
		connect(true);
	}

	/**
	 * Has no effect unless connected. Storing -2 stops automatic sign-in until a forced connect
	 * succeeds and stores -1 again.
	 */
	public static void signOut() {
		if (GameCenter.isConnected()) {
			Log.d("HiveGameCenter", "sing out from Google play services for Games.API");
			GoogleApiClient client = getApiClient();
			Games.signOut(client);
			client.disconnect();
			updateConnectionState(false);
			AuthDataScope.setSignInAttempts(-2);
			// Drops the signed-out client so the next getApiClient builds a new one.
			apiClient = null;
		}
	}

	/**
	 * Returns null when not connected.
	 */
	public static @Nullable String getPlayerNickname() {
		String nickname = null;
		if (isConnected()) {
			GoogleApiClient client = getApiClient();
			Player player = Games.Players.getCurrentPlayer(client);
			nickname = player.getDisplayName();
		}
		return nickname;
	}

	/**
	 * Only one view can be pending. A second request while one waits is reported closed at once
	 * with result 2, and the first stays queued. If the client is not connected, a forced connect
	 * is started and updateConnectionState launches the view, or fails it, once the connection
	 * settles.
	 */
	public static int showAchievements() {
		int requestId = nextRequestId();

		if (pendingView != 0) {
			notifyAchievementsViewClosed(requestId, 2);
		} else {
			pendingView = achievementsRequestCode;
			pendingRequestId = requestId;

			if (!isConnected()) {
				connect(true);
			} else {
				launchPendingView();
			}
		}

		return requestId;
	}

	/**
	 * Same queueing as showAchievements, for the all-leaderboards view.
	 */
	public static int showLeaderboards() {
		int requestId = nextRequestId();

		if (pendingView != 0) {
			notifyLeaderboardsViewClosed(requestId, 2);
		} else {
			pendingView = leaderboardsRequestCode;
			pendingRequestId = requestId;

			if (!isConnected()) {
				connect(true);
			} else {
				launchPendingView();
			}
		}

		return requestId;
	}

	/**
	 * Does nothing when no view is pending. When not connected, it reports the pending view closed
	 * with RESULT_FAILED and clears it. When connected, it starts the view and leaves it pending
	 * until handleViewClosed receives its activity result.
	 */
	private static void launchPendingView() {
		if (pendingView == achievementsRequestCode) {
			if (!isConnected()) {
				notifyAchievementsViewClosed(pendingRequestId, ProxyActivity.RESULT_FAILED);
				pendingRequestId = -1;
				pendingView = 0;
			} else {
				GoogleApiClient client = getApiClient();
				Intent intent = Games.Achievements.getAchievementsIntent(client);
				Foundation.startActivityForResult(intent, achievementsRequestCode);
			}
		} else if (pendingView == leaderboardsRequestCode) {
			if (!isConnected()) {
				notifyLeaderboardsViewClosed(pendingRequestId, ProxyActivity.RESULT_FAILED);
				pendingRequestId = -1;
				pendingView = 0;
			} else {
				GoogleApiClient client = getApiClient();
				Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(client);
				Foundation.startActivityForResult(intent, leaderboardsRequestCode);
			}
		}
	}

	/**
	 * Reports the returned result code for the pending request and clears the queue. Results that
	 * arrive with no pending id are dropped.
	 */
	private static void handleViewClosed(int requestCode, int resultCode) {
		if (pendingRequestId >= 0) {
			if (requestCode == achievementsRequestCode) {
				notifyAchievementsViewClosed(pendingRequestId, resultCode);
				pendingRequestId = -1;
				pendingView = 0;
			} else if (requestCode == leaderboardsRequestCode) {
				notifyLeaderboardsViewClosed(pendingRequestId, resultCode);
				pendingRequestId = -1;
				pendingView = 0;
			}
		}
	}

	private static void notifyAchievementsViewClosed(final int requestId, final int resultCode) {
		final GameCenterListener listener = GameCenter.listener;
		if (listener != null) {
			UnityThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onClosedAchievementsView(requestId, resultCode);
				}
			});
		}
	}

	private static void notifyLeaderboardsViewClosed(final int requestId, final int resultCode) {
		final GameCenterListener listener = GameCenter.listener;
		if (listener != null) {
			UnityThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onClosedLeaderboardsView(requestId, resultCode);
				}
			});
		}
	}

	/**
	 * Loads the player's achievements without forcing a reload (the false argument). If the status
	 * is not SUCCESS, rc is 1. On success, data is an array of objects with "oId", "oVal", "ts"
	 * and, for incremental achievements, "oMaxVal".
	 */
	public static int loadAchievements() {
		final int requestId = nextRequestId();
		if (!isConnected()) {
			notifyLoadAchievementsResult(requestId, ResultJsonScope.createResultJson(requestId, ProxyActivity.RESULT_FAILED));
		} else {
			GoogleApiClient client = getApiClient();
			PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(client, false);
			result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
				@Override
				public void onResult(@NonNull Achievements.LoadAchievementsResult result) {
					handleLoadAchievementsResult(result);
				}

				public void handleLoadAchievementsResult(@NonNull Achievements.LoadAchievementsResult result) {
					Status status = result.getStatus();
					int statusCode = status.getStatusCode();
					// Any non-success status is reported as result code 1, without data.
					if (statusCode != CommonStatusCodes.SUCCESS) {
						notifyLoadAchievementsResult(requestId, ResultJsonScope.createResultJson(requestId, 1));
					} else {
						JSONArray achievementsData = new JSONArray();
						// The achievementsData array is attached first and filled in the loop
						// below before resultObject is serialized.
						JSONObject resultObject = ResultJsonScope.createResultObject(requestId, CommonStatusCodes.SUCCESS, achievementsData);
						if (resultObject == null) {
							Log.e("HiveGameCenter", "failed to create result object");
							notifyLoadAchievementsResult(requestId, ResultJsonScope.createResultJson(requestId, -101));
						} else {
							AchievementBuffer buffer = result.getAchievements();
							if (buffer != null) {
								for (Achievement achievement : buffer) {
									String id = achievement.getAchievementId();
									int type = achievement.getType();
									long timestamp = achievement.getLastUpdatedTimestamp();
									int value = 0;
									int maxValue = 0;
									// An incremental achievement at 3 of 10 steps gives oVal 3 and
									// oMaxVal 10. A standard one gives 100 if unlocked and 0
									// otherwise, with no oMaxVal. Other types give 0.
									if (type == Achievement.TYPE_INCREMENTAL) {
										value = achievement.getCurrentSteps();
										maxValue = achievement.getTotalSteps();
									} else if (type == Achievement.TYPE_STANDARD) {
										value = achievement.getState() == Achievement.STATE_UNLOCKED ? 100 : 0;
									}

									try {
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("oId", id);
										jsonObject.put("oVal", value);
										if (maxValue > 0) {
											jsonObject.put("oMaxVal", maxValue);
										}
										jsonObject.put("ts", timestamp);
										// A JSONException skips only this entry; the rest are
										// still sent.
										achievementsData.put(jsonObject);
										Log.d("HiveGameCenter", "received achievement '%s' value: %d ts: %d", id, value, timestamp);
									} catch (JSONException e) {
										Log.e("HiveGameCenter", "failed to add achievement '%s' to result object", id);
									}
								}

								// Frees the buffer after all entries have been copied into JSON.
								buffer.release();
							}

							notifyLoadAchievementsResult(requestId, resultObject.toString());
						}
					}
				}
			});
		}

		return requestId;
	}

	/**
	 * achievementIds and values are parallel arrays, and values must be at least as long as
	 * achievementIds. Each value goes to setSteps without waiting for its result, so rc SUCCESS
	 * with the echoed "oId" and "oVal" pairs means the calls were issued, not that they were
	 * accepted.
	 */
	public static int submitAchievements(String[] achievementIds, int[] values) {
		int requestId = nextRequestId();
		if (!isConnected()) {
			notifySubmitAchievementsResult(requestId, ResultJsonScope.createResultJson(requestId, ProxyActivity.RESULT_FAILED));
		} else {
			JSONArray achievementsData = new JSONArray();
			JSONObject resultObject = ResultJsonScope.createResultObject(requestId, CommonStatusCodes.SUCCESS, achievementsData);
			if (resultObject == null) {
				Log.e("HiveGameCenter", "failed to create result object");
				notifySubmitAchievementsResult(requestId, ResultJsonScope.createResultJson(requestId, -101));
			} else {
				GoogleApiClient client = getApiClient();
				for (int i = 0, l = achievementIds.length; i < l; ++i) {
					Games.Achievements.setSteps(client, achievementIds[i], values[i]);

					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("oId", achievementIds[i]);
						jsonObject.put("oVal", values[i]);
						achievementsData.put(jsonObject);
					} catch (JSONException e) {
						Log.e("HiveGameCenter", "failed to add achievement '%s' to result object", achievementIds[i]);
					}
				}

				notifySubmitAchievementsResult(requestId, resultObject.toString());
			}
		}

		return requestId;
	}

	private static void notifyLoadAchievementsResult(final int requestId, final @NonNull String result) {
		final GameCenterListener listener = GameCenter.listener;
		if (listener != null) {
			UnityThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onLoadAchievementsResult(requestId, result);
				}
			});
		}
	}

	private static void notifySubmitAchievementsResult(final int requestId, final @NonNull String result) {
		final GameCenterListener listener = GameCenter.listener;
		if (listener != null) {
			UnityThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSubmitAchievementsResult(requestId, result);
				}
			});
		}
	}

	/**
	 * All scores for one request are collected into a single results array that is shared across
	 * the chain of callbacks.
	 */
	public static int loadLeaderboards(String[] leaderboardIds) {
		int requestId = nextRequestId();
		JSONArray results = new JSONArray();
		loadLeaderboardAt(requestId, leaderboardIds, 0, results);
		return requestId;
	}

	/**
	 * Loads one leaderboard at a time: each callback appends its entry and recurses with index +
	 * 1, so the order of ids is kept. Once index passes the end, the collected array is reported.
	 * An empty id list is therefore reported as SUCCESS with an empty array, even when not
	 * connected.
	 */
	private static void loadLeaderboardAt(final int requestId, final String[] leaderboardIds, final int index, final JSONArray results) {
		if (index >= leaderboardIds.length) {
			JSONObject resultObject = ResultJsonScope.createResultObject(requestId, CommonStatusCodes.SUCCESS, results);
			if (resultObject != null) {
				notifyLoadLeaderboardsResult(requestId, resultObject.toString());
			} else {
				Log.e("HiveGameCenter", "failed to create result object");
				notifyLoadLeaderboardsResult(requestId, ResultJsonScope.createResultJson(requestId, -101));
			}
		} else if (!isConnected()){
			notifyLoadLeaderboardsResult(requestId, ResultJsonScope.createResultJson(requestId, ProxyActivity.RESULT_FAILED));
		} else {
			GoogleApiClient client = getApiClient();
			// Asks for the current player's all-time score in the public collection.
			PendingResult<Leaderboards.LoadPlayerScoreResult> result = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client, leaderboardIds[index], LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);
			result.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
				@Override
				public void onResult(@NonNull Leaderboards.LoadPlayerScoreResult result) {
					handleLoadPlayerScoreResult(result);
				}

				public void handleLoadPlayerScoreResult(@NonNull Leaderboards.LoadPlayerScoreResult result) {
					Status status = result.getStatus();
					int statusCode = status.getStatusCode();
					if (statusCode == CommonStatusCodes.SUCCESS) {
						long value = 0;
						// With no score, the entry still goes out with oVal 0, rank -1 and ts 0.
						long rank = -1;
						long timestamp = 0;
						LeaderboardScore score = result.getScore();
						if (score != null) {
							rank = score.getRank();
							value = score.getRawScore();
							// Converted from milliseconds to whole seconds, so 1500 ms becomes 1.
							timestamp = score.getTimestampMillis() / 1000;
							Log.d("HiveGameCenter", "received leaderboard '%s' score: %d rank: %d ts: %d", leaderboardIds[index], value, rank, timestamp);
						} else {
							Log.d("HiveGameCenter", "leaderboard '%s' has no data", leaderboardIds[index]);
						}

						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("oId", leaderboardIds[index]);
							jsonObject.put("oVal", value);
							jsonObject.put("rank", rank);
							jsonObject.put("ts", timestamp);
							results.put(jsonObject);
						} catch (JSONException e) {
							Log.e("HiveGameCenter", "failed to add leaderboard '%s' to result object", leaderboardIds[index]);
						}
					} else {
						Log.e("HiveGameCenter", "failed to receive leaderboard '%s': %s", leaderboardIds[index], result.toString());
					}

					// Failed leaderboards are only logged, and the chain moves on so one failure
					// does not stop the rest.
					loadLeaderboardAt(requestId, leaderboardIds, index + 1, results);
				}
			});
		}
	}

	/**
	 * Uses the same parallel-array rule and fire-and-forget reporting as submitAchievements,
	 * calling submitScore for each id.
	 */
	public static int submitLeaderboards(String[] leaderboardIds, long[] values) {
		int requestId = nextRequestId();
		if (!isConnected()) {
			notifySubmitLeaderboardsResult(requestId, ResultJsonScope.createResultJson(requestId, ProxyActivity.RESULT_FAILED));
		} else {
			JSONArray results = new JSONArray();
			JSONObject resultObject = ResultJsonScope.createResultObject(requestId, CommonStatusCodes.SUCCESS, results);
			if (resultObject == null) {
				Log.e("HiveGameCenter", "failed to create result object");
				notifySubmitLeaderboardsResult(requestId, ResultJsonScope.createResultJson(requestId, -101));
			} else {
				GoogleApiClient client = getApiClient();
				for (int i = 0, l = leaderboardIds.length; i < l; ++i) {
					Games.Leaderboards.submitScore(client, leaderboardIds[i], values[i]);

					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("oId", leaderboardIds[i]);
						jsonObject.put("oVal", values[i]);
						results.put(jsonObject);
					} catch (JSONException e) {
						Log.e("HiveGameCenter", "failed to add leaderboard '%s' to result object", leaderboardIds[i]);
					}
				}

				notifySubmitLeaderboardsResult(requestId, resultObject.toString());
			}
		}

		return requestId;
	}

	private static void notifyLoadLeaderboardsResult(final int requestId, final @NonNull String result) {
		final GameCenterListener listener = GameCenter.listener;
		if (listener != null) {
			UnityThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onLoadLeaderboardsResult(requestId, result);
				}
			});
		}
	}

	private static void notifySubmitLeaderboardsResult(final int requestId, final @NonNull String result) {
		final GameCenterListener listener = GameCenter.listener;
		if (listener != null) {
			UnityThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSubmitLeaderboardsResult(requestId, result);
				}
			});
		}
	}
}
