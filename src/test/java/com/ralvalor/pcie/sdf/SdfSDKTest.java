/*
 * Checks SdfSDK's key pair generation and the import of .p12 key pairs into slot 1, mostly by
 * parsing what the SDK prints. The two import tests swap the pairs around: the enc .p12 goes into
 * the sign key and the sign .p12 into the enc key. Each import test then compares the printed
 * export with the .p12's public key. It then uses the slot through PSM2Signer or PSM2Engine with
 * index 1 and PWD.
 */
package com.ralvalor.pcie.sdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvalor.gmssl.crypto.pcie.PECKeyParameters;
import com.ralvalor.gmssl.crypto.pcie.PSM2Engine;
import com.ralvalor.gmssl.crypto.pcie.PSM2Signer;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Slot 1 of the card is shared by the whole JVM: a test that imports into it puts the original
 * pair back.
 */
public class SdfSDKTest {
    private static final char[] P12_PASSWORD = "<P12_PASSWORD>".toCharArray();
    private static final String SIGN_P12 = "cert/admin14_sign_63fbd873.p12";
    private static final String ENC_P12 = "cert/admin14_enc_63fbd873.p12";
    private static final byte[] PWD = "<KEY_ACCESS_PASSWORD>".getBytes();
    private static final byte[] DATA = "12345678123456781234567812345678".getBytes();

    @BeforeClass
    public static void registerProvider() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Finds the first line naming the value, reads its 128 upper-case hex digits (64 bytes) as a
     * non-negative number and fails the test if no such line was printed.
     */
    private static BigInteger printed(String out, String name) {
        Matcher m = Pattern.compile(name + " >> len : 64 data : ([0-9A-F]{128})").matcher(out);
        assertTrue(name + " not printed", m.find());
        return new BigInteger(m.group(1), 16);
    }

    /** Checks that the public key read back from the card after an import is the .p12's. */
    private static void assertExported(String out, PublicKey key) {
        assertEquals(((ECPublicKey) key).getW().getAffineX(), printed(out, "ecPublicKey_exp x"));
        assertEquals(((ECPublicKey) key).getW().getAffineY(), printed(out, "ecPublicKey_exp y"));
    }

    @Test
    public void generatedKeyPairIsOnTheSm2Curve() throws Exception {
        SdfSDK sdk = new SdfSDK();
        String out = StdoutCapture.of(sdk::generateKeyPairEcc);
        sdk.release();

        // validatePoint throws when the printed x and y are not a point on sm2p256v1, which fails
        // the test, so no assertion is needed.
        GMNamedCurves.getByName("sm2p256v1").getCurve()
                .validatePoint(printed(out, "pucPublicKey x"), printed(out, "pucPublicKey y"));
    }

    @Test
    public void importedSignKeySignsInItsSlot() throws Exception {
        SdfSDK sdk = new SdfSDK();
        try {
            // The enc .p12 is imported as the sign key, so the printed export must show the enc
            // public key.
            String out = StdoutCapture.of(() -> sdk.importSM2SignKey(ENC_P12, P12_PASSWORD, 1));
            PublicKey encKey = SdkUtils.getPublicKeyFromP12(ENC_P12, P12_PASSWORD);
            assertExported(out, encKey);
            BigInteger d = ((ECPrivateKey) SdkUtils.getPrivateKeyFromP12(ENC_P12, P12_PASSWORD)).getS();
            // Fails if the hex of the .p12's private scalar, as given by filterByteArray, appears
            // in what the import printed.
            assertFalse(out.contains(SdkUtils.getHexBinary(SdkUtils.filterByteArray(d.toByteArray()))));

            // The signer and the verifier share the same parameters: the enc public key, slot 1
            // and its access password.
            PECKeyParameters key = new PECKeyParameters((ECPublicKey) encKey, 1, PWD);
            PSM2Signer signer = new PSM2Signer(sdk);
            signer.init(true, key);
            signer.update(DATA, 0, DATA.length);
            byte[] sign = signer.generateSignature();
            PSM2Signer verifier = new PSM2Signer(sdk);
            verifier.init(false, key);
            verifier.update(DATA, 0, DATA.length);
            assertTrue(verifier.verifySignature(sign));
        } finally {
            // Runs even when an assertion fails, so the sign .p12 is back in slot 1 for any later
            // test.
            sdk.importSM2SignKey(SIGN_P12, P12_PASSWORD, 1);
            sdk.release();
        }
    }

    @Test
    public void importedEncKeyDecryptsInItsSlot() throws Exception {
        SdfSDK sdk = new SdfSDK();
        try {
            // The sign .p12 is imported as the enc key, so the printed export must show the sign
            // public key.
            String out = StdoutCapture.of(() -> sdk.importSM2EnvKey(SIGN_P12, P12_PASSWORD, 1));
            PublicKey signKey = SdkUtils.getPublicKeyFromP12(SIGN_P12, P12_PASSWORD);
            assertExported(out, signKey);

            PSM2Engine engine = new PSM2Engine(sdk);
            engine.init(true, new PECKeyParameters((ECPublicKey) signKey));
            byte[] cipher = engine.encrypt(DATA);
            engine.init(false, new PECKeyParameters((ECPublicKey) signKey, 1, PWD));
            // A one-element array carries the plaintext out of the lambda, which cannot assign a
            // local variable.
            byte[][] plain = new byte[1][];
            String printed = StdoutCapture.of(() -> plain[0] = engine.decrypt(cipher));
            assertArrayEquals(DATA, plain[0]);
            assertFalse(printed.contains(SdkUtils.getHexBinary(DATA)));
        } finally {
            sdk.importSM2EnvKey(ENC_P12, P12_PASSWORD, 1);
            sdk.release();
        }
    }
}
