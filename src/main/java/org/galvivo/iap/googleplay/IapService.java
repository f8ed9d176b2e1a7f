/*
 * Wraps the Play Store in-app billing service (AIDL API version 3). start() binds to the service
 * and records whether in-app products and subscriptions are supported. After that, the synchronous
 * queries (product details, owned purchases, consume) and the asynchronous purchase flow can run.
 * Each public operation checks its preconditions in the same order (not disposed, ready,
 * supported) and reports failures as IapResult codes instead of throwing. A purchase claims a
 * static single-slot lock, stores its callback and request code, and launches IapActivity;
 * handleActivityResult must then receive that activity's result to verify the purchase, release
 * the lock and invoke the stored callback.
 */
package org.galvivo.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Locale;

import org.galvivo.foundation.Foundation;

/**
 * State moves NOT_STARTED to STARTING when start() begins binding, then to READY once the
 * connection callback finishes or the service is found missing; DISPOSED is terminal.
 */
public class IapService {
    // Log tag for this service
    public static final String TAG = "HiveIapService";

    // Intent keys
    public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String KEY_ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String KEY_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
    public static final String KEY_BUY_INTENT = "BUY_INTENT";
    public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String KEY_INAPP_PURCHASE_DATA= "INAPP_PURCHASE_DATA";
    /**
     * These three keys name parallel lists: entry i of each belongs to the same purchase, both in
     * service replies and in the extras returned by requestPurchasedItems.
     */
    public static final String KEY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String KEY_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * queryPurchases keeps requesting pages while a reply carries this key, passing its value back
     * as the next request's token.
     */
    public static final String KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String KEY_DETAILS_LIST = "DETAILS_LIST";

    // Product types
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Only one purchase operation can be performed at the same time
    private static IapService activeService = null;

    /**
     * Null when no purchase flow holds the lock; otherwise the instance whose purchase result is
     * still pending.
     */
    public static IapService getActiveService() {
        return activeService;
    }

    /**
     * Succeeds only when no instance holds the lock; a second claim by the holder also fails, so
     * one instance cannot start two purchases before the first result arrives.
     */
    private boolean acquireActiveService() {
        if (activeService != null) {
            return false;
        }
        activeService = this;
        return true;
    }

    /**
     * Clears the lock only when this instance is the holder, so a stray release never cancels
     * another instance's running purchase.
     */
    private boolean releaseActiveService() {
        if (activeService != this) {
            return false;
        }
        activeService = null;
        return true;
    }

    // IAP service API version this service required
    public static final int API_VERSION = 3;

    // Service states
    public static final int STATE_NOT_STARTED = 0;
    /**
     * Only READY lets operations run; DISPOSED is final, because start() rejects it and dispose()
     * returns early on it.
     */
    public static final int STATE_STARTING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_DISPOSED = 3;

    // Billing service stuff
    private IInAppBillingService billingService;
    /**
     * Kept so dispose() can unbind the same connection object that start() bound.
     */
    private ServiceConnection serviceConnection;

    // Service state
    private int state = STATE_NOT_STARTED;
    /**
     * Set only when the inapp support check returns 0; start() and dispose() reset it, and every
     * operation except start() requires it.
     */
    private boolean supported = false;
    /**
     * Consulted only by purchaseProduct, and only for item type subs.
     */
    private boolean subscriptionsSupported = false;

    // callback for the current IapActivity operation
    private IapActionCallback pendingCallback;
    // request code of the current IapActivity intent
    private int requestCode = 0;

