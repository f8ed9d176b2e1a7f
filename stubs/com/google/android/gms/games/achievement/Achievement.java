/*
 * Stand-in for Google Play Games services (a sign-in service and a game server; not served): only
 * what the GameCenter plug-in calls. Sign-in succeeds for one local player, and achievements and
 * scores are kept from what the game submits.
 */
package com.google.android.gms.games.achievement;

/** An achievement as the game set it: incremental, its steps counted out of TOTAL_STEPS. */
public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    static final int TOTAL_STEPS = 100;

    private final String id;
    private final int steps;
    private final long lastUpdatedTimestamp;

    Achievement(String id, int steps, long lastUpdatedTimestamp) {
        this.id = id;
        this.steps = steps;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getAchievementId() {
        return id;
    }

    public int getType() {
        return TYPE_INCREMENTAL;
    }

    public int getCurrentSteps() {
        return steps;
    }

    public int getTotalSteps() {
        return TOTAL_STEPS;
    }

    public int getState() {
        return steps >= TOTAL_STEPS ? STATE_UNLOCKED : STATE_REVEALED;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }
}
