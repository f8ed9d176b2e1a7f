/*
 * Hosts a purchase flow launched from a PendingIntent. onCreate reads the request code and the
 * PendingIntent from the starting intent's extras, onStart sends that intent for a result, and
 * onActivityResult hands the outcome to the active IapService. The activity finishes once the
 * service reports the result as handled, or at once if the intent could not be sent.
 */
package org.galvivo.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public class IapActivity extends Activity {

    public static final String KEY_REQUEST_CODE = "requestCode";
    public static final String KEY_PENDING_INTENT = "pendingIntent";

    private int requestCode;
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        requestCode = extras.getInt(KEY_REQUEST_CODE);
        pendingIntent = extras.getParcelable(KEY_PENDING_INTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("HiveIapActivity", "Starting IapActivity");
        try {
            startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A send failure is reported as IAP_UNKNOWN_EXCEPTION under the same request code with
            // no data, so the service still gets an outcome for this request.
            Log.e("HiveIapActivity", "failed to send intent: %s", e.getLocalizedMessage());
            e.printStackTrace();
            IapService service = IapService.getActiveService();
            if (service != null) {
                service.handleActivityResult(requestCode, IapResult.IAP_UNKNOWN_EXCEPTION, null);
            }
            finish();
        }
    }

    @Override
    protected void onStop() {
        Log.d("HiveIapActivity", "Stopping IapActivity");
        super.onStop();
    }

    /**
     * Back presses are ignored, so the activity leaves only through finish after a result or a
     * send failure.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        IapService service = IapService.getActiveService();
        if (service != null) {
            handled = service.handleActivityResult(requestCode, resultCode, data);
        }

        // A result the service does not claim, or any result when no service is active, goes to
        // the default handling and the activity stays open.
        if (handled) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
