/*
 * Static bridge between a Unity-side listener and a single IapService. start creates the service
 * and registers a lifecycle hook that disposes it when the host activity is destroyed; the request
 * methods may only be called after that. Each request takes a fresh id from a shared counter and
 * runs the blocking service call on a new thread or through the service's purchase callback. It
 * packs the outcome into a JSON string with requestId, resultCode, resultMessage and optional
 * data, and posts the matching listener method through UnityThreadHandler. Consumable purchases
 * also consume the bought or already-owned item before reporting.
 */
package org.galvivo.iap.googleplay;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;

import org.galvivo.foundation.ActivityLifecycleListener;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.UnityThreadHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 인 앱 빌링 청구를 도와주는 헬퍼 클래스.
 */
public final class IapHelper {

    /**
     * The request id, result code and message keys appear in every response JSON; the data key is
     * added only for some outcomes.
     */
    public static final String TAG = "HiveIapHelper";
    public static final String JSON_KEY_REQUEST_ID = "requestId";
    public static final String JSON_KEY_RESULT_CODE = "resultCode";
    public static final String JSON_KEY_RESULT_MESSAGE = "resultMessage";
    public static final String JSON_KEY_DATA = "data";

    private IapHelper() {
    }

    /**
     * Null until start and again after dispose; the request methods dereference it without a
     * check, except the empty products-details request.
     */
    private static IapService service;
    /**
     * Only ever pre-incremented, so ids run 1, 2, 3 and so on, shared across all request kinds.
     */
    private static int requestCounter = 0;
    /**
     * Read when a result is delivered, not when the request is made.
     */
    private static IapHelperListener listener = null;

    @Nullable
    public static IapHelperListener getListener() {
        return listener;
    }

    public static void setListener(@Nullable IapHelperListener newListener) {
        listener = newListener;
    }

    /**
     * Only onDestroy acts: it disposes the service but leaves the field set and this hook
     * registered, unlike dispose().
     */
    private static ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
        @Override
        public void onCreate() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
            if (service != null) {
                service.dispose();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    };

    /**
     * 인 앱 빌링 서비스를 초기화합니다.
     * 앱 구동시 한 번만 호출하면 됩니다.
     */
    public static void start() {
        // Repeated calls do nothing while a service exists; the listener's onStarted gets the
        // start result code directly from the service callback.
        if (service == null) {
            Foundation.addActivityLifecycleListener(lifecycleListener);
            service = new IapService();
            service.start(new IapActionCallback() {
                @Override
                public void onResult(final IapResult result) {
                    if (listener != null) {
                        listener.onStarted(result.getCode());
                    }
                }
            });
        }
    }

    /**
     * 인 앱 빌링 서비스를 종료합니다.
     * 앱 종료시 한번 만 호출되야 합니다.
     */
    public static void dispose() {
        // Unregisters the lifecycle hook and clears the field, so a later start builds a new
        // service.
        if (service != null) {
            Foundation.removeActivityLifecycleListener(lifecycleListener);
            service.dispose();
            service = null;
        }
    }

    private static int nextRequestId() {
        return ++requestCounter;
    }

