package org.galvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.LocalBillingStore;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part on the Robolectric device: Unity's player activity, and the Play Store's
 * billing service, answered by the stand-in store.
 */
public final class UnityHost {

    private UnityHost() {
    }

    /** A resumed activity that stands for Unity's player activity, set as UnityPlayer.currentActivity. */
    public static ActivityController<Activity> startPlayerActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        return controller;
    }

    /** Runs the main (Unity) thread's messages until the condition holds, worker threads included. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.yield();
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached");
    }

    /** A listener of the given type, as a game's script implements it, that prints and records each call it gets. */
    public static <T> T printingListener(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String call = type.getSimpleName() + "." + method.getName() + Arrays.toString(args);
            System.out.println(call);
            calls.add(call);
            return null;
        }));
    }

    /** Makes the given store the service that answers the billing intent. */
    public static void installBillingStore(Activity activity, LocalBillingStore store) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = LocalBillingStore.class.getName();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, service);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), store);
    }
}
