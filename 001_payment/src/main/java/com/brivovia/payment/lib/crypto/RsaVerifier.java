package com.brivovia.payment.lib.crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the SHA1withRSA signature of a server reply with the server's public key.
 */
public class RsaVerifier {

    private static final String ALGORITHM = "SHA1withRSA";

    /**
     * @param content         the signed text (UTF-8)
     * @param base64Sign      the signature, Base64
     * @param base64PublicKey the public key, Base64 of its X.509 encoding
     * @return true only when the signature is that of content under the key; false on any
     *         failure (missing or unreadable key or signature included)
     */
    public static boolean verify(String content, String base64Sign, String base64PublicKey) {
        // Missing input is a failed check, not an error.
        if (content == null || base64Sign == null || base64PublicKey == null) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(key);
            signature.update(content.getBytes("UTF-8"));
            return signature.verify(Base64.decode(base64Sign, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
