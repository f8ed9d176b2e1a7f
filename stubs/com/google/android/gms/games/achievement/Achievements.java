/*
 * Stand-in for Google Play Games services (a sign-in service and a game server; not served): only
 * what the GameCenter plug-in calls. Sign-in succeeds for one local player, and achievements and
 * scores are kept from what the game submits.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Achievements {
    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final AchievementBuffer buffer = new AchievementBuffer(achievements.values());
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return buffer;
            }

            @Override
            public Status getStatus() {
                return new Status(CommonStatusCodes.SUCCESS);
            }
        });
    }

    /** Steps only grow: a smaller value than the one held leaves the achievement as it is. */
    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        Achievement held = achievements.get(id);
        if (held == null || numSteps > held.getCurrentSteps()) {
            achievements.put(id, new Achievement(id, Math.min(numSteps, Achievement.TOTAL_STEPS), System.currentTimeMillis()));
        }
    }
}
