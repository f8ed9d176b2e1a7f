/*
 * Test helpers that overwrite named private static fields by reflection, start Foundation on a
 * fresh player activity and collect Robolectric log messages by tag. start must run before any
 * plug-in call in a test, because it clears the plug-ins' fields first and then builds the
 * activity that Foundation attaches to.
 */
package org.galvivo;

import android.app.Activity;

import org.galvivo.example.UnityHost;
import org.galvivo.foundation.Foundation;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's part in the tests: Foundation started on Unity's activity. Robolectric
 * keeps the plug-ins' static state from test to test, so each start sets it back first.
 */
public final class GameHost {

    private GameHost() {
    }

    public static ActivityController<Activity> start() {
        reset("org.galvivo.foundation.Foundation", "fragment", null, "applicationPublicKey", null);
        reset("org.galvivo.foundation.localnotifications.NotificationStore", "storedIds", null);
        reset("org.galvivo.appsflyer.AppsFlyer", "started", false);
        reset("org.galvivo.gamecenter.googleplay.GameCenter", "apiClient", null, "started", false,
                "connected", false, "resolvingError", false, "pendingView", 0, "pendingRequestId", -1, "listener", null);
        reset("org.galvivo.iap.googleplay.IapHelper", "service", null, "listener", null);
        reset("org.galvivo.iap.googleplay.IapService", "activeService", null);

        // Foundation.start() takes no activity, so the player activity must be built and published
        // before it runs.
        ActivityController<Activity> activity = UnityHost.startPlayerActivity();
        Foundation.start();
        return activity;
    }

    public static Activity activity() {
        return Foundation.getRootActivity();
    }

    /** The messages written to the log under the tag. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Arguments pair up as name, value, name, value; for example, reset(C, "started", false) sets
     * C.started to false. The fields must be static, because field.set gets a null receiver. A
     * wrong class or field name becomes an AssertionError that fails the test.
     */
    public static void reset(String className, Object... namesAndValues) {
        try {
            Class<?> c = Class.forName(className);
            for (int i = 0; i < namesAndValues.length; i += 2) {
                Field field = c.getDeclaredField((String) namesAndValues[i]);
                field.setAccessible(true);
                field.set(null, namesAndValues[i + 1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
