package org.galvivo.foundation.dialogs;

public interface AlertDialogCallback
{
    /**
     * Called on result from button click
     * @param result -
     *               AlertDialog.RESULT_NONE - if some button returns NONE result code
     *               AlertDialog.RESULT_OK - Yes, OK, TRUE
     *               AlertDialog.RESULT_NO - No, FALSE
     *               AlertDialog.RESULT_CANCEL - Cancel, return by back button
     */
    void onResult(int result);
}
