/*
 * Filters the foundation package's messages to android.util.Log by a process-wide level kept apart
 * from the appsflyer package's Log, and prefixes each message with its severity. A message prints
 * when level is at least its threshold: errors need 1, warnings 2, debug 3 and info 4, so 0 prints
 * nothing. The format overloads build text with String.format in the default locale only after
 * that check passes.
 */
package org.galvivo.foundation;

import android.support.annotation.NonNull;

import java.util.Locale;

public final class Log {

    public static final int LEVEL_DISABLED = 0x00;
    public static final int LEVEL_ERRORS_ONLY = 0x01;
    public static final int LEVEL_ERRORS_AND_WARNINGS = 0x02;
    public static final int LEVEL_DEBUG = 0x03;
    public static final int LEVEL_INFO = 0x04;

    /**
     * Starts at errors only, so Foundation's debug traces stay silent until setLevel raises it.
     * Any int is accepted unchecked.
     */
    private static int level = LEVEL_ERRORS_ONLY;

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int value) {
        level = value;
    }

    public static void e(@NonNull String tag, @NonNull String message) {
        if (level >= LEVEL_ERRORS_ONLY) {
            android.util.Log.e(tag, "[Error] " + message);
        }
    }

    public static void e(@NonNull String tag, @NonNull String format, Object... args) {
        if (level >= LEVEL_ERRORS_ONLY) {
            android.util.Log.e(tag, "[Error] " + String.format(Locale.getDefault(), format, args));
        }
    }

    public static void w(@NonNull String tag, @NonNull String message) {
        if (level >= LEVEL_ERRORS_AND_WARNINGS) {
            android.util.Log.w(tag, "[Warning] " + message);
        }
    }

    public static void w(@NonNull String tag, @NonNull String format, Object... args) {
        if (level >= LEVEL_ERRORS_AND_WARNINGS) {
            android.util.Log.w(tag, "[Warning] " + String.format(Locale.getDefault(), format, args));
        }
    }

    public static void d(@NonNull String tag, @NonNull String message) {
        if (level >= LEVEL_DEBUG) {
            android.util.Log.d(tag, "[Debug] " + message);
        }
    }

    public static void d(@NonNull String tag, @NonNull String format, Object... args) {
        if (level >= LEVEL_DEBUG) {
            android.util.Log.d(tag, "[Debug] " + String.format(Locale.getDefault(), format, args));
        }
    }

    public static void i(@NonNull String tag, @NonNull String message) {
        if (level >= LEVEL_INFO) {
            android.util.Log.i(tag, "[Info] " + message);
        }
    }

    /**
     * Info needs level 4 or more, the highest threshold.
     */
    public static void i(@NonNull String tag, @NonNull String format, Object... args) {
        if (level >= LEVEL_INFO) {
            android.util.Log.i(tag, "[Info] " + String.format(Locale.getDefault(), format, args));
        }
    }
}
