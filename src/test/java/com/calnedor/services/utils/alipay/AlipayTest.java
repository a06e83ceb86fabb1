package com.calnedor.services.utils.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlipayTest {

    @Test
    public void resultStringIsTakenApartEvenWithBracesAndSemicolonsInside() {
        AlipayResult result = new AlipayResult("resultStatus={9000};memo={ok; paid};result={partner=\"2088\"&body=\"{a}\"&success=\"true\"}");
        assertEquals("9000", result.getResultStatus());
        assertEquals("partner=\"2088\"&body=\"{a}\"&success=\"true\"", result.getResult());

        result = new AlipayResult("resultStatus={6001};memo={用户取消};result={}");
        assertEquals("6001", result.getResultStatus());
        assertEquals("", result.getResult());
    }

    @Test
    public void orderSignatureVerifiesWithThePublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String order = "partner=\"2088\"&out_trade_no=\"SN1\"&subject=\"预约\"&total_fee=\"0.01\"";

        String sign = AlipaySigner.sign(order, Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT));

        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(order.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(sign, Base64.DEFAULT)));
        assertNull(AlipaySigner.sign(order, "bm90IGEga2V5"));
    }
}