    /**
     * Accepts an Integer or a Long under RESPONSE_CODE, and a missing key counts as 0. A null
     * bundle or a value of another type gives -1004. A Long is narrowed with a plain cast, so a
     * value outside the int range wraps.
     */
    private int parseResponseCode(Bundle bundle) {
        if (bundle == null) {
            return -1004;
        }
        Object o = bundle.get(KEY_RESPONSE_CODE);
        if (o == null) {
            Log.w(TAG, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        } else {
            Log.e(TAG, "Unexpected type for bundle response code: " + o.getClass().getName());
            return -1004;
        }
    }

    /**
     * Same mapping as the Bundle overload, applied to the purchase activity's result intent;
     * handleActivityResult calls it only after ruling out a null intent.
     */
    private int parseResponseCode(Intent intent) {
        Object o = intent.getExtras().get(KEY_RESPONSE_CODE);
        if (o == null) {
            Log.w(TAG, "Intent with no response code, assuming OK (known issue)");
            return 0;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        } else {
            Log.e(TAG, "Unexpected type for bundle response code: " + o.getClass().getName());
            return -1004;
        }
    }

    /**
     * This is like an onCreate() method call
     */
    public void start(@Nullable final IapActionCallback callback) {
        // Checks run in this order: a disposed object gives -1003, READY reports 0 without
        // rebinding, and any other state gives -1002.
        if (!checkNotDisposed()) {
            if (callback != null) {
                callback.onResult(new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION));
            }
            return;
        }
        if (state == STATE_READY) {
            if (callback != null) {
                callback.onResult(new IapResult(IapResult.IAP_OK, "service already initialized"));
            }
            return;
        }
        // Only STARTING reaches here, meaning a bind is still pending; binding again would create
        // a second connection.
        if (state != STATE_NOT_STARTED) {
            Log.e(TAG, "start() method call is invalid for the object's current state");
            if (callback != null) {
                callback.onResult(new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION));
            }
            return;
        }

        final Context context = Foundation.getApplicationContext();

        // Bind and initialize the service
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Billing service disconnected.");
                // Drops only the binder; state and the support flags keep their values.
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that completes after dispose() is ignored, and the callback passed
                // to start() is then never invoked.
                if (state == STATE_DISPOSED) {
                    return;
                }
                Log.d(TAG, "Billing service connected.");
                billingService = IInAppBillingService.Stub.asInterface(service);

                String packageName = context.getPackageName();