    /**
     * Example: request 3 with IapResult(IAP_OK) gives requestId 3, resultCode 0 and resultMessage
     * "Ok"; callers add the data key afterwards.
     */
    @NonNull
    private static JSONObject createResponseJson(int requestId, @NonNull IapResult result) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(JSON_KEY_REQUEST_ID, requestId);
        json.put(JSON_KEY_RESULT_CODE, result.getCode());
        json.put(JSON_KEY_RESULT_MESSAGE, result.getMessage());
        return json;
    }

    /**
     * 비동기 방식으로 지정된 상품 리스트의 상세 정보를 요청합니다.
     * 상세정보 수신시 {@link org.galvivo.iap.googleplay.IapHelperListener#onProductsDetailsReceived(int, String)}이 호출됩니다.
     *
     * @param productIds 요청할 product id(sku)의 배열
     * @return 요청 식별자
     */
    public static int requestProductsDetails(@Nullable final String[] productIds) {
        // The id is taken before any work so the caller can match the later callback, even on the
        // empty path, which builds the response on the calling thread and still posts the listener
        // call.
        final int requestId = nextRequestId();

        // Null or empty input skips the service and reports IAP_OK with the message "Empty
        // request"; that result has no details list, so data becomes an empty array.
        if (productIds == null || productIds.length == 0) {
            final IapResult result = new IapResult(IapResult.IAP_OK, "Empty request");
            Log.d(TAG, result.toString());
            deliverProductsDetails(requestId, result);
        } else {
            // The ids are copied into a list before the thread starts, so later changes to the
            // caller's array do not reach the request.
            final ArrayList<String> skuList = new ArrayList<>();
            Collections.addAll(skuList, productIds);
            // The service call blocks, so each non-empty request runs on its own new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    IapResult result = service.requestProductsDetails(skuList);
                    deliverProductsDetails(requestId, result);
                }
            }).start();
        }

        return requestId;
    }

    /**
     * On success data is an array holding ProductData.toShortJson() of each string under
     * KEY_DETAILS_LIST, empty when that list is absent; on failure there is no data key. If
     * createResponseJson throws, null is sent; if a later step throws, the partly built response
     * is sent.
     */
    private static void deliverProductsDetails(final int requestId, @NonNull IapResult result) {
        JSONObject response = null;
        try {
            response = createResponseJson(requestId, result);
            if (result.isSuccess()) {
                Bundle extras = result.getExtras();
                ArrayList<String> details = extras.getStringArrayList(IapService.KEY_DETAILS_LIST);
                JSONArray detailsJson = new JSONArray();
                response.put(JSON_KEY_DATA, detailsJson);

                if (details != null) {
                    for (String detailsData : details) {
                        ProductData productData = new ProductData(detailsData);
                        detailsJson.put(productData.toShortJson());
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to send products details to Unity: " + result.toString());
            e.printStackTrace();
        }

        // The listener call is posted to the Unity thread; with no listener set, the result is
        // dropped.
        if (listener != null) {
            final String jsonStr = response != null ? response.toString() : null;
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProductsDetailsReceived(requestId, jsonStr);
                }
            });
        }
    }

    /**
     * 비동기 방식으로 소유한 상품 리스트를 요청합니다.
     * 상품 정보 수신시 {@link org.galvivo.iap.googleplay.IapHelperListener#onPurchasedItemsReceived(int, String)}이 호출됩니다.
     *
     * @return 요청 식별자
     */
    public static int requestPurchasedItems() {
        // Unlike the details request there is no synchronous path: each call starts a worker
        // thread.
        final int requestId = nextRequestId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IapResult result = service.requestPurchasedItems();
                deliverPurchasedItems(requestId, result);
            }
        }).start();

        return requestId;
    }

    /**
     * data holds the product ids from KEY_INAPP_PURCHASE_ITEM_LIST in the order the service
     * returned them; the receipts are not included.
     */
    private static void deliverPurchasedItems(final int requestId, @NonNull IapResult result) {
        JSONObject response = null;
        try {
            response = createResponseJson(requestId, result);
            if (result.isSuccess()) {
                Bundle extras = result.getExtras();
                ArrayList<String> productIds = extras.getStringArrayList(IapService.KEY_INAPP_PURCHASE_ITEM_LIST);
                JSONArray productIdsJson = new JSONArray();
                response.put(JSON_KEY_DATA, productIdsJson);

                if (productIds != null) {
                    for (String productId : productIds) {
                        productIdsJson.put(productId);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to send purchased items to Unity: " + result.toString());
            e.printStackTrace();
        }

        if (listener != null) {
            final String jsonStr = response != null ? response.toString() : null;
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasedItemsReceived(requestId, jsonStr);
                }
            });
        }
    }

    /**
     * Consumes by purchase token on a worker thread and posts the result to callback on the Unity
     * thread; with a null callback the outcome is not reported anywhere.
     */
    private static void consumePurchaseAsync(@NonNull final String token, @Nullable final IapActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IapResult result = service.consumePurchase(token);
                if (callback != null) {
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Finds the token of an owned item by fetching the purchased list and matching productId
     * case-insensitively against KEY_INAPP_PURCHASE_ITEM_LIST. The receipt at the same index in
     * KEY_INAPP_PURCHASE_DATA_LIST supplies the token, so the two lists must be parallel.
     */
    private static void consumePurchaseBySku(@NonNull final String productId, @Nullable final IapActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IapResult result = service.requestPurchasedItems();
                // The query's result code is not checked; a failed query whose extras lack either
                // list falls through to IAP_ITEM_NOT_OWNED.
                Bundle extras = result.getExtras();
                ArrayList<String> productIds = extras.getStringArrayList(IapService.KEY_INAPP_PURCHASE_ITEM_LIST);
                ArrayList<String> receipts = extras.getStringArrayList(IapService.KEY_INAPP_PURCHASE_DATA_LIST);

                String purchaseToken = null;
                if (productIds != null && receipts != null) {
                    for (int i = 0; i < productIds.size(); i++) {
                        String id = productIds.get(i);
                        // Only the first match is used; for example, ids [a, B] with productId "b"
                        // take the receipt at index 1.
                        if (productId.equalsIgnoreCase(id)) {
                            PurchaseData receipt = new PurchaseData(receipts.get(i));
                            purchaseToken = receipt.getPurchaseToken();
                            break;
                        }
                    }
                }

                // The consume result, not the query result, is what the callback receives.
                if (purchaseToken != null) {
                    final IapResult consumeResult = service.consumePurchase(purchaseToken);
                    if (callback != null) {
                        UnityThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(consumeResult);
                            }
                        });
                    }
                } else {
                    // No owned item matched, so the callback gets IAP_ITEM_NOT_OWNED with its
                    // default message.
                    if (callback != null) {
                        UnityThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new IapResult(IapResult.IAP_ITEM_NOT_OWNED));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * 비동기 방식으로 non-consumable 구매 처리를 시작합니다.
     * 구매 완료 후 {@link org.galvivo.iap.googleplay.IapHelperListener#onPurchaseItemResult(int, String)}이 호출됩니다.
     *
     * @param productId        구매할 상품의 product id(sku)
     * @param developerPayload 사용할 경우 구매 처리 데이터에 같이 전달됩니다.
     * @return 요청 식별자
     */
    public static int purchaseNonConsumable(final @NonNull String productId, final @Nullable String developerPayload) {
        // No worker thread here: purchaseProduct drives the flow and calls back, and on success
        // PurchaseData reads the receipt from the result's extras into data. Both purchase methods
        // pass ITEM_TYPE_INAPP and differ in what happens after the purchase.
        final int requestId = nextRequestId();
        service.purchaseProduct(IapService.ITEM_TYPE_INAPP, productId, developerPayload, new IapActionCallback() {
            @Override
            public void onResult(IapResult result) {
                JSONObject response = null;
                try {
                    response = createResponseJson(requestId, result);
                    if (result.isSuccess()) {
                        PurchaseData receipt = new PurchaseData(result.getExtras());
                        JSONObject receiptJson = receipt.toJson();
                        response.put(JSON_KEY_DATA, receiptJson);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to send purchased non-consumable item to Unity: " + result.toString());
                    e.printStackTrace();
                }

                if (listener != null) {
                    final String jsonStr = response != null ? response.toString() : null;
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseItemResult(requestId, jsonStr);
                        }
                    });
                }
            }
        });

        return requestId;
    }

    /**
     * 비동기 방식으로 consumable 구매 처리를 시작합니다.
     * 구매 완료 후 {@link org.galvivo.iap.googleplay.IapHelperListener#onPurchaseItemResult(int, String)}이 호출됩니다.
     *
     * @param productId        구매할 상품의 product id(sku)
     * @param developerPayload 사용할 경우 구매 처리 데이터에 같이 전달됩니다.
     * @return 요청 식별자
     */
    public static int purchaseConsumable(final @NonNull String productId, final @Nullable String developerPayload) {
        // Consumes after buying, so the same product can be bought again; the listener gets the
        // purchase outcome, not the consume outcome.
        final int requestId = nextRequestId();
        service.purchaseProduct(IapService.ITEM_TYPE_INAPP, productId, developerPayload, new IapActionCallback() {
            @Override
            public void onResult(final IapResult result) {
                int resultCode = result.getCode();
                // On IAP_OK the new purchase is consumed first; consumeResult is ignored, so the
                // purchase result and its receipt are reported even when consumption failed.
                if (resultCode == IapResult.IAP_OK) {
                    final PurchaseData receipt = new PurchaseData(result.getExtras());
                    consumePurchaseAsync(receipt.getPurchaseToken(), new IapActionCallback() {
                        @Override
                        public void onResult(IapResult consumeResult) {
                            deliverPurchaseItemResult(requestId, result, receipt);
                        }
                    });
                } else if (resultCode == IapResult.IAP_ITEM_ALREADY_OWNED) {
                    consumePurchaseBySku(productId, new IapActionCallback() {
                        @Override
                        public void onResult(IapResult consumeResult) {
                            deliverPurchaseItemResult(requestId, result, null);
                        }
                    });
                } else {
                    // Any other code is reported at once with no data.
                    deliverPurchaseItemResult(requestId, result, null);
                }
            }
        });

        return requestId;
    }

    /**
     * data is present only when a receipt is passed, so already-owned and failed outcomes carry
     * just the code and message.
     */
    private static void deliverPurchaseItemResult(final int requestId, @NonNull IapResult result, @Nullable PurchaseData receipt) {
        JSONObject response = null;
        try {
            response = createResponseJson(requestId, result);
            if (receipt != null) {
                response.put(JSON_KEY_DATA, receipt.toJson());
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to send purchased consumable item to Unity: " + result.toString());
            e.printStackTrace();
        }

        if (listener != null) {
            final String jsonStr = response != null ? response.toString() : null;
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseItemResult(requestId, jsonStr);
                }
            });
        }
    }
}
