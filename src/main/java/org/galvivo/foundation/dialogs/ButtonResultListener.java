/*
 * Turns dialog button clicks and back-key presses into result codes chosen per dialog, and
 * delivers them to an optional callback on the Unity thread. AlertDialog fills the four result
 * slots; a back-key slot holding RESULT_NONE turns back handling off.
 */
package org.galvivo.foundation.dialogs;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import org.galvivo.foundation.UnityThreadHandler;

class ButtonResultListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener
{
    private final int positiveResult;
    private final int negativeResult;
    private final int neutralResult;
    private final int cancelResult;

    private final AlertDialogCallback callback;

    public ButtonResultListener(int positiveResult, int negativeResult, int neutralResult, int cancelResult, @Nullable AlertDialogCallback callback)
    {
        this.positiveResult = positiveResult;
        this.negativeResult = negativeResult;
        this.neutralResult = neutralResult;
        this.cancelResult = cancelResult;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                notifyResult(positiveResult);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                notifyResult(negativeResult);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                notifyResult(neutralResult);
                break;
            // Any other which value, such as a list item index, reports RESULT_NONE.
            default:
                notifyResult(AlertDialog.RESULT_NONE);
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Consuming back and dismissing here means the builder's default cancel never runs;
        // returning false lets other keys, and back when it is turned off, pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK && cancelResult != AlertDialog.RESULT_NONE)
        {
            dialog.dismiss();
            notifyResult(cancelResult);
            return true;
        }
        return false;
    }

    private void notifyResult(final int result)
    {
        if (callback != null)
        {
            // The callback is posted rather than called, so it runs on the Unity looper and not on
            // the UI thread that delivered the click; with no callback nothing is queued.
            UnityThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onResult(result);
                }
            });
        }
    }
}
