/*
 * Checks that AppsFlyer.start posts its work to the main looper and acts only on the first key.
 * Also checks that trackEvent pairs its string array into a key/value map and refuses an odd
 * length. Results are read from the messages logged under the AppsFlyerLib tag.
 */
package org.galvivo.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.galvivo.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {

    @Test
    public void startTracksOnceOnTheMainThreadWithDebugLogAtDebugLevel() {
        GameHost.start();
        // The debug level is what makes the "debug log on" line appear. The finally block puts the
        // level back, because static state outlives the test.
        Log.setLevel(Log.LEVEL_DEBUG);
        try {
            AppsFlyer.start("KEY");
            // Nothing has run yet, because start only posted its work to the main looper.
            assertFalse(AppsFlyer.isStarted());
            shadowOf(Looper.getMainLooper()).idle();
            // A second start with another key adds no log lines: the expected list mentions KEY
            // only.
            AppsFlyer.start("OTHER");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Log.setLevel(Log.LEVEL_ERRORS_ONLY);
        }

        assertTrue(AppsFlyer.isStarted());
        assertEquals(Arrays.asList("debug log on", "start tracking org.galvivo with dev key KEY",
                "app launch of org.galvivo with dev key KEY"), GameHost.logs("AppsFlyerLib"));
    }

    @Test
    public void eventValuesArePairedAndAnOddCountIsRefused() {
        GameHost.start();
        AppsFlyer.trackEvent("level", new String[]{"number", "3"});
        // A null array is passed through and logged as "values null".
        AppsFlyer.trackEvent("tutorial", null);
        AppsFlyer.trackEvent("odd", new String[]{"number", "3", "score"});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("event level from org.galvivo with values {number=3}",
                "event tutorial from org.galvivo with values null"), GameHost.logs("AppsFlyerLib"));
        boolean refused = false;
        // The refusal is logged under a tag that is not fixed here, so every log item is scanned.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            refused |= item.msg.equals("[Error] error in trackEvent(...): keysAndValues has invalid length");
        }
        assertTrue(refused);
    }
}
