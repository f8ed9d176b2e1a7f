/*
 * Stand-in for Google Play Games services (a sign-in service and a game server; not served): only
 * what the GameCenter plug-in calls. Sign-in succeeds for one local player, and achievements and
 * scores are kept from what the game submits.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    private final Player localPlayer = new Player("Local Player");

    /** The signed-in player: the local one while the client is connected. */
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? localPlayer : null;
    }
}
