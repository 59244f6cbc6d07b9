package com.brivovia.payment.lib.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs request text with the SDK's RSA private key (SHA1withRSA).
 */
public class Signer {

    private static final String ALGORITHM = "SHA1withRSA";

    /**
     * Signs the UTF-8 bytes of content.
     *
     * @param content       the text to sign (the sign string of the request parameters)
     * @param base64Pkcs8Key the private key, Base64 of its PKCS#8 encoding
     * @return the signature in Base64 without line breaks
     * @throws GeneralSecurityException when the key is missing or unreadable or signing fails
     */
    public static String sign(String content, String base64Pkcs8Key)
            throws GeneralSecurityException, UnsupportedEncodingException {
        // Unlike RsaVerifier, bad input throws here, so no signature is ever returned for it.
        if (content == null) {
            throw new IllegalArgumentException("Nothing to sign");
        }
        PrivateKey key = readPrivateKey(base64Pkcs8Key);
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(key);
        signature.update(content.getBytes("UTF-8"));
        // NO_WRAP keeps the signature on one line, so it can go into a request parameter as it is.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static PrivateKey readPrivateKey(String base64Key) throws GeneralSecurityException {
        // A blank key is reported as InvalidKeyException, the same kind as an unreadable one.
        if (base64Key == null || base64Key.trim().length() == 0) {
            throw new InvalidKeyException("No private key set");
        }
        byte[] encoded;
        try {
            encoded = Base64.decode(base64Key, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("Private key is not Base64: " + e.getMessage());
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }
}
