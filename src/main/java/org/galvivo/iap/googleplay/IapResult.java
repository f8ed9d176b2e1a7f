/*
 * Carries an operation's outcome as an integer code, a message and a Bundle of extras that
 * services fill with response data. Codes from -1000 down mark local failures such as exceptions,
 * a busy service or failed verification. A missing or blank message falls back to the default text
 * for the code.
 */
package org.galvivo.iap.googleplay;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

public class IapResult {
    public static final int IAP_OK = 0;
    public static final int IAP_USER_CANCELED = 1;
    public static final int IAP_BILLING_UNAVAILABLE = 3;
    public static final int IAP_ITEM_UNAVAILABLE = 4;
    public static final int IAP_DEVELOPER_ERROR = 5;
    public static final int IAP_ERROR = 6;
    public static final int IAP_ITEM_ALREADY_OWNED = 7;
    public static final int IAP_ITEM_NOT_OWNED = 8;
    public static final int IAP_UNKNOWN_EXCEPTION = -1000;
    public static final int IAP_REMOTE_EXCEPTION = -1001;
    public static final int IAP_INVALID_OPERATION_EXCEPTION = -1002;
    public static final int IAP_OBJECT_DISPOSED_EXCEPTION = -1003;
    public static final int IAP_BAD_RESPONSE_EXCEPTION = -1004;
    public static final int IAP_NOT_SUPPORTED_EXCEPTION = -1005;
    public static final int IAP_BUSY = -1100;
    public static final int IAP_VERIFICATION_FAILED = -1101;

    private int code;
    private String message;
    private Bundle extras = new Bundle();

    public IapResult(int code) {
        this(code, null);
    }

    /**
     * The message is trimmed and, if that leaves it empty or it was null, replaced by
     * getDefaultMessage(code). For example, IapResult(7, "  ") gets "Item already owned", while
     * code 2 with no message keeps null.
     */
    public IapResult(int code, @Nullable String message) {
        this.code = code;
        if (message != null) {
            this.message = message.trim();
        }

        if (this.message != null && this.message.length() == 0) {
            this.message = null;
        }

        if (this.message == null) {
            this.message = getDefaultMessage(code);
        }
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    /**
     * Only IAP_OK counts as success; every other code, IAP_ITEM_ALREADY_OWNED included, is a
     * failure.
     */
    public boolean isSuccess() {
        return code == IAP_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    @NonNull
    public String toString() {
        return String.format(Locale.ENGLISH, "IapResult: (%d) %s", getCode(), getMessage());
    }

    /**
     * Never null: each result starts with its own empty Bundle, and callers write data into and
     * read data from this same instance.
     */
    @NonNull
    public Bundle getExtras() {
        return extras;
    }

    /**
     * Returns null for codes without a case, such as 2 or any other unlisted value.
     */
    @Nullable
    public static String getDefaultMessage(int code) {
        switch (code) {
            case IAP_OK:
                return "Ok";
            case IAP_ERROR:
                return "Error";
            case IAP_USER_CANCELED:
                return "User canceled";
            case IAP_BILLING_UNAVAILABLE:
                return "Billing is unavailable";
            case IAP_ITEM_UNAVAILABLE:
                return "Item unavailable";
            case IAP_DEVELOPER_ERROR:
                return "Developer error";
            case IAP_ITEM_ALREADY_OWNED:
                return "Item already owned";
            case IAP_ITEM_NOT_OWNED:
                return "Item not owned";
            case IAP_UNKNOWN_EXCEPTION:
                return "Unknown exception occurred";
            case IAP_REMOTE_EXCEPTION:
                return "Remote exception occurred";
            case IAP_INVALID_OPERATION_EXCEPTION:
                return "An operation is invalid for the object's current state";
            case IAP_OBJECT_DISPOSED_EXCEPTION:
                return "An operation is performed on a disposed object";
            case IAP_BAD_RESPONSE_EXCEPTION:
                return "Bad response received";
            case IAP_NOT_SUPPORTED_EXCEPTION:
                return "An operation is not supported";
            case IAP_BUSY:
                return "Service is busy";
            case IAP_VERIFICATION_FAILED:
                return "Verification failed";
            default:
                return null;
        }
    }
}
