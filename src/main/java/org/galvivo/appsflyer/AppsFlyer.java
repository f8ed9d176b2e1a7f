/*
 * Wraps the AppsFlyer SDK so that both starting it and reporting events run on the main thread
 * through MainThreadHandler. The application comes from Foundation. Foundation must already be
 * bound to an activity, because both paths read the application from its root activity.
 */
package org.galvivo.appsflyer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.MainThreadHandler;

public final class AppsFlyer {

    /**
     * Written only inside the runnable posted to the main thread, so repeated start calls begin
     * tracking at most once.
     */
    private static boolean started = false;

    public static boolean isStarted() {
        return started;
    }

    public static void start(@NonNull String devKey) {

        MainThreadHandler.post(new Runnable() {
            @Override public void run() {
                if (!started) {
                    Log.d("HiveAppsFlyer", "Starting SDK");
                    // SDK debug logging turns on only when this package's Log level is debug or
                    // higher.
                    if (Log.getLevel() >= Log.LEVEL_DEBUG) {
                        AppsFlyerLib.getInstance().setDebugLog(true);
                    }

                    AppsFlyerLib.getInstance().startTracking(Foundation.getApplication(), devKey);
                    AppsFlyerLib.getInstance().trackAppLaunch(Foundation.getApplication(), devKey);
                    started = true;
                }
            }
        });
    }

    public static void trackEvent(@Nullable final String eventName, @Nullable final String[] keysAndValues) {

        MainThreadHandler.post(new Runnable() {
            @Override public void run() {
                // Stays null when no pairs are given, so the event is sent without values.
                Map<String, Object> eventValues = null;
                if (keysAndValues != null) {
                    // A key without a value drops the whole event with an error log. For example,
                    // four entries give two pairs, while three entries send nothing.
                    if ((keysAndValues.length % 2) != 0) {
                        Log.e("HiveAppsFlyer", "error in trackEvent(...): keysAndValues has invalid length");
                        return;
                    }

                    eventValues = new HashMap<String, Object>();
                    for (int i = 0; i < keysAndValues.length; i += 2) {
                        eventValues.put(keysAndValues[i], keysAndValues[i + 1]);
                    }
                }

                AppsFlyerLib.getInstance().trackEvent(Foundation.getApplicationContext(), eventName, eventValues);
            }
        });
    }
}
