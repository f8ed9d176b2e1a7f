/*
 * Lets a prebuilt Dialog be shown and managed through a DialogFragment, and passes its dismissal
 * on to an optional listener.
 */
package org.galvivo.gamecenter.googleplay;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class GacErrorDialogFragment extends DialogFragment
{
    private Dialog dialog;
    private DialogInterface.OnDismissListener dismissListener;

    public static GacErrorDialogFragment newInstance(@NonNull Dialog dialog)
    {
        return newInstance(dialog, null);
    }

    public static GacErrorDialogFragment newInstance(@NonNull Dialog dialog, @Nullable DialogInterface.OnDismissListener listener)
    {
        GacErrorDialogFragment fragment = new GacErrorDialogFragment();
        // These fields are set directly rather than through arguments, so they are lost when the
        // framework recreates the fragment with the empty constructor.
        fragment.dialog = dialog;
        fragment.dismissListener = listener;
        return fragment;
    }

    public GacErrorDialogFragment()
    {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (dialog == null)
        {
            // rebuilt with its activity: the dialog it was given can't be restored, so none is shown
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The base class handles the dismissal first, and the listener runs after it.
        super.onDismiss(dialog);
        if (dismissListener != null)
        {
            dismissListener.onDismiss(dialog);
        }
    }
}
