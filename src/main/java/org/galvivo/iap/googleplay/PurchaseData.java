/*
 * Wraps one in-app purchase record: the raw purchase JSON string and an optional signature, taken
 * from a billing response Bundle or passed in directly. The JSON is parsed on first access and
 * cached with the signature merged in. The product id, token and state accessors read that cached
 * object and swallow parse errors, falling back to null or 0. toJson instead stores the raw string
 * and the signature as two separate fields.
 */
package org.galvivo.iap.googleplay;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * google play billing based purchase datas
 */
public class PurchaseData {

    // params/values of INAPP_PURCHASE_DATA
    public static final String KEY_AUTO_RENEWING = "autoRenewing";
    public static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_PRODUCT_ID = "productId";
    public static final String KEY_PURCHASE_DATA = "purchaseData";
    public static final String KEY_PURCHASE_STATE = "purchaseState";
    public static final String KEY_PURCHASE_TIME = "purchaseTime";
    public static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    public static final String KEY_SIGNATURE = "signature";

    /**
     * Values the purchaseState field of the purchase JSON can take, as compared against
     * getPurchaseState().
     */
    public static final int STATE_PURCHASED = 0;
    public static final int STATE_CANCELLED = 1;
    public static final int STATE_REFUNDED = 2;

    private final String purchaseData;
    private final String signature;
    private JSONObject purchaseJson;

    public PurchaseData(@NonNull Bundle bundle) {
        // A missing Bundle entry leaves the field null.
        this.purchaseData = bundle.getString("INAPP_PURCHASE_DATA");
        this.signature = bundle.getString("INAPP_DATA_SIGNATURE");
    }

    public PurchaseData(@NonNull String purchaseData) {
        this(purchaseData, null);
    }

    public PurchaseData(@NonNull String purchaseData, @Nullable String signature) {
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    @NonNull
    public String getPurchaseData() {
        return this.purchaseData;
    }

    @Nullable
    public String getSignature() {
        return this.signature;
    }

    @NonNull
    public JSONObject getPurchaseDataJson() throws JSONException {
        // If parsing throws, purchaseJson stays null, so the next call parses again instead of
        // returning a broken cache.
        if (this.purchaseJson == null) {
            this.purchaseJson = new JSONObject(this.purchaseData);
            if (this.signature != null) {
                // The cached object itself gains the signature, and every later call returns this
                // same mutable instance.
                this.purchaseJson.put(KEY_SIGNATURE, this.signature);
            }
        }

        return this.purchaseJson;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (this.purchaseData != null) {
            json.put(KEY_PURCHASE_DATA, this.purchaseData);
        }
        if (this.signature != null) {
            json.put(KEY_SIGNATURE, this.signature);
        }
        return json;
    }

    /**
     * purchase json helper methods
     */
    private String getJsonString(String jsonKey) {
        String value = null;

        try {
            // getString throws when the key is absent, so a missing field yields null here.
            value = getPurchaseDataJson().getString(jsonKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    private int getJsonInt(String jsonKey) {
        // Stays 0 when the key is absent or the JSON cannot be parsed.
        int value = 0;

        try {
            value = getPurchaseDataJson().getInt(jsonKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    @NonNull
    public String getProductId() {
        return this.getJsonString(KEY_PRODUCT_ID);
    }

    @NonNull
    public String getPurchaseToken() {
        return this.getJsonString(KEY_PURCHASE_TOKEN);
    }

    public int getPurchaseState() {
        return this.getJsonInt(KEY_PURCHASE_STATE);
    }
}
