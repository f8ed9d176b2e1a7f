/*
 * Keeps the set of pending notification ids in a private app file, one id per line, with a static
 * in-memory copy loaded on first use. add and remove change that copy and rewrite the whole file,
 * and an empty set deletes the file instead.
 */
package org.galvivo.foundation.localnotifications;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

final class NotificationStore
{
    private static final String NOTIFICATIONS_FILENAME = "hiveLocalNotifications";

    /**
     * This list is shared by every caller in the process and returned directly by getIds, so
     * changes made by callers alter the cache itself.
     */
    private static ArrayList<String> storedIds = null;

    public static ArrayList<String> getIds(@NonNull Context context)
    {
        if (storedIds != null)
        {
            return storedIds;
        }

        storedIds = new ArrayList<String>();
        // A missing or unreadable file, as on first use, is swallowed and leaves only the ids read
        // so far; the cache is kept after that, so the file is not read again.
        try
        {
            FileInputStream fis = context.getApplicationContext().openFileInput(NOTIFICATIONS_FILENAME);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String aDataRow = "";
            // Each line is one id, so an id containing a line break would come back as several
            // ids.
            while ((aDataRow = br.readLine()) != null)
            {
                storedIds.add(aDataRow);
            }
            br.close();
            fis.close();
        }
        catch (Throwable e)
        {
        }

        return storedIds;
    }

    private static void save(@NonNull Context context)
    {
        ArrayList<String> ids = getIds(context);
        if (ids.size() == 0)
        {
            clear(context);
        }
        else
        {
            try
            {
                FileOutputStream fos = context.getApplicationContext().openFileOutput(NOTIFICATIONS_FILENAME, Context.MODE_PRIVATE);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
                for (String id : ids)
                {
                    bw.write(id);
                    bw.newLine();
                }
                bw.close();
                fos.close();
            }
            catch (Throwable e)
            {
            }
        }
    }

    public static void clear(@NonNull Context context)
    {
        storedIds = new ArrayList<String>();
        try
        {
            context.getApplicationContext().deleteFile(NOTIFICATIONS_FILENAME);
        }
        catch (Throwable e)
        {
        }
    }

    public static void add(@NonNull Context context, String id)
    {
        ArrayList<String> ids = getIds(context);
        // Duplicates are skipped, so scheduling the same id twice stores it once.
        if (ids.contains(id) == false)
        {
            ids.add(id);
            save(context);
        }
    }

    public static boolean remove(@NonNull Context context, String id)
    {
        ArrayList<String> ids = getIds(context);
        if (ids.remove(id))
        {
            save(context);
            return true;
        }
        else
        {
            return false;
        }
    }

}
