/*
 * Filters the package's log output by a settable level before passing it to android.util.Log. Each
 * call writes only when the current level is at or above its threshold: errors need 1, warnings 2,
 * debug 3 and info 4, and 0 silences everything. Each line is prefixed with its severity in
 * brackets.
 */
package org.galvivo.gamecenter.googleplay;

import android.support.annotation.NonNull;

import java.util.Locale;

public final class Log {
	public static final int LEVEL_DISABLED = 0;
	public static final int LEVEL_ERRORS_ONLY = 1;
	public static final int LEVEL_ERRORS_AND_WARNINGS = 2;
	public static final int LEVEL_DEBUG = 3;
	public static final int LEVEL_INFO = 4;

	/**
	 * With the default of errors only, the many d and i calls in GameCenter and ProxyActivity
	 * print nothing until setLevel raises it.
	 */
	private static int level = LEVEL_ERRORS_ONLY;

	public static int getLevel() {
		return level;
	}

	public static void setLevel(int level) {
		Log.level = level;
	}

	public static void e(@NonNull String tag, @NonNull String message) {
		if (level >= LEVEL_ERRORS_ONLY) {
			android.util.Log.e(tag, "[Error] " + message);
		}
	}

	/**
	 * Formats with the device's default locale, and only after the level check passes, so filtered
	 * calls skip formatting.
	 */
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

	public static void i(@NonNull String tag, @NonNull String format, Object... args) {
		if (level >= LEVEL_INFO) {
			android.util.Log.i(tag, "[Info] " + String.format(Locale.getDefault(), format, args));
		}
	}
}
