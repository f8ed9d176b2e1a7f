/*
 * Receives IapHelper results: the start result code, and each request's id with its response JSON,
 * which is null when building it failed.
 */
package org.galvivo.iap.googleplay;

import android.support.annotation.Nullable;

public interface IapHelperListener {
    void onStarted(int resultCode);

    void onProductsDetailsReceived(int requestId, @Nullable String jsonProductDetails);

    void onPurchasedItemsReceived(int requestId, @Nullable String jsonPurchasedItems);

    void onPurchaseItemResult(int requestId, @Nullable String jsonReceipt);
}
