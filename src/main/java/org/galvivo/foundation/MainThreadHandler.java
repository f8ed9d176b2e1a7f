/*
 * Static helpers that check for the main thread and post work to the main looper through one
 * Handler made on first use.
 */
package org.galvivo.foundation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public final class MainThreadHandler
{
    private static Handler handler;

    private MainThreadHandler()
    {

    }

    public static boolean isInThread()
    {
        // A thread with no looper gets null from myLooper, so it reads as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @NonNull
    private static Handler getHandler()
    {
        if (handler == null)
        {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void post(@NonNull Runnable runnable)
    {
        getHandler().post(runnable);
    }
}
