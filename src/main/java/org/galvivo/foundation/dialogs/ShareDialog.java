/*
 * Holds the file-provider authority set from the game; it is null until set.
 */
package org.galvivo.foundation.dialogs;

public final class ShareDialog
{
    public static String FileProviderAuthorities = null;

    private ShareDialog()
    {

    }
}
