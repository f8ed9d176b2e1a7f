/*
 * Stand-in for Google Play Games services (a sign-in service and a game server; not served): only
 * what the GameCenter plug-in calls. Sign-in succeeds for one local player, and achievements and
 * scores are kept from what the game submits.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
