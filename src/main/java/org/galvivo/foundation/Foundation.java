/*
 * Holds process-wide state for a native bridge: a retained FoundationFragment bound to a root
 * activity, a flag for whether that activity came from UnityPlayer, a request-code counter and an
 * encoded public key. start must run first, on a thread with a Looper. Until then, the accessors
 * that dereference the fragment throw NullPointerException. unitySendMessage logs each call and
 * forwards it only when the activity was found through UnityPlayer.
 */
package org.galvivo.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.unity3d.player.UnityPlayer;

import org.galvivo.foundation.dialogs.ShareDialog;

public final class Foundation {

    private static FoundationFragment fragment = null;
    private static boolean unityPlayer = false;
    /**
     * Each getNextRequestCode call returns the current value and then adds one, so the first call
     * yields 1024.
     */
    private static int nextRequestCode = 1024;
    private static String applicationPublicKey = null;

    public static void setEncodedApplicationPublicKey(@Nullable String value) {
        applicationPublicKey = value;
    }

    /**
     * Rebuilds the key from a digit-prefixed layout. Two digits give the chunk count N. Then come
     * N four-digit headers, each a two-digit slot index and a two-digit length, and the chunk
     * bodies follow in header order. Example: "0201030002abcXY" puts "abc" in slot 1 and "XY" in
     * slot 0, giving "XYabc". Any parse or range error yields null with an error log.
     */
    @Nullable
    public static String getApplicationPublicKey() {
        if (applicationPublicKey == null || applicationPublicKey.isEmpty()) {
            Log.d("Foundation", "application public key is not specified");
            return null;
        }

        String result = null;
        try {
            int t1EncodedLength = Integer.parseInt(applicationPublicKey.substring(0, 2));
            int[] encodedChunkLengths = new int[t1EncodedLength + 1];
            String[] encodedChunks = new String[t1EncodedLength];

            int currentEncodedValuePosition = 2 + t1EncodedLength * 4;
            for (int i = 0; i < t1EncodedLength; ++i) {
                int prefixPosition = 2 + i * 4;
                encodedChunkLengths[i] = Integer.parseInt(applicationPublicKey.substring(prefixPosition, prefixPosition + 2));
                int currentEncodedValueLength = Integer.parseInt(applicationPublicKey.substring(prefixPosition + 2, prefixPosition + 4));
                // A slot index of N or more throws and ends in the null result.
                encodedChunks[encodedChunkLengths[i]] = applicationPublicKey.substring(currentEncodedValuePosition, currentEncodedValuePosition + currentEncodedValueLength);
                currentEncodedValuePosition += currentEncodedValueLength;
            }

            result = "";
            for (int i = 0; i < t1EncodedLength; ++i) {
                result += encodedChunks[i];
            }
        } catch (Throwable e) {
            result = null;
            Log.e("Foundation", "failed to get the application public key");
        }

        return result;
    }

    public static void setShareDialogFileProviderAuthorities(String value) {
        ShareDialog.FileProviderAuthorities = value;
    }

    public static void start() {
        start(null);
    }

    public static void start(@Nullable Activity activity) {
        if (!isStarted()) {
            // bind the Unity thread handler to the calling thread's looper
            Looper looper = Looper.myLooper();
            // Thrown before any state changes, so start can be retried on a thread that has a
            // Looper.
            if (looper == null) {
                throw new RuntimeException("Failed to start Foundation module because unity thread Looper is not defined");
            }
            UnityThreadHandler.setLooper(looper);

            // search Unity
            unityPlayer = false;
            // When an explicit activity is passed, Unity is never queried and unityPlayer stays
            // false, so unitySendMessage only logs.
            if (activity == null) {
                try {
                    activity = UnityPlayer.currentActivity;
                    // A null currentActivity is not an error. The fragment is still created but
                    // stays detached, and getRootActivity then returns null.
                    unityPlayer = activity != null;
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Rethrowing leaves fragment null, so the module stays unstarted.
                    throw new RuntimeException(e);
                }
            }

            // initialize fragment
            fragment = new FoundationFragment();
            // When called off the main thread, this blocks until the main thread has attached the
            // fragment.
            fragment.bindToActivity(activity);
        }
    }

    public static boolean isStarted() {
        return fragment != null;
    }

    public static boolean isUnityPlayer() {
        return unityPlayer;
    }

    /**
     * Null while the fragment is detached. getPackageName, getApplication and
     * getApplicationContext dereference this without a check.
     */
    public static Activity getRootActivity() {
        return fragment.getActivity();
    }

    public static String getPackageName() {
        return getRootActivity().getPackageName();
    }

    public static Application getApplication() {
        return getRootActivity().getApplication();
    }

    public static Context getApplicationContext() {
        return getRootActivity().getApplicationContext();
    }

    public static void addActivityLifecycleListener(ActivityLifecycleListener listener) {
        fragment.addActivityLifecycleListener(listener);
    }

    public static void removeActivityLifecycleListener(ActivityLifecycleListener listener) {
        fragment.removeActivityLifecycleListener(listener);
    }

    public static void startActivity(Intent intent) {
        fragment.startActivity(intent);
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    public static int getNextRequestCode() {
        return nextRequestCode++;
    }

    @Nullable
    public static String getInternalStoragePath() {
        String result = null;
        Activity activity = getRootActivity();

        if (activity != null) {
            try {
                result = activity.getApplicationContext().getFilesDir().getAbsolutePath();
            } catch (Throwable e) {
                Log.e("Foundation", "Failed to get path to internal storage");
            }
        }

        return result;
    }

    @Nullable
    public static String getExternalStoragePath() {
        try {
            // A path is returned only when storage is mounted and the path is non-empty. Every
            // other case, including exceptions, yields null.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (path != null && path.length() != 0) {
                    return path;
                } else {
                    Log.e("Foundation", "Failed to get path to external storage");
                }
            }
        } catch (Throwable e) {
            Log.e("Foundation", "Failed to get path to external storage");
        }

        return null;
    }

    public static void unitySendMessage(@NonNull String target, @NonNull String handler, @Nullable String message) {
        // Null becomes an empty string, so both the log line and UnitySendMessage receive a
        // non-null message.
        if (message == null) {
            message = "";
        }

        Log.d("Foundation", "Call '%s.%s(\"%s\")'", target, handler, message);
        if (unityPlayer) {
            UnityPlayer.UnitySendMessage(target, handler, message);
        }
    }

    public static void unitySendMessage(@NonNull String target, @NonNull String handler) {
        unitySendMessage(target, handler, null);
    }

    public static void unitySendMessage(@NonNull UnityMessageSender target, @NonNull String handler, @Nullable String message) {
        String t = target.getGameObjectName();

        // A sender without a game object name is logged and dropped instead of forwarded.
        if (t == null) {
            Log.e("Foundation", "Failed to call '%s.%s(\"%s\")'\nSender is not linked to Unity GameObject", target.getClass().toString(), handler, message);
        } else {
            unitySendMessage(t, handler, message);
        }
    }

    public static void unitySendMessage(@NonNull UnityMessageSender target, @NonNull String handler) {
        unitySendMessage(target, handler, null);
    }
}
