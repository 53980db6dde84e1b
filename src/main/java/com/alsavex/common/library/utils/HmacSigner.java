package com.alsavex.common.library.utils;

import android.util.Base64;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

    /**
     * Returns the HMAC-SHA1 of data as Base64 without line breaks; the 20-byte result always
     * encodes to 28 characters.
     */
    public static String sign(String data, String key) throws SignatureException {

        try {
            final String HMAC_SHA1 = "HmacSHA1";
            byte[] keyBytes = key.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, HMAC_SHA1);

            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());

            return Base64.encodeToString(rawHmac, Base64.NO_WRAP);

        } catch (Exception e) {
            // Every failure, including null input, surfaces as this one checked type; only the
            // message is kept.
            throw new SignatureException(
                    "Failed to generate HMAC : " + e.getMessage());
        }
    }

}
