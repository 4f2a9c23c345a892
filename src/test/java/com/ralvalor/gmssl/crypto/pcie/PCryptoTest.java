package com.ralvalor.gmssl.crypto.pcie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvalor.gmssl.crypto.pcie.d.DPCIESM2Signer;
import com.ralvalor.pcie.sdf.SdfSDK;
import com.ralvalor.pcie.sdf.SdkUtils;

import java.security.Security;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Expected values are OpenSSL 3's.
 */
public class PCryptoTest {
    private static final byte[] DATA = "12345678123456781234567812345678".getBytes();

    @BeforeClass
    public static void registerProvider() {
        Security.addProvider(new BouncyCastleProvider());
    }

    @Test
    public void randomBytesComeFromTheCard() throws Exception {
        PRandom random = new PRandom();
        byte[] generated = random.generateRandom(28);
        byte[] filled = new byte[32];
        random.nextBytes(filled);

        assertEquals(28, generated.length);
        assertFalse(java.util.Arrays.equals(new byte[28], generated));
        assertFalse(java.util.Arrays.equals(new byte[32], filled));
    }

    @Test
    public void sm3DigestOfAbc() {
        PSM3Digest digest = new PSM3Digest();
        byte[] abc = "abc".getBytes();
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(abc, 0, abc.length);
        digest.doFinal(out, 0);
        digest.release();

        assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"), out);
    }

    @Test
    public void sm3Hmac() {
        PSM3Hmac hmac = new PSM3Hmac();
        byte[] mac = hmac.hmacHash(DATA, DATA);
        hmac.release();

        assertArrayEquals(Hex.decode("b10cb834813168aba32bdfe553fba9a5f715987aa714a7e94c9225a08f0659af"), mac);
    }

    @Test
    public void sm4CbcEncryptsThenDecrypts() {
        KeyParameter key = new KeyParameter("1234567812345678".getBytes());
        PSM4Engine engine = new PSM4Engine();
        byte[] cipher = new byte[DATA.length];
        byte[] plain = new byte[DATA.length];

        engine.init(true, key);
        engine.processBlock(DATA, 0, cipher, 0);
        engine.init(false, key);
        engine.processBlock(cipher, 0, plain, 0);
        engine.release();

        assertArrayEquals(Hex.decode("e863652f50ad5ed9fcc038b25deb0710696e4efe13f4268e36e5e327c5054c9b"), cipher);
        assertArrayEquals(DATA, plain);
    }

    @Test
    public void sm4InitRefusesAnythingButA128BitKey() {
        PSM4Engine engine = new PSM4Engine();
        KeyParameter shortKey = new KeyParameter("12345678".getBytes());

        assertThrows(IllegalArgumentException.class, () -> engine.init(true, shortKey));
        assertThrows(IllegalArgumentException.class,
                () -> engine.init(true, new ParametersWithIV(new KeyParameter(new byte[16]), new byte[16])));
        engine.release();
    }

    @Test
    public void signatureVerifiesOnlyForItsOwnData() throws Exception {
        byte[] sign = DPCIESM2Signer.sign(DATA);
        byte[] changed = sign.clone();
        changed[changed.length - 1] ^= 1;

        assertTrue(DPCIESM2Signer.verify(DATA, sign));
        assertFalse(DPCIESM2Signer.verify("12345678123456781234567812345679".getBytes(), sign));
        assertFalse(DPCIESM2Signer.verify(DATA, changed));
    }

    @Test
    public void aWrongKeyAccessPasswordIsRefused() throws Exception {
        ECPublicKey encKey = (ECPublicKey) SdkUtils.getPublicKeyFromP12("cert/admin14_enc_63fbd873.p12",
                "<P12_PASSWORD>".toCharArray());
        PSM2Engine engine = new PSM2Engine();
        engine.init(true, new PECKeyParameters(encKey));
        byte[] cipher = engine.encrypt(DATA);
        engine.init(false, new PECKeyParameters(encKey, 1, "wrong".getBytes()));

        assertEquals(0, engine.decrypt(cipher).length);
        SdfSDK.SDKException e = assertThrows(SdfSDK.SDKException.class,
                () -> new SdfSDK().getPrivateKeyAccessRight(1, "wrong".getBytes()));
        assertTrue(e.getMessage().endsWith("HEX = 1000007"));
        engine.release();
    }
}
