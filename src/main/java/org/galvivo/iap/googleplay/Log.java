/*
 * Level-filtered wrapper around android.util.Log. Each method adds a severity prefix and writes
 * only when the static level is at least its threshold, from errors (1) up to info (4). The level
 * is shared across the process and starts at errors only, so warnings, debug and info stay silent
 * until setLevel raises it.
 */
package org.galvivo.iap.googleplay;

import android.support.annotation.NonNull;

import java.util.Locale;

public final class Log {
    public static final int LEVEL_DISABLED = 0;
    public static final int LEVEL_ERRORS_ONLY = 1;
    public static final int LEVEL_ERRORS_AND_WARNINGS = 2;
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_INFO = 4;

    /**
     * Compared with >=, so each level includes all lower ones; 0 or any negative value silences
     * everything.
     */
    private static int level = LEVEL_ERRORS_ONLY;

    public static int getLevel() {
        return level;
    }

    /**
     * Not range-checked: any value above 4 behaves like 4.
     */
    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void e(@NonNull String tag, @NonNull String msg) {
        if (level >= LEVEL_ERRORS_ONLY) {
            android.util.Log.e(tag, "[Error] " + msg);
        }
    }

    /**
     * Formatting happens only after the level check, so suppressed messages skip String.format; it
     * uses the default locale.
     */
    public static void e(@NonNull String tag, @NonNull String format, Object... args) {
        if (level >= LEVEL_ERRORS_ONLY) {
            android.util.Log.e(tag, "[Error] " + String.format(Locale.getDefault(), format, args));
        }
    }

    public static void w(@NonNull String tag, @NonNull String msg) {
        if (level >= LEVEL_ERRORS_AND_WARNINGS) {
            android.util.Log.w(tag, "[Warning] " + msg);
        }
    }

    public static void w(@NonNull String tag, @NonNull String format, Object... args) {
        if (level >= LEVEL_ERRORS_AND_WARNINGS) {
            android.util.Log.w(tag, "[Warning] " + String.format(Locale.getDefault(), format, args));
        }
    }

    public static void d(@NonNull String tag, @NonNull String msg) {
        if (level >= LEVEL_DEBUG) {
            android.util.Log.d(tag, "[Debug] " +  msg);
        }
    }

    public static void d(@NonNull String tag, @NonNull String format, Object... args) {
        if (level >= LEVEL_DEBUG) {
            android.util.Log.d(tag, "[Debug] " + String.format(Locale.getDefault(), format, args));
        }
    }

    public static void i(@NonNull String tag, @NonNull String msg) {
        if (level >= LEVEL_INFO) {
            android.util.Log.i(tag, "[Info] " + msg);
        }
    }

    public static void i(@NonNull String tag, @NonNull String format, Object... args) {
        if (level >= LEVEL_INFO) {
            android.util.Log.i(tag, "[Info] " + String.format(Locale.getDefault(), format, args));
        }
    }
}
