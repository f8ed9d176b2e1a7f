package org.galvivo.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.galvivo.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /** Records the calls it gets, in order. */
    static class RecordingListener implements ActivityLifecycleListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onCreate() { calls.add("create"); }
        @Override public void onStart() { calls.add("start"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onStop() { calls.add("stop"); }
        @Override public void onDestroy() { calls.add("destroy"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("result " + requestCode + " " + resultCode);
        }
    }

    @Test
    public void startAttachesToUnityActivityAndRelaysItsLifecycle() {
        Activity activity = GameHost.start();

        assertTrue(Foundation.isStarted());
        assertTrue(Foundation.isUnityPlayer());
        assertSame(activity, Foundation.getRootActivity());
        assertTrue(activity.getFragmentManager().findFragmentByTag("FoundationFragment") instanceof FoundationFragment);

        RecordingListener listener = new RecordingListener();
        Foundation.addActivityLifecycleListener(listener);
        assertEquals(Arrays.asList("create", "start", "resume"), listener.calls);
    }
}
