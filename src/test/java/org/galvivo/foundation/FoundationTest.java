/*
 * Drives Foundation through a Robolectric activity and checks its lifecycle relay, request codes,
 * storage paths, Unity messages, public-key decoding and per-plug-in log levels. RecordingListener
 * turns each lifecycle callback into a string, so a test can compare the whole sequence at once.
 * Listeners are added and removed mid-lifecycle in several tests. The expectation is that adding
 * one replays the steps up to the activity's current state and removing one unwinds it through
 * pause, stop and destroy.
 */
package org.galvivo.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.galvivo.GameHost;
import org.galvivo.foundation.dialogs.ShareDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /** Records the calls it gets, in order. */
    static class RecordingListener implements ActivityLifecycleListener {
        /**
         * Grows with every callback; tests clear it after registering to drop the replayed steps.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onCreate() { calls.add("create"); }
        @Override public void onStart() { calls.add("start"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onStop() { calls.add("stop"); }
        @Override public void onDestroy() { calls.add("destroy"); }
        /**
         * Records the request and result codes only, not the Intent.
         */
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("result " + requestCode + " " + resultCode);
        }
    }

    @Test
    public void startAttachesToUnityActivityAndRelaysItsLifecycle() {
        Activity activity = GameHost.start().get();

        assertTrue(Foundation.isStarted());
        assertTrue(Foundation.isUnityPlayer());
        assertSame(activity, Foundation.getRootActivity());
        assertEquals(activity.getPackageName(), Foundation.getPackageName());
        assertSame(activity.getApplication(), Foundation.getApplication());
        // Foundation's hook into the activity is a fragment under this tag.
        assertTrue(activity.getFragmentManager().findFragmentByTag("FoundationFragment") instanceof FoundationFragment);

        RecordingListener listener = new RecordingListener();
        Foundation.addActivityLifecycleListener(listener);
        // Added to a resumed activity, the listener gets create, start and resume replayed at
        // once.
        assertEquals(Arrays.asList("create", "start", "resume"), listener.calls);

        listener.calls.clear();
        Foundation.removeActivityLifecycleListener(listener);
        // Removal unwinds the listener through pause, stop and destroy, while the activity itself
        // keeps running.
        assertEquals(Arrays.asList("pause", "stop", "destroy"), listener.calls);
    }

    @Test
    public void startWithActivityOfItsOwnIsNoUnityPlayer() {
        GameHost.start();
        // Clears the fragment field so the next start attaches anew to another activity.
        GameHost.reset("org.galvivo.foundation.Foundation", "fragment", null);
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();

        Foundation.start(other);
        Foundation.unitySendMessage("Target", "Handler", "text");

        assertSame(other, Foundation.getRootActivity());
        assertFalse(Foundation.isUnityPlayer());
        // With a non-Unity root activity, unitySendMessage writes nothing under the UnityPlayer
        // tag.
        assertTrue(GameHost.logs("UnityPlayer").isEmpty());
    }

    @Test
    public void listenersAddedOrRemovedWhileDispatchingTakeEffectAfterIt() {
        ActivityController<Activity> activity = GameHost.start();
        final RecordingListener late = new RecordingListener();
        RecordingListener first = new RecordingListener() {
            @Override
            public void onPause() {
                super.onPause();
                // Both changes are made inside the pause dispatch, while the listener list is
                // being iterated.
                Foundation.addActivityLifecycleListener(late);
                Foundation.removeActivityLifecycleListener(this);
            }
        };
        Foundation.addActivityLifecycleListener(first);
        first.calls.clear();

        activity.pause().resume();

        // first is unwound once the pause is dispatched; late catches up to the paused state, then hears the resume
        assertEquals(Arrays.asList("pause", "stop", "destroy"), first.calls);
        assertEquals(Arrays.asList("create", "start", "resume"), late.calls);

        // added while stopped, a listener is only created
        activity.pause().stop();
        RecordingListener stopped = new RecordingListener();
        Foundation.addActivityLifecycleListener(stopped);
        // Catching up to a stopped activity replays create only, where the paused one earlier gave
        // create and start.
        assertEquals(Arrays.asList("create"), stopped.calls);
    }

    @Test
    public void aListenerRemovedOnTheGameThreadDuringADispatchLeavesTheDispatchWhole() throws Exception {
        ActivityController<Activity> activity = GameHost.start();
        // Three latches order the threads: the game thread enters equals, then the main thread
        // dispatches pause, then first holds the dispatch until the removal completes.
        final CountDownLatch comparing = new CountDownLatch(1);
        final CountDownLatch dispatching = new CountDownLatch(1);
        final CountDownLatch removed = new CountDownLatch(1);
        final RecordingListener gone = new RecordingListener() {
            // the list finds the listener to remove by equals: the game thread waits there, past the dispatching check
            @Override
            public boolean equals(Object other) {
                comparing.countDown();
                await(dispatching);
                return other == this;
            }
        };
        RecordingListener first = new RecordingListener() {
            @Override
            public void onPause() {
                super.onPause();
                dispatching.countDown();
                await(removed);
            }
        };
        RecordingListener last = new RecordingListener();
        // Listeners are added in order gone, first, last, so last's pause shows the dispatch ran
        // to its end after the removal.
        for (RecordingListener listener : Arrays.asList(gone, first, last)) {
            Foundation.addActivityLifecycleListener(listener);
            listener.calls.clear();
        }

        Thread game = new Thread(() -> {
            Foundation.removeActivityLifecycleListener(gone);
            removed.countDown();
        });
        game.start();
        comparing.await();
        // The pause reaches gone, then first, which opens dispatching and holds the main thread
        // until the game thread's removal finishes.
        activity.pause();
        game.join();

        // gone still received the pause, then was unwound by its removal.
        assertEquals(Arrays.asList("pause", "stop", "destroy"), gone.calls);
        assertEquals(Arrays.asList("pause"), first.calls);
        assertEquals(Arrays.asList("pause"), last.calls);
    }

    /**
     * Waits at most one second and ignores whether the latch opened, so a broken ordering slows
     * the test instead of hanging it.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void activitiesStartThroughTheFragmentAndTheirResultsReachListeners() {
        Activity activity = GameHost.start().get();
        RecordingListener listener = new RecordingListener();
        Foundation.addActivityLifecycleListener(listener);
        listener.calls.clear();

        // Request codes come from a counter that rises by one per call.
        int requestCode = Foundation.getNextRequestCode();
        assertEquals(requestCode + 1, Foundation.getNextRequestCode());
        Intent view = new Intent("org.galvivo.VIEW");
        Foundation.startActivityForResult(view, requestCode);
        // The intent goes out through the root activity, where Robolectric records it.
        assertEquals("org.galvivo.VIEW", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Foundation.startActivity(new Intent("org.galvivo.OTHER"));
        assertEquals("org.galvivo.OTHER", shadowOf(activity).getNextStartedActivity().getAction());

        // receiveResult matches the started intent to its request code, so listeners get that code
        // with RESULT_OK.
        shadowOf(activity).receiveResult(view, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("result " + requestCode + " " + Activity.RESULT_OK), listener.calls);
    }

    @Test
    public void storagePaths() {
        Activity activity = GameHost.start().get();
        assertEquals(activity.getFilesDir().getAbsolutePath(), Foundation.getInternalStoragePath());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A mounted state yields the external directory; removed storage yields null.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Foundation.getExternalStoragePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(Foundation.getExternalStoragePath());
    }

    @Test
    public void messagesReachUnityAndASenderWithNoGameObjectIsRefused() {
        GameHost.start();
        UnityMessageSender sender = new UnityMessageSender() {
            private String name;
            @Override public void setGameObjectName(String value) { name = value; }
            @Override public String getGameObjectName() { return name; }
        };

        Foundation.unitySendMessage("Target", "OnText", "text");
        // Without an argument, the message carries an empty string.
        Foundation.unitySendMessage("Target", "OnNothing");
        // The sender has no GameObject name yet, so this message is refused and logged under
        // Foundation instead of reaching Unity.
        Foundation.unitySendMessage(sender, "OnRefused", "text");
        sender.setGameObjectName("Sender");
        Foundation.unitySendMessage(sender, "OnSender");

        assertEquals(Arrays.asList("UnitySendMessage Target.OnText(\"text\")", "UnitySendMessage Target.OnNothing(\"\")",
                "UnitySendMessage Sender.OnSender(\"\")"), GameHost.logs("UnityPlayer"));
        assertTrue(GameHost.logs("Foundation").get(0).contains("Sender is not linked to Unity GameObject"));
    }

    @Test
    public void applicationPublicKeyIsReadFromItsChunkedForm() {
        GameHost.start();
        assertNull(Foundation.getApplicationPublicKey());

        // two chunks, stored second first: chunk 1 is "KEY" (3 chars), chunk 0 is "PUBLIC" (6 chars)
        Foundation.setEncodedApplicationPublicKey("02" + "0103" + "0006" + "KEY" + "PUBLIC");
        assertEquals("PUBLICKEY", Foundation.getApplicationPublicKey());

        // Same header, but chunk 0 claims 9 characters where only 6 remain, so the key reads as
        // null; text with no valid header does too.
        Foundation.setEncodedApplicationPublicKey("02" + "0103" + "0009" + "KEY" + "PUBLIC");
        assertNull(Foundation.getApplicationPublicKey());
        Foundation.setEncodedApplicationPublicKey("not chunked");
        assertNull(Foundation.getApplicationPublicKey());
    }

    @Test
    public void shareDialogFileProviderAuthorities() {
        // Called without GameHost.start, so the setter needs no started Foundation.
        Foundation.setShareDialogFileProviderAuthorities("org.galvivo.fileprovider");
        assertEquals("org.galvivo.fileprovider", ShareDialog.FileProviderAuthorities);
    }

    @Test
    public void logLevelsFilterWhatIsWritten() {
        // Each plug-in has its own Log class and level, so the four are set apart to show that
        // each filters on its own.
        Log.setLevel(Log.LEVEL_DISABLED);
        org.galvivo.appsflyer.Log.setLevel(org.galvivo.appsflyer.Log.LEVEL_ERRORS_ONLY);
        org.galvivo.gamecenter.googleplay.Log.setLevel(org.galvivo.gamecenter.googleplay.Log.LEVEL_ERRORS_AND_WARNINGS);
        org.galvivo.iap.googleplay.Log.setLevel(org.galvivo.iap.googleplay.Log.LEVEL_DEBUG);
        try {
            // Expected survivors: Foundation is disabled and drops its error. AppsFlyer at
            // errors-only keeps its error but not its warning. Game center at errors-and-warnings
            // keeps its warning but not its debug line. IAP at debug keeps its debug line, while
            // its info line is absent from the expected list.
            Log.e("Level", "foundation error");
            org.galvivo.appsflyer.Log.e("Level", "appsflyer error");
            org.galvivo.appsflyer.Log.w("Level", "appsflyer warning");
            // Format arguments are applied, so "gamecenter %s" is logged as "gamecenter warning".
            org.galvivo.gamecenter.googleplay.Log.w("Level", "gamecenter %s", "warning");
            org.galvivo.gamecenter.googleplay.Log.d("Level", "gamecenter debug");
            org.galvivo.iap.googleplay.Log.d("Level", "iap %s", "debug");
            org.galvivo.iap.googleplay.Log.i("Level", "iap info");
        } finally {
            // Restores the levels so later tests in the same process see errors-only.
            Log.setLevel(Log.LEVEL_ERRORS_ONLY);
            org.galvivo.gamecenter.googleplay.Log.setLevel(Log.LEVEL_ERRORS_ONLY);
            org.galvivo.iap.googleplay.Log.setLevel(Log.LEVEL_ERRORS_ONLY);
        }
        assertEquals(Arrays.asList("[Error] appsflyer error", "[Warning] gamecenter warning", "[Debug] iap debug"),
                GameHost.logs("Level"));
    }
}
