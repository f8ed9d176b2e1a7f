/*
 * Stand-in for Google Play Games services (a sign-in service and a game server; not served): only
 * what the GameCenter plug-in calls. Sign-in succeeds for one local player, and achievements and
 * scores are kept from what the game submits.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {
    private final long rawScore;
    private final long timestampMillis;

    LeaderboardScore(long rawScore, long timestampMillis) {
        this.rawScore = rawScore;
        this.timestampMillis = timestampMillis;
    }

    /** The local player is the only one on each leaderboard, so always first. */
    public long getRank() {
        return 1;
    }

    public long getRawScore() {
        return rawScore;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }
}
