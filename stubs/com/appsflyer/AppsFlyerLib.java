/*
 * Stand-in for the AppsFlyer SDK (ad attribution; not served, and its servers are outside): the
 * members the plug-in calls, each reporting in a log line what the SDK would send.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean value) {
        android.util.Log.i(TAG, "debug log " + (value ? "on" : "off"));
    }

    public void startTracking(Application application, String devKey) {
        android.util.Log.i(TAG, "start tracking " + application.getPackageName() + " with dev key " + devKey);
    }

    public void trackAppLaunch(Context context, String devKey) {
        android.util.Log.i(TAG, "app launch of " + context.getPackageName() + " with dev key " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        android.util.Log.i(TAG, "event " + eventName + " from " + context.getPackageName() + " with values " + eventValues);
    }
}
