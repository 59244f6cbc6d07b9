package com.brivovia.payment.lib.sign;

import com.brivovia.payment.Replies;
import com.brivovia.payment.lib.crypto.RsaVerifier;
import com.brivovia.payment.lib.crypto.Signer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SigningTest {

    @Test
    public void signStringSortsKeysAndLeavesOutSignEmptyAndExcludedValues() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("version", "1.0");
        params.put("sign", "old");
        params.put("app_id", "game1");
        params.put("empty", "");
        params.put("req_data", "{\"a\":1}");
        params.put("service", "com.9game.order.query");

        // With sorting, keys come out in alphabetical order. Without it, insertion order is kept,
        // and req_data is left out as excluded.
        assertEquals("app_id=game1&req_data={\"a\":1}&service=com.9game.order.query&version=1.0",
                SignUtil.buildSignString(params, null, true));
        assertEquals("version=1.0&app_id=game1&service=com.9game.order.query",
                SignUtil.buildSignString(params, new String[]{"req_data"}, false));
        // SignStringBuilder.build must equal the sorted form with nothing excluded, or signed
        // replies stop verifying.
        assertEquals(SignUtil.buildSignString(params, null, true), SignStringBuilder.build(params));
    }

    @Test
    public void signatureVerifiesOnlyTheSignedTextWithTheMatchingKey() throws Exception {
        String privateKey = Replies.base64(Replies.APP.getPrivate().getEncoded());
        String publicKey = Replies.base64(Replies.APP.getPublic().getEncoded());
        String sign = Signer.sign("app_id=game1&service=x", privateKey);

        // A plain SHA1withRSA check over the UTF-8 bytes must accept Signer's Base64 output.
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(Replies.APP.getPublic());
        check.update("app_id=game1&service=x".getBytes("UTF-8"));
        assertTrue(check.verify(android.util.Base64.decode(sign, android.util.Base64.DEFAULT)));

        // verify returns false rather than throwing for changed text, the wrong key or a value
        // that is not a signature.
        assertTrue(RsaVerifier.verify("app_id=game1&service=x", sign, publicKey));
        assertFalse(RsaVerifier.verify("app_id=game2&service=x", sign, publicKey));
        assertFalse(RsaVerifier.verify("app_id=game1&service=x", sign,
                Replies.base64(Replies.SERVER.getPublic().getEncoded())));
        assertFalse(RsaVerifier.verify("app_id=game1&service=x", "not a signature", publicKey));
    }
}
