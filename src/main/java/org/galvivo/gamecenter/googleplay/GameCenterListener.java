/*
 * Receives GameCenter's asynchronous results. Each id is the value returned by the matching call,
 * and result strings carry "rId", "rc" and optional "data" JSON.
 */
package org.galvivo.gamecenter.googleplay;

import android.support.annotation.Nullable;

public interface GameCenterListener {
	void onConnectionStateChanged(int status);
	void onClosedAchievementsView(int viewId, int result);
	void onClosedLeaderboardsView(int viewId, int result);
	void onLoadAchievementsResult(int requestId, @Nullable String result);
	void onSubmitAchievementsResult(int requestId, @Nullable String result);
	void onLoadLeaderboardsResult(int requestId, @Nullable String result);
	void onSubmitLeaderboardsResult(int requestId, @Nullable String result);
}
