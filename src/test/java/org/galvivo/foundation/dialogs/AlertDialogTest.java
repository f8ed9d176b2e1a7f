/*
 * Checks AlertDialog.show: the buttons and labels each button set gets, the result each button or
 * the back key yields, and that results reach the callback only after the main looper runs.
 * Results of every dialog shown in a test collect in one list, so a test asserts the whole order
 * after a single idle.
 */
package org.galvivo.foundation.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.galvivo.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

    /**
     * Filled by the callback passed to show.
     */
    private final List<Integer> results = new ArrayList<>();

    private android.app.AlertDialog show(int buttons) {
        AlertDialog.show("Title", "Text", buttons, results::add);
        // The dialog just shown is the latest one Robolectric saw, because show displays it before
        // returning.
        return (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String label(android.app.AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        // Hidden buttons read as null, so a row of labels spells out the button set; for example,
        // OK_CANCEL gives OK, null, Cancel.
        return button.getVisibility() == View.VISIBLE ? button.getText().toString() : null;
    }

    private static boolean pressBack(android.app.AlertDialog dialog) {
        // True when the dialog handled the key; only a key-down event is sent.
        return dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void showsTheButtonSetAndTheChosenResultReachesTheCallbackOnTheUnityThread() {
        GameHost.start();
        android.app.AlertDialog dialog = show(AlertDialog.BUTTONS_YES_NO_CANCEL);

        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Text", shadowOf(dialog).getMessage().toString());
        assertEquals(Arrays.asList("Yes", "No", "Cancel"), Arrays.asList(label(dialog, DialogInterface.BUTTON_POSITIVE),
                label(dialog, DialogInterface.BUTTON_NEGATIVE), label(dialog, DialogInterface.BUTTON_NEUTRAL)));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click doesn't call back at once: the result is posted and arrives on the next idle.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(AlertDialog.RESULT_NO), results);
    }

    @Test
    public void eachButtonSetHasItsLabelsAndResults() {
        GameHost.start();
        // Each row holds the button set, then the results expected from the positive, negative and
        // neutral buttons. RESULT_NONE only fills a hidden button's slot, and rows end early where
        // the remaining buttons are hidden.
        int[][] sets = {
                {AlertDialog.BUTTONS_OK, AlertDialog.RESULT_OK},
                {AlertDialog.BUTTONS_OK_CANCEL, AlertDialog.RESULT_OK, AlertDialog.RESULT_NONE, AlertDialog.RESULT_CANCEL},
                {AlertDialog.BUTTONS_YES_NO, AlertDialog.RESULT_YES, AlertDialog.RESULT_NO},
        };
        String[][] labels = {{"OK", null, null}, {"OK", null, "Cancel"}, {"Yes", "No", null}};
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

        for (int s = 0; s < sets.length; s++) {
            List<Integer> expected = new ArrayList<>();
            results.clear();
            for (int w = 0; w < which.length; w++) {
                // A new dialog for every button, so each click answers its own dialog.
                android.app.AlertDialog dialog = show(sets[s][0]);
                assertEquals(labels[s][w], label(dialog, which[w]));
                if (labels[s][w] != null) {
                    dialog.getButton(which[w]).performClick();
                    expected.add(sets[s][w + 1]);
                }
            }
            // One idle delivers every posted result of the set, in click order.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected, results);
        }
    }

    @Test
    public void backKeyGivesTheCancelResultWhereTheButtonSetHasOne() {
        GameHost.start();
        android.app.AlertDialog ok = show(AlertDialog.BUTTONS_OK);
        // Back on an OK-only dialog is handled and closes it, giving RESULT_OK.
        assertTrue(pressBack(ok));
        assertFalse(ok.isShowing());
        assertTrue(pressBack(show(AlertDialog.BUTTONS_OK_CANCEL)));
        assertTrue(pressBack(show(AlertDialog.BUTTONS_YES_NO_CANCEL)));

        android.app.AlertDialog yesNo = show(AlertDialog.BUTTONS_YES_NO);
        // Without a cancel choice, back leaves a yes/no dialog open and adds no result.
        pressBack(yesNo);
        assertTrue(yesNo.isShowing());

        shadowOf(Looper.getMainLooper()).idle();
        // Three results, one for each dialog that back closed; yesNo adds none.
        assertEquals(Arrays.asList(AlertDialog.RESULT_OK, AlertDialog.RESULT_CANCEL, AlertDialog.RESULT_CANCEL), results);
    }
}
