/*
 * Runs one JUnit test under Robolectric that boots the plug-ins in the order a game's scripts
 * would, then waits for their first callbacks. The test builds the player activity, loads a
 * product catalog from a file into a LocalBillingStore and binds it as the billing service. It
 * then starts Foundation, the billing helper, the game-center plug-in and AppsFlyer. Listener
 * proxies append each callback to a shared list, and the wait loop polls that list until both
 * start callbacks have arrived and AppsFlyer reports started.
 */
package org.galvivo.example;

import android.app.Activity;

import com.android.vending.billing.LocalBillingStore;

import org.galvivo.appsflyer.AppsFlyer;
import org.galvivo.foundation.Foundation;
import org.galvivo.gamecenter.googleplay.GameCenter;
import org.galvivo.gamecenter.googleplay.GameCenterListener;
import org.galvivo.iap.googleplay.IapHelper;
import org.galvivo.iap.googleplay.IapHelperListener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the plug-ins as a Unity game does, on Robolectric as the device, and prints each callback
 * as it arrives. Settings (system properties): example.devKey, the AppsFlyer dev key, and
 * example.catalog, the path of the stand-in store's product catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * A copy-on-write list, because callbacks may be appended while idleUntil's condition is
     * reading it.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();

    public static void main(String[] args) {
        // Runs this class outside a build tool; each failure's trace goes to stderr, and the exit
        // status is 0 only when every test passed.
        org.junit.runner.Result result = new JUnitCore().run(ExampleGame.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Activity activity = UnityHost.startPlayerActivity().get();
        // example.catalog must be set, since Paths.get throws on a null path.
        String catalog = new String(Files.readAllBytes(Paths.get(System.getProperty("example.catalog"))), StandardCharsets.UTF_8);
        // Installed before IapHelper.start, so the billing bind intent already resolves to this
        // store when the helper binds.
        UnityHost.installBillingStore(activity, new LocalBillingStore(activity.getApplicationContext(), catalog));

        // the game's scripts, on the Unity thread
        Foundation.start();
        // Each listener is set before its plug-in starts, so callbacks raised by the start are
        // recorded.
        IapHelper.setListener(UnityHost.printingListener(IapHelperListener.class, callbacks));
        IapHelper.start();
        GameCenter.setListener(UnityHost.printingListener(GameCenterListener.class, callbacks));
        GameCenter.start();
        AppsFlyer.start(System.getProperty("example.devKey"));

        // Strings take the form Interface.method[args], as built by printingListener.
        List<String> expected = Arrays.asList("IapHelperListener.onStarted[0]", "GameCenterListener.onConnectionStateChanged[0]");
        // idleUntil throws an AssertionError after about ten seconds if the condition never holds.
        UnityHost.idleUntil(() -> callbacks.containsAll(expected) && AppsFlyer.isStarted());
        // Reports to the Unity object named ExampleGame, with the started flag as text.
        Foundation.unitySendMessage("ExampleGame", "OnPluginsStarted", "AppsFlyer started: " + AppsFlyer.isStarted());
    }
}
