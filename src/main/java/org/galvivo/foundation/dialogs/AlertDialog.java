/*
 * Builds and shows a platform alert dialog on the root activity, with an optional title and
 * message and one of four button layouts. Each layout gets a ButtonResultListener that maps the
 * pressed button, or the back key where allowed, to a RESULT_ constant for the caller's callback.
 */
package org.galvivo.foundation.dialogs;

import android.support.annotation.Nullable;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.R;

public final class AlertDialog
{
    public static final int BUTTONS_OK = 0;
    public static final int BUTTONS_OK_CANCEL = 1;
    public static final int BUTTONS_YES_NO = 2;
    public static final int BUTTONS_YES_NO_CANCEL = 3;

    public static final int RESULT_NONE = 0;
    public static final int RESULT_OK = 1;
    /**
     * Yes and OK share the value 1, so a callback cannot tell them apart, and the positive button
     * in every layout reports RESULT_OK.
     */
    public static final int RESULT_YES = RESULT_OK;
    public static final int RESULT_NO = 2;
    public static final int RESULT_CANCEL = 3;


    private AlertDialog()
    {

    }

    public static void show(@Nullable String title, @Nullable String text, int buttons, @Nullable final AlertDialogCallback callback)
    {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Foundation.getRootActivity());
        if (title != null)
        {
            builder.setTitle(title);
        }
        if (text != null)
        {
            builder.setMessage(text);
        }

        switch (buttons)
        {
            case BUTTONS_OK:
                // The back key reports RESULT_OK here, the same as the button; the unused negative
                // and neutral slots stay RESULT_NONE.
                ButtonResultListener listener = new ButtonResultListener(RESULT_OK, RESULT_NONE, RESULT_NONE, RESULT_OK, callback);
                builder.setPositiveButton(R.string.ok, listener);
                builder.setOnKeyListener(listener);
                builder.setCancelable(true);
                break;
            case BUTTONS_OK_CANCEL:
                listener = new ButtonResultListener(RESULT_OK, RESULT_NONE, RESULT_CANCEL, RESULT_CANCEL, callback);
                builder.setPositiveButton(R.string.ok, listener);
                // Cancel sits on the neutral slot, whose listener entry is RESULT_CANCEL, which is
                // also what the back key reports.
                builder.setNeutralButton(R.string.cancel, listener);
                builder.setOnKeyListener(listener);
                builder.setCancelable(true);
                break;
            case BUTTONS_YES_NO:
                // There is no key listener and the dialog is not cancelable, so back does not
                // close it and only Yes or No can answer.
                listener = new ButtonResultListener(RESULT_OK, RESULT_NO, RESULT_NONE, RESULT_NONE, callback);
                builder.setPositiveButton(R.string.yes, listener);
                builder.setNegativeButton(R.string.no, listener);
                builder.setCancelable(false);
                break;
            case BUTTONS_YES_NO_CANCEL:
                listener = new ButtonResultListener(RESULT_OK, RESULT_NO, RESULT_CANCEL, RESULT_CANCEL, callback);
                builder.setPositiveButton(R.string.yes, listener);
                builder.setNegativeButton(R.string.no, listener);
                builder.setNeutralButton(R.string.cancel, listener);
                builder.setOnKeyListener(listener);
                builder.setCancelable(true);
                break;
            // An unknown layout value shows the dialog with no buttons and no listener, so the
            // callback is never called.
            default:
                break;
        }
        builder.show();
    }
}