                IapResult result;
                try {
                    // ensure IAP is supported
                    Log.d(TAG, "Checking for in-app billing v%d support.", API_VERSION);
                    // The inapp check gates everything: a nonzero code is the setup's result,
                    // skips the subscription check and leaves both flags false.
                    int response = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != IapResult.IAP_OK) {
                        String errorMsg = String.format(Locale.ENGLISH,
                                "Error checking for billing v%d support.", API_VERSION);
                        Log.e(TAG, errorMsg);
                        result = new IapResult(response, errorMsg);
                    } else {
                        supported = true;
                        Log.d(TAG, "In-app billing v%d supported for %s", API_VERSION, packageName);
                        // check for subscriptions
                        response = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                        // A failed subscription check is only logged, and in-app purchases stay
                        // usable.
                        if (response == IapResult.IAP_OK) {
                            Log.d(TAG, "Subscriptions AVAILABLE.");
                            subscriptionsSupported = true;
                        } else {
                            Log.w(TAG, "Subscriptions is NOT AVAILABLE. Response code: " + response);
                        }
                        Log.d(TAG, "Setup successful");
                        result = new IapResult(IapResult.IAP_OK, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    String errorMsg = String.format(Locale.ENGLISH, "RemoteException while setting up in-app billing: %s", e.getLocalizedMessage());
                    Log.e(TAG, errorMsg);
                    e.printStackTrace();
                    // A binder failure during the checks maps to -1001 with the exception message.
                    result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, errorMsg);
                }
                // Moves to READY only from STARTING, so a dispose() that ran while the checks were
                // in progress is not undone.
                if (state == STATE_STARTING) {
                    state = STATE_READY;
                }
                if (callback != null) {
                    // Runs on the main thread, where Android delivers ServiceConnection callbacks,
                    // after the state change, so the callback already sees isReady() true.
                    callback.onResult(result);
                }
            }
        };

        Log.d(TAG, "Starting in-app billing setup.");
        // State and flags are set before the bind, so a repeated start() while binding takes the
        // -1002 branch.
        state = STATE_STARTING;
        supported = false;
        subscriptionsSupported = false;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes it an explicit service intent.
        serviceIntent.setPackage("com.android.vending");

        // An empty result means no installed service answers the billing intent, so binding would
        // never connect.
        boolean serviceAvailable = !context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty();
        if (serviceAvailable) {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Billing service unavailable on the device.
            Log.e(TAG, "Billing service unavailable on the device.");
            // Becomes READY with supported still false. Later operations therefore fail their
            // support check with code 3 rather than the not-ready -1002.
            state = STATE_READY;
            if (callback != null) {
                callback.onResult(new IapResult(IapResult.IAP_BILLING_UNAVAILABLE,
                            "Billing service unavailable on the device."));
            }
        }
    }

    /**
     * This is like an onDestroy() method call
     */
    public void dispose() {
        // Repeated calls do nothing after the first.
        if (state == STATE_DISPOSED) {
            return;
        }
        // DISPOSED is set before unbinding, so a connection callback that arrives later returns
        // without touching any fields.
        state = STATE_DISPOSED;
        Log.d(TAG, "Disposing.");
        if (serviceConnection != null) {
            Log.d(TAG, "Unbinding from service.");
            Context context = Foundation.getApplicationContext();
            if (context != null) {
                // Skipped when no context is available; the fields below are cleared either way.
                context.unbindService(serviceConnection);
            }
        }
        billingService = null;
        serviceConnection = null;
        supported = false;
        subscriptionsSupported = false;
    }

    public boolean isDisposed() {
        return state == STATE_DISPOSED;
    }

    /**
     * This just indicates that the API can be used to perform operations, no additional checks done
     */
    public boolean isReady() {
        return state == STATE_READY;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isSubscriptionsSupported() {
        return subscriptionsSupported;
    }

    /**
     * Each check helper logs and returns false; callers map the failures to -1003, -1002, 3 and
     * -1005 respectively.
     */
    private boolean checkNotDisposed() {
        if (isDisposed()) {
            Log.e(TAG, "Object was disposed of, so it cannot be used.");
            return false;
        }
        return true;
    }

    private boolean checkReady() {
        if (!isReady()) {
            Log.e(TAG, "Object is not ready.");
            return false;
        }
        return true;
    }

    private boolean checkSupported() {
        if (!isSupported()) {
            Log.e(TAG, "In-app billing v%d is NOT supported on the device", API_VERSION);
            return false;
        }
        return true;
    }

    private boolean checkSubscriptionsSupported() {
        if (!isSubscriptionsSupported()) {
            Log.e(TAG, "Subscriptions is NOT supported on the device");
            return false;
        }
        return true;
    }

    ////////////////////////////
    // Inventory manipulation //
    ////////////////////////////
    public IapResult requestProductsDetails(ArrayList<String> skuList) {
        IapResult result;
        if (!checkNotDisposed()) {
            result = new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
            return result;
        }
        if (!checkReady()) {
            result = new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
            return result;
        }
        if (!checkSupported()) {
            result = new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
            return result;
        }

        Bundle queryItemsRequest = new Bundle();
        Context context = Foundation.getApplicationContext();
        // Only the inapp type is queried, so subscription SKUs in the list get no details.
        queryItemsRequest.putStringArrayList(KEY_ITEM_ID_LIST, skuList);

        try {
            Bundle detailsResponse = billingService.getSkuDetails(API_VERSION, context.getPackageName(),
                    ITEM_TYPE_INAPP, queryItemsRequest);
            // A null reply already maps to -1004 here, so the null test below only guards the list
            // read.
            int response = parseResponseCode(detailsResponse);
            result = new IapResult(response);
            // Success needs both code 0 and a DETAILS_LIST; a 0 reply without the list is
            // downgraded to -1004.
            if ((response == IapResult.IAP_OK) && (detailsResponse != null)) {
                ArrayList<String> responseList = detailsResponse.getStringArrayList(KEY_DETAILS_LIST);
                if (responseList == null) {
                    result = new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION);
                    Log.e(TAG, "failed to request products details: Bad response");
                } else {
                    // The detail entries are passed on as unparsed JSON strings in the result
                    // extras.
                    result.getExtras().putStringArrayList(KEY_DETAILS_LIST, responseList);
                    Log.d(TAG, "products details have been successfully received");
                }
            } else {
                Log.e(TAG, "failed to request products details: " + result.toString());
            }
        } catch (RemoteException e) {
            String errorMsg = String.format(Locale.ENGLISH, "failed to get products details: %s",
                    e.getLocalizedMessage());
            result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, errorMsg);
            Log.e(TAG, result.toString());
            e.printStackTrace();
        }
        return result;
    }

    public IapResult requestPurchasedItems() {
        IapResult result;
        if (!checkNotDisposed()) {
            result = new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
            return result;
        }
        if (!checkReady()) {
            result = new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
            return result;
        }
        if (!checkSupported()) {
            result = new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
            return result;
        }

        ArrayList<String> idList = new ArrayList<>();
        ArrayList<String> dataList = new ArrayList<>();
        ArrayList<String> signList = new ArrayList<>();
        result = null;
        // Queries inapp first, then subs; the first type that fails stops the loop, and its error
        // result is the one returned.
        for (String itemType : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
            result = queryPurchases(itemType, idList, dataList, signList);
            if (result != null) {
                // error
                break;
            }
        }
        // A null from queryPurchases means that type succeeded, so null after the loop means every
        // type succeeded.
        if (result == null) {
            result = new IapResult(IapResult.IAP_OK);
        }
        // The lists are attached even to an error result and hold what was collected before the
        // failure. For example, if only the subs query failed, they still contain every verified
        // inapp purchase.
        Bundle extras = result.getExtras();
        extras.putStringArrayList(KEY_INAPP_PURCHASE_ITEM_LIST, idList);
        extras.putStringArrayList(KEY_INAPP_PURCHASE_DATA_LIST, dataList);
        extras.putStringArrayList(KEY_INAPP_DATA_SIGNATURE_LIST, signList);
        return result;
    }

    /**
     * Pages through getPurchases for one item type and appends each kept purchase to the
     * caller-owned lists at matching indexes. Returns null on success, or an IapResult for the
     * first failure; pages appended before a failure stay in the lists.
     */
    @Nullable
    private IapResult queryPurchases(@NonNull String itemType,
                                     @NonNull ArrayList<String> idList,
                                     @NonNull ArrayList<String> dataList,
                                     @NonNull ArrayList<String> signList) {
        // query purchased current batch
        String packageName = Foundation.getPackageName();
        // A null token requests the first page.
        String continueToken = null;
        IapResult result;
        do {
            Bundle ownedItems;
            try {
                ownedItems = billingService.getPurchases(API_VERSION, packageName, itemType, continueToken);
            } catch (RemoteException e) {
                String errorMsg = String.format(Locale.ENGLISH, "requestPurchasedItems(): failed to get %s purchases. %s",
                                itemType, e.getLocalizedMessage());
                result = new IapResult(-1001, errorMsg);
                Log.e(TAG, result.toString());
                e.printStackTrace();
                return result;
            }

            // A null reply bundle is turned into -1004 here, before any list is read from it.
            int response = parseResponseCode(ownedItems);
            if (response != 0) {
                result = new IapResult(response);
                Log.e(TAG, "requestPurchasedItems(): failed to get %s response. %s",
                        itemType, result.toString());
                return result;
            }
            ArrayList<String> currentIdList = ownedItems.getStringArrayList(KEY_INAPP_PURCHASE_ITEM_LIST);
            ArrayList<String> currentDataList = ownedItems.getStringArrayList(KEY_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> currentSignList = ownedItems.getStringArrayList(KEY_INAPP_DATA_SIGNATURE_LIST);
            continueToken = ownedItems.getString(KEY_INAPP_CONTINUATION_TOKEN);

            // All three lists are required; if any one is missing, the whole item type fails with
            // -1004.
            if (currentIdList == null || currentDataList == null || currentSignList == null) {
                Log.e(TAG, String.format(Locale.ENGLISH,
                        "requestPurchasedItems(): failed to get %s purchases. Bad response.", itemType));
                result = new IapResult(-1004);
                return result;
            }

            // An entry is kept only when its purchase state is 0 and IapSecurity verifies it. The
            // index advances only for kept entries, because removing at i shifts the next entry
            // into i. Example: with A, B, C where B fails, i goes 0 to 1, B is removed, C moves to
            // index 1 and is checked there.
            for (int i = 0; i < currentDataList.size();) {
                String purchaseData = currentDataList.get(i);
                String signature = currentSignList.get(i);
                PurchaseData data = new PurchaseData(purchaseData, signature);
                if ((data.getPurchaseState() != 0) ||
                    !IapSecurity.verifyPurchase(data.getProductId(), data.getPurchaseData(), data.getSignature())) {
                    Log.d(TAG, "requestPurchasedItems(): %s removed from result.", itemType);
                    // Removing at the same index from all three lists keeps them parallel.
                    currentIdList.remove(i);
                    currentDataList.remove(i);
                    currentSignList.remove(i);
                } else {
                    i++;
                }
            }
            idList.addAll(currentIdList);
            dataList.addAll(currentDataList);
            signList.addAll(currentSignList);
        } while (continueToken != null);

        Log.d(TAG, "requestPurchasedItems(): succeeded to get %s purchases.", itemType);
        return null;
    }

    /**
     * Use this method only for Google IAP.
     */
    public IapResult consumePurchase(String purchaseData) {
        IapResult result;
        if (!checkNotDisposed()) {
            result = new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
            return result;
        }
        if (!checkReady()) {
            result = new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
            return result;
        }
        if (!checkSupported()) {
            result = new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
            return result;
        }
        String packageName = Foundation.getPackageName();
        Log.d(TAG, "consuming the purchase with token: " + purchaseData);
        try {
            // purchaseData is sent as the purchase token argument, and the service's response code
            // is returned unchanged, with 0 meaning consumed.
            int response = billingService.consumePurchase(API_VERSION, packageName, purchaseData);
            result = new IapResult(response);
            if (response == IapResult.IAP_OK) {
                Log.d(TAG, "the purchase with token '%s' has been successfully consumed", purchaseData);
            } else {
                Log.e(TAG, "failed to consume the purchase (%s): %s", purchaseData, result.toString());
            }
        } catch (RemoteException e) {
            String errorMsg = String.format(Locale.ENGLISH, "failed to consume the purchase (%s): %s",
                    purchaseData, e.getLocalizedMessage());
            result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, errorMsg);
            Log.e(TAG, result.toString());
            e.printStackTrace();
        }
        return result;
     }

    //////////////
    // Purchase //
    //////////////

    /**
     *
     * @param productId product SKU
     * @param callback callback for this operation
     */
    public void purchaseProduct(@NonNull final String itemType, @NonNull final String productId,
                                @Nullable String params, @Nullable IapActionCallback callback) {
        // Without a callback the outcome could not be delivered, so nothing is started and nothing
        // is reported.
        if (callback == null) {
            Log.w(TAG, "quit from purchaseProduct because operation callback is not present");
            return;
        }
        if (!checkNotDisposed()) {
            callback.onResult(new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION));
            return;
        }
        if (!checkReady()) {
            callback.onResult(new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION));
            return;
        }
        if (!checkSupported()) {
            callback.onResult(new IapResult(IapResult.IAP_BILLING_UNAVAILABLE));
            return;
        }
        // The subscription check applies only to type subs, compared case-insensitively.
        if (itemType.equalsIgnoreCase(ITEM_TYPE_SUBS) && !checkSubscriptionsSupported()) {
            callback.onResult(new IapResult(IapResult.IAP_NOT_SUPPORTED_EXCEPTION, "Subscriptions is NOT available"));
            return;
        }
        // allow only one operation at the same time on the Android device
        if (!acquireActiveService()) {
            // The lock is taken only after every precondition passes, so early rejections never
            // hold it; -1100 means another purchase is still running.
            callback.onResult(new IapResult(IapResult.IAP_BUSY, "Billing service is busy"));
            return;
        }

        final Context context = Foundation.getApplicationContext();

        Bundle buyIntentBundle;
        try {
            // params goes to getBuyIntent as its developer payload argument.
            buyIntentBundle = billingService.getBuyIntent(API_VERSION, context.getPackageName(),
                    productId, itemType, params);
        } catch (RemoteException e) {
            // Every failure after the lock is acquired releases it before calling back; otherwise
            // all later purchases would report busy.
            releaseActiveService();
            IapResult result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION,
                    "RemoteException while getting buy intent: " + e.getLocalizedMessage());
            Log.e(TAG, result.toString());
            e.printStackTrace();
            callback.onResult(result);
            return;
        }

        // A null reply is caught here as -1000, before parseResponseCode would map it to -1004.
        if (buyIntentBundle == null) {
            releaseActiveService();
            IapResult result = new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "Failed to make intent bundle");
            Log.e(TAG, result.toString());
            callback.onResult(result);
            return;
        }

        int response = parseResponseCode(buyIntentBundle);
        if (response != IapResult.IAP_OK) {
            releaseActiveService();
            IapResult result = new IapResult(response);
            Log.e(TAG, result.toString());
            callback.onResult(result);
            return;
        }

        PendingIntent pendingIntent = buyIntentBundle.getParcelable(KEY_BUY_INTENT);
        if (pendingIntent == null) {
            releaseActiveService();
            IapResult result = new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "failed to create Intent for purchasing");
            Log.e(TAG, result.toString());
            callback.onResult(result);
            return;
        }

        // set callback for this operation
        requestCode = Foundation.getNextRequestCode();
        // The request code and callback are stored before the activity starts, so
        // handleActivityResult can match the result and report to this callback; the lock stays
        // held until then.
        pendingCallback = callback;

        // start native activity for UI
        Intent intent = new Intent(context, IapActivity.class);
        // IapActivity receives the request code and pending intent as extras under these two keys.
        intent.putExtra(IapActivity.KEY_REQUEST_CODE, requestCode);
        intent.putExtra(IapActivity.KEY_PENDING_INTENT, pendingIntent);
        Foundation.startActivity(intent);
    }

    /**
     * Call this method to complete async operation started via {@link IapService#purchaseProduct}
     * @param requestCode request code for the finished operation
     * @param resultCode  result code for the finished operation
     * @param intent      result Intent long with the result of operation
     * @return true if the operation was identified and handled here, false otherwise
     */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // Results carrying another request code are not for this service, and false lets the
        // caller route them elsewhere.
        if (requestCode != this.requestCode) {
            return false;
        }

        if (intent == null) {
            releaseActiveService();
            IapResult result = new IapResult(-1004,
                    "IapActivity did not return data");
            Log.e(TAG, result.toString());
            // A null intent gives -1004 and also releases the lock.
            pendingCallback.onResult(result);
            return true;
        }

        int responseCode = parseResponseCode(intent);
        String purchaseData = intent.getStringExtra(KEY_INAPP_PURCHASE_DATA);
        String dataSignature = intent.getStringExtra(KEY_INAPP_DATA_SIGNATURE);

        // Success needs both RESULT_OK and a billing response of 0.
        if ((resultCode == Activity.RESULT_OK) && (responseCode == 0)) {
            IapResult result;
            Log.d(TAG, "IapActivity returns successful purchase. " +
                    "Purchase data: %s Signature: %s", purchaseData, dataSignature);
            if ((purchaseData == null) || (dataSignature == null)) {
                releaseActiveService();
                result = new IapResult(-1004,
                        "failed to purchase, because purchaseData and/or dataSignature is null");
                Log.e(TAG, result.toString());
                pendingCallback.onResult(result);
                return true;
            }

            PurchaseData parsedData = new PurchaseData(purchaseData, dataSignature);
            // Verification uses the raw purchase JSON and signature strings; a mismatch gives
            // -1101.
            if (!IapSecurity.verifyPurchase(parsedData.getProductId(), purchaseData, dataSignature)) {
                releaseActiveService();
                result = new IapResult(-1101,
                        "failed to purchase. signature verification FAILED!");
                Log.e(TAG, result.toString());
                pendingCallback.onResult(result);
                return true;
            }
            releaseActiveService();
            result = new IapResult(0, "Purchase successfully completed");
            // All extras of the returned intent, including the purchase data and signature, are
            // copied into the result.
            result.getExtras().putAll(intent.getExtras());
            pendingCallback.onResult(result);

        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a nonzero billing response passes that response code through.
            releaseActiveService();
            // result code was OK, but in-app billing response was not OK.
            IapResult result = new IapResult(responseCode);
            Log.d(TAG, "Result code was OK but in-app billing response was not OK: " + result.toString());
            pendingCallback.onResult(result);

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel maps to code 1 whatever response code the intent carries.
            releaseActiveService();
            // User pressed back or canceled a dialog
            IapResult result = new IapResult(1, "Cancelled by user");
            Log.d(TAG, result.toString());
            pendingCallback.onResult(result);

        } else {
            // Any other activity result code maps to -1000.
            releaseActiveService();
            IapResult result = new IapResult(-1000, "Unknown response.");
            Log.e(TAG, result.toString());
            pendingCallback.onResult(result);
        }
        // Every branch after a request-code match returns true and releases the lock exactly once
        // before calling back.
        return true;
    }

}
