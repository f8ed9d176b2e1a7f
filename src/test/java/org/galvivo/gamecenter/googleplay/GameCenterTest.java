/*
 * Checks the game-center plug-in through a printing listener whose recorded strings, such as
 * GameCenterListener.onConnectionStateChanged[0], show each callback and its arguments. Tests sign
 * in, then drive sign-out, failed connects with and without a resolution, views, and score
 * requests. They run the main looper after each step, because the plug-in's results arrive there.
 * The automatic sign-in counter in the gac_data preferences is read directly, and connect failures
 * are forced through GoogleApiClient.failNextConnect.
 */
package org.galvivo.gamecenter.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.galvivo.GameHost;
import org.galvivo.example.UnityHost;
import org.galvivo.foundation.Foundation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {

    private final List<String> calls = new ArrayList<>();

    private ActivityController<Activity> startSignedIn() {
        ActivityController<Activity> activity = GameHost.start();
        GameCenter.setListener(UnityHost.printingListener(GameCenterListener.class, calls));
        GameCenter.start();
        // The idle lets the connect finish, so callers start signed in with one state change of 0
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int storedAttempts() {
        // Returns 0 when the key is absent; the tests expect -1 after a successful sign-in and -2
        // after sign-out.
        return GameHost.activity().getSharedPreferences("gac_data", Context.MODE_PRIVATE).getInt("sign_in_attempts", 0);
    }

    /** The player signs in by hand, and the device's sign-in fails with the result. */
    private static void signInFailing(ConnectionResult result) {
        // Armed before signIn, so the very next connect fails with the given result.
        GoogleApiClient.failNextConnect(result);
        GameCenter.signIn();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON that the last listener call carried. */
    private JSONObject lastResult() throws Exception {
        String call = calls.get(calls.size() - 1);
        // For GameCenterListener.onX[7, {"rId":7}], the text after the first ", " up to the final
        // bracket is {"rId":7}. This assumes the first argument prints without a comma.
        return new JSONObject(call.substring(call.indexOf(", ") + 2, call.length() - 1));
    }

    @Test
    public void startSignsInAndTheActivityLifecycleConnectsAndDisconnects() {
        ActivityController<Activity> activity = startSignedIn();

        assertTrue(GameCenter.isStarted());
        assertTrue(GameCenter.isConnected());
        assertEquals("Local Player", GameCenter.getPlayerNickname());
        assertEquals(-1, storedAttempts());

        // Tearing down the activity disconnects and reports -100, and the nickname goes null with
        // the connection.
        activity.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GameCenter.isConnected());
        assertNull(GameCenter.getPlayerNickname());
        assertEquals(Arrays.asList("GameCenterListener.onConnectionStateChanged[0]",
                "GameCenterListener.onConnectionStateChanged[-100]"), calls);
    }

    /** An activity of a package that has no app_id string. */
    public static class OtherGameActivity extends Activity {
        @Override
        public String getPackageName() {
            return "org.other.game";
        }
    }

    @Test(expected = RuntimeException.class)
    public void startThrowsWithoutTheAppIdString() {
        GameHost.start();
        // Clears the fragment field so Foundation attaches to the other activity.
        GameHost.reset("org.galvivo.foundation.Foundation", "fragment", null);
        Foundation.start(Robolectric.buildActivity(OtherGameActivity.class).setup().get());
        GameCenter.start();
    }

    @Test
    public void automaticSignInStopsAfterSignOutOrThreeTries() {
        startSignedIn();
        GameCenter.signOut();
        assertEquals(-2, storedAttempts());
        // After sign-out stored -2, connect(false) makes no attempt, either before or after the
        // idle.
        GameCenter.connect(false);
        assertFalse(GameCenter.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GameCenter.isConnected());

        // A sign-in by hand still connects and stores -1.
        GameCenter.signIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameCenter.isConnected());
        assertEquals(-1, storedAttempts());

        // two automatic tries failed before; the third is made, and is the last
        GameCenter.disconnect();
        GameHost.activity().getSharedPreferences("gac_data", Context.MODE_PRIVATE).edit().putInt("sign_in_attempts", 2).commit();
        // With 2 stored, this automatic try raises the count to 3. Disconnecting before any idle
        // adds no callback for it.
        GameCenter.connect(false);
        GameCenter.disconnect();
        assertEquals(3, storedAttempts());
        // At 3, no further automatic try is made.
        GameCenter.connect(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GameCenter.isConnected());
        // The events are: start 0, sign-out -100, manual sign-in 0, and the first disconnect after
        // it -100.
        assertEquals(Arrays.asList("GameCenterListener.onConnectionStateChanged[0]", "GameCenterListener.onConnectionStateChanged[-100]",
                "GameCenterListener.onConnectionStateChanged[0]", "GameCenterListener.onConnectionStateChanged[-100]"), calls);
    }

    @Test
    public void aFailureWithAResolutionIsResolvedInProxyActivity() throws Exception {
        Activity activity = startSignedIn().get();
        GameCenter.disconnect();
        Intent signInScreen = new Intent("org.galvivo.SIGN_IN");
        signInFailing(new ConnectionResult(4, PendingIntent.getActivity(activity, 0, signInScreen, PendingIntent.FLAG_IMMUTABLE)));

        // A failure that carries a PendingIntent starts ProxyActivity instead of reporting a state
        // change.
        Intent resolver = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), resolver.getComponent().getClassName());
        ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class, resolver).setup();
        assertEquals(signInScreen.getAction(),
                shadowOf(((RoboIntentSender) shadowOf(proxy.get()).getLastIntentSenderRequest().intentSender).getPendingIntent())
                        .getSavedIntent().getAction());
        // back from the sign-in screen, the proxy starts again and doesn't run the resolution a second time
        Object request = shadowOf(proxy.get()).getLastIntentSenderRequest();
        proxy.pause().stop().restart().start();
        assertSame(request, shadowOf(proxy.get()).getLastIntentSenderRequest());

        // Reporting OK for the proxy's request code finishes the proxy, and after the idle the
        // plug-in connects and reports 0.
        shadowOf(proxy.get()).callOnActivityResult(resolver.getIntExtra(ProxyActivity.REQUEST_CODE_KEY, 0), ProxyActivity.RESULT_OK, null);
        assertTrue(proxy.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameCenter.isConnected());
        assertEquals("GameCenterListener.onConnectionStateChanged[0]", calls.get(calls.size() - 1));

        // cancelled: stays signed out; failed: tries again
        GameCenter.disconnect();
        // Result code 0 is Activity.RESULT_CANCELED.
        GameCenter.handleResultOfConnectionResolver(new ConnectionResult(4, null), 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GameCenter.isConnected());
        GameCenter.handleResultOfConnectionResolver(new ConnectionResult(4, null), ProxyActivity.RESULT_FAILED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameCenter.isConnected());
    }

    @Test
    public void aFailureWithNoResolutionShowsTheErrorDialogUntilOk() {
        ActivityController<Activity> activity = startSignedIn();
        GameCenter.signOut();
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();
        // A failure with no resolution shows the error dialog and makes no listener call.
        signInFailing(new ConnectionResult(9, null));

        DialogFragment fragment = (DialogFragment) activity.get().getFragmentManager().findFragmentByTag("errorDialog");
        assertTrue(fragment instanceof GacErrorDialogFragment);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertFalse(GameCenter.isConnected());
        assertTrue(calls.isEmpty());

        // OK leaves it gone, also when the game comes back from the background
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Going to the background and back does not bring the dismissed dialog back.
        activity.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.get().getFragmentManager().findFragmentByTag("errorDialog"));

        // and the next failure is handled again
        signInFailing(new ConnectionResult(9, null));
        assertTrue(activity.get().getFragmentManager().findFragmentByTag("errorDialog") != null);

        // the dialog can't be rebuilt in a recreated activity: it is dropped there
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored fragment in the recreated activity holds no dialog, and the next failure
        // shows a fresh one.
        assertNull(((DialogFragment) activity.get().getFragmentManager().findFragmentByTag("errorDialog")).getDialog());
        signInFailing(new ConnectionResult(9, null));
        assertTrue(((DialogFragment) activity.get().getFragmentManager().findFragmentByTag("errorDialog")).getDialog().isShowing());
    }

    @Test
    public void viewsSignInFirstAndReportTheirClosing() {
        Activity activity = startSignedIn().get();
        GameCenter.signOut();
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();

        // Signed out, showAchievements signs in first. showLeaderboards, called while that is
        // pending, is answered with code 2 under its own request id.
        int achievements = GameCenter.showAchievements();
        int busy = GameCenter.showLeaderboards();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", view.getAction());
        // The cancelled view reports the achievements id with result 0.
        shadowOf(activity).receiveResult(view, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        GameCenter.disconnect();
        int leaderboards = GameCenter.showLeaderboards();
        // The second disconnect comes before the idle lets that sign-in finish, so the
        // leaderboards view closes with -100.
        GameCenter.disconnect();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("GameCenterListener.onClosedLeaderboardsView[" + busy + ", 2]",
                "GameCenterListener.onConnectionStateChanged[0]",
                "GameCenterListener.onClosedAchievementsView[" + achievements + ", 0]",
                "GameCenterListener.onConnectionStateChanged[-100]",
                "GameCenterListener.onClosedLeaderboardsView[" + leaderboards + ", -100]"), calls);
    }

    @Test
    public void achievementsAndScoresAreSubmittedAndLoaded() throws Exception {
        startSignedIn();
        // Each id pairs with the value at its index, and the callback echoes them under rId with
        // rc 0.
        int submit = GameCenter.submitAchievements(new String[]{"first", "second"}, new int[]{40, 100});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"rId\":" + submit + ",\"rc\":0,\"data\":[{\"oId\":\"first\",\"oVal\":40},{\"oId\":\"second\",\"oVal\":100}]}",
                lastResult().toString());

        int load = GameCenter.loadAchievements();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject loaded = lastResult();
        assertEquals(load, loaded.getInt("rId"));
        JSONObject first = loaded.getJSONArray("data").getJSONObject(0);
        // first was submitted at 40 and reads back with a maximum of 100 and a positive timestamp.
        assertEquals(Arrays.asList("first", 40, 100), Arrays.asList(first.get("oId"), first.get("oVal"), first.get("oMaxVal")));
        assertTrue(first.getLong("ts") > 0);

        GameCenter.submitLeaderboards(new String[]{"board"}, new long[]{70});
        // The lower 50 does not replace 70, which then ranks 1.
        GameCenter.submitLeaderboards(new String[]{"board"}, new long[]{50});
        GameCenter.loadLeaderboards(new String[]{"board", "empty"});
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray boards = lastResult().getJSONArray("data");
        assertEquals(Arrays.asList("board", 70, 1), Arrays.asList(boards.getJSONObject(0).get("oId"),
                boards.getJSONObject(0).get("oVal"), boards.getJSONObject(0).get("rank")));
        // A board with no score reads as value 0, rank -1 and timestamp 0.
        assertEquals("{\"oId\":\"empty\",\"oVal\":0,\"rank\":-1,\"ts\":0}", boards.getJSONObject(1).toString());
    }

    @Test
    public void requestsWhileSignedOutAnswerMinus100() throws Exception {
        startSignedIn();
        GameCenter.signOut();
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();
        GameCenter.loadAchievements();
        GameCenter.submitAchievements(new String[]{"a"}, new int[]{1});
        GameCenter.loadLeaderboards(new String[]{"b"});
        GameCenter.submitLeaderboards(new String[]{"b"}, new long[]{1});
        shadowOf(Looper.getMainLooper()).idle();

        // Each request still gets an answer, one callback apiece.
        assertEquals(4, calls.size());
        for (String call : calls) {
            // Each call's data ends with rc -100, after which the JSON and the argument list
            // close.
            assertTrue(call, call.endsWith("\"rc\":-100}]"));
        }
    }
}
