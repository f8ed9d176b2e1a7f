/*
 * Parses one product-details JSON string into fields and keeps the parsed object, extended with a
 * currency symbol, as its full JSON form. toShortJson builds a smaller object from the fields,
 * including the price converted from micros.
 */
package org.galvivo.iap.googleplay;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductData {
    public static final String TAG = "HiveProductData";
    public static final String JSON_KEY_PRODUCT_ID = "productId";
    public static final String JSON_KEY_PRODUCT_PRICE = "price";
    public static final String JSON_KEY_PRODUCT_TYPE = "type";
    public static final String JSON_KEY_CURRENCY_CODE = "price_currency_code";
    public static final String JSON_KEY_CURRENCY_SYMBOL = "price_currency_symbol";
    public static final String JSON_KEY_PRICE_VALUE = "price_amount_micros";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_DESCRIPTION = "description";

    private String productId = null;
    private String productType = null;
    private String price = null;
    private String title = null;
    private String description = null;
    private String currencyCode = null;
    private String currencySymbol = null;
    /**
     * Price in major units, for example price_amount_micros 1990000 becomes 1.99.
     */
    private Double priceValue = 0.0;
    private JSONObject rawJson;

    /**
     * The keys productId, price, price_currency_code and price_amount_micros are read with get
     * methods, which throw when a key is absent; title and description fall back through
     * optString. A JSONException is only logged, which leaves the fields set so far and rawJson
     * null.
     */
    public ProductData(@NonNull String productDetails) {
        try {
            JSONObject productData = new JSONObject(productDetails);
            productId = productData.getString(JSON_KEY_PRODUCT_ID);
            price = productData.getString(JSON_KEY_PRODUCT_PRICE);
            title = productData.optString(JSON_KEY_TITLE);
            description = productData.optString(JSON_KEY_DESCRIPTION);
            currencyCode = productData.getString(JSON_KEY_CURRENCY_CODE);
            priceValue = productData.getDouble(JSON_KEY_PRICE_VALUE) / 1000000.0;
            if (currencyCode != null) {
                // Currency.getInstance takes an ISO 4217 code; getSymbol returns the symbol for
                // the default locale, and it is written back into the stored JSON.
                currencySymbol = Currency.getInstance(currencyCode).getSymbol();
                productData.put(JSON_KEY_CURRENCY_SYMBOL, currencySymbol);
            }
            productType = productData.optString(JSON_KEY_PRODUCT_TYPE);
            if (productType == null) {
                productType = IapService.ITEM_TYPE_INAPP;
                productData.put(JSON_KEY_PRODUCT_TYPE, productType);
            }
            // Assigned last, so rawJson is set only when every step above succeeded.
            rawJson = productData;
        } catch (JSONException e) {
            Log.e(TAG, "an error has occurred when parsing the product data: " + productDetails);
            e.printStackTrace();
        }
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // Returns the stored object itself, so a caller's changes alter this instance's JSON.
        return rawJson;
    }

    @NonNull
    public JSONObject toShortJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(JSON_KEY_PRODUCT_ID, productId);
        obj.put(JSON_KEY_PRODUCT_PRICE, price);
        obj.put(JSON_KEY_PRODUCT_TYPE, productType);
        // The key keeps the micros name but holds the divided value, for example 1.99 rather than
        // 1990000.
        obj.put(JSON_KEY_PRICE_VALUE, priceValue);
        if (currencyCode != null) {
             obj.put(JSON_KEY_CURRENCY_CODE, currencyCode);
        }
        if (currencySymbol != null) {
            obj.put(JSON_KEY_CURRENCY_SYMBOL, currencySymbol);
        }
        return obj;
    }

    @NonNull
    public String getSku() {
        return productId;
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NonNull
    public String getCurrencyCode() {
        return currencyCode;
    }

    @NonNull
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public Double getPriceValue() {
        return priceValue;
    }
}
