/*
 * Routes work onto one looper registered as the Unity thread: setLooper records it, isInThread
 * compares the caller's looper against it, and post queues runnables there.
 */
package org.galvivo.foundation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public final class UnityThreadHandler
{
    private static Looper looper;
    private static Handler handler;

    private UnityThreadHandler()
    {

    }

    public static void setLooper(@NonNull Looper unityThreadLooper)
    {
        looper = unityThreadLooper;
    }

    public static boolean isInThread()
    {
        return Looper.myLooper() == looper;
    }

    @NonNull
    private static Handler getHandler()
    {
        // Created on the first post and then kept, so setLooper must come before that; a later
        // setLooper does not move this handler.
        if (handler == null)
        {
            handler = new Handler(looper);
        }
        return handler;
    }

    public static void post(@NonNull Runnable runnable)
    {
        getHandler().post(runnable);
    }
}
