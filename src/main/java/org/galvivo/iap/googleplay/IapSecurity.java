/*
 * Checks a purchase's signed data against its signature using the application's Base64 public key
 * from Foundation. verifyPurchase settles the early cases first: no key configured, missing
 * signature data, or a key that cannot be decoded. Otherwise it decodes the key into an RSA
 * PublicKey and verifies a SHA1withRSA signature. The caught exceptions are logged and turn into a
 * false result instead of propagating.
 */
package org.galvivo.iap.googleplay;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.galvivo.foundation.Foundation;

public class IapSecurity {

    /**
     * Returns true without checking when no key is configured. When the signed data or signature
     * is missing, it returns true only for product ids starting with "android.test." and false
     * otherwise. A key that cannot be decoded gives false; in every other case the signature check
     * decides.
     */
    public static boolean verifyPurchase(@Nullable String productId, @Nullable String signedData, @Nullable String signature) {
        String publicKey = Foundation.getApplicationPublicKey();
        if (TextUtils.isEmpty(publicKey)) {
            Log.w("HiveIapSecurity", "Purchase verification skipped because application public key is not present");
            return true;
        }

        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            if (!TextUtils.isEmpty(productId) && productId.startsWith("android.test.")) {
                Log.w("HiveIapSecurity", "Purchase verification skipped for android.test.* skus");
                return true;
            }
            Log.e("HiveIapSecurity", "Purchase verification failed: missing signature data.");
            return false;
        }

        PublicKey key = decodePublicKey(publicKey);
        if (key == null) {
            Log.e("HiveIapSecurity", "Purchase verification failed: public key is missing.");
            return false;
        }

        return verifySignature(key, signedData, signature);
    }

    /**
     * Expects Base64 X.509 encoded bytes of an RSA public key; bad Base64, a wrong key format or a
     * missing RSA algorithm all give null.
     */
    @Nullable
    private static PublicKey decodePublicKey(@NonNull String base64PublicKey) {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            Log.e("HiveIapSecurity", e.getLocalizedMessage());
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            Log.e("HiveIapSecurity", "Invalid key specification.");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e("HiveIapSecurity", "Base64 decoding failed.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The data is verified as the string's bytes in the platform default charset, and the
     * signature is Base64-decoded first; success becomes true only after verify passes, and every
     * caught exception leaves it false.
     */
    private static boolean verifySignature(@NonNull PublicKey publicKey, @NonNull String signedData, @NonNull String signature) {
        boolean success = false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e("HiveIapSecurity", "Signature verification failed.");
            } else {
                Log.d("HiveIapSecurity", "Signature successfully verified.");
                success = true;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("HiveIapSecurity", "NoSuchAlgorithmException.");
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            Log.e("HiveIapSecurity", "Invalid key specification.");
            e.printStackTrace();
        } catch (SignatureException e) {
            Log.e("HiveIapSecurity", "Signature exception.");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e("HiveIapSecurity", "Base64 decoding failed.");
            e.printStackTrace();
        }
        return success;
    }


}
