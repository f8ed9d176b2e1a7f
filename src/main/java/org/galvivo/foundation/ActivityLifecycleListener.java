/*
 * Callbacks for each lifecycle step of the host activity and for results of activities it started.
 */
package org.galvivo.foundation;

import android.content.Intent;

public interface ActivityLifecycleListener {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
