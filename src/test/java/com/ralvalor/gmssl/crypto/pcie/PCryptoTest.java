/*
 * Runs the crypto classes of this package end to end: random bytes, SM3 digests and their copies,
 * HMAC-SM3, SM4, SM2 signing and encryption, a wrong key access password and an SdfSDK that has
 * already been released. Most tests create their own engine or SdfSDK and release it at the end.
 * Results are checked against fixed hex values or against BouncyCastle's SM2Signer. StdoutCapture
 * lets the tests assert that input data does not show up in what the code prints.
 */
package com.ralvalor.gmssl.crypto.pcie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvalor.gmssl.crypto.pcie.d.DPCIESM2Signer;
import com.ralvalor.pcie.sdf.SdfSDK;
import com.ralvalor.pcie.sdf.SdkUtils;
import com.ralvalor.pcie.sdf.StdoutCapture;

import java.security.Security;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Expected values are OpenSSL 3's.
 */
public class PCryptoTest {
    private static final byte[] DATA = "12345678123456781234567812345678".getBytes();
    private static final KeyParameter SM4_KEY = new KeyParameter("1234567812345678".getBytes());

    /**
     * Registered once before any test runs, so that the JCA lookups made by the tests, and by the
     * code they call, can find the BouncyCastle provider.
     */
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

        // Comparing with all-zero arrays of the same length checks that bytes were actually
        // written, since a buffer left untouched would still be all zeros.
        assertEquals(28, generated.length);
        assertFalse(Arrays.areEqual(new byte[28], generated));
        assertFalse(Arrays.areEqual(new byte[32], filled));
    }

    @Test
    public void sm3DigestOfAbc() {
        PSM3Digest digest = new PSM3Digest();
        // Copied before any update. The loop at the end expects this copy to hash "abc" on its
        // own, so a copy of a fresh digest must start out empty.
        PSM3Digest copiedEmpty = new PSM3Digest(digest);
        byte[] abc = "abc".getBytes();
        byte[] abcHash = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(abc, 0, abc.length);
        digest.doFinal(out, 0);
        // Copied after doFinal. The loop below expects this copy to give the plain hash of "abc",
        // so a digest copied after finishing must carry none of the earlier input.
        PSM3Digest copiedFinished = new PSM3Digest(digest);
        digest.release();

        assertArrayEquals(abcHash, out);

        PSM3Digest split = new PSM3Digest();
        // One byte, then bytes 1 and 2 of "xbcx" (that is, "bc"), add up to "abc". This checks
        // that the single-byte update and the offset-and-length update feed the same stream.
        split.update((byte) 'a');
        split.update("xbcx".getBytes(), 1, 2);
        // Copied mid-stream, so both split and copied must finish with the hash of "abc" on their
        // own.
        PSM3Digest copied = new PSM3Digest(split);
        split.doFinal(out, 0);
        split.release();
        assertArrayEquals(abcHash, out);
        copied.doFinal(out, 0);
        copied.release();
        assertArrayEquals(abcHash, out);
        for (PSM3Digest copy : new PSM3Digest[]{copiedEmpty, copiedFinished}) {
            copy.update(abc, 0, abc.length);
            copy.doFinal(out, 0);
            copy.release();
            assertArrayEquals(abcHash, out);
        }
    }

    @Test
    public void aCopiedSm2DigestKeepsTheIdAndKey() throws Exception {
        SdfSDK sdk = new SdfSDK();
        ECPublicKey signKey = (ECPublicKey) SdkUtils.getPublicKeyFromCer("cert/admin14_sign.cer");
        // Takes an ID and a sign public key. The assertion expects a copy made after update to
        // give the same 32 bytes as the original, so the ID and key must carry over into the copy.
        PSM3Digest digest = new PSM3Digest(sdk, "1234567812345678".getBytes(), signKey);
        digest.update(DATA, 0, DATA.length);
        PSM3Digest copy = new PSM3Digest(digest);
        byte[] copied = new byte[32];
        copy.doFinal(copied, 0);
        copy.release();
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        sdk.release();

        assertArrayEquals(out, copied);
    }

    @Test
    public void sm3Hmac() {
        PSM3Hmac hmac = new PSM3Hmac();
        byte[] mac = hmac.hmacHash(DATA, DATA);
        hmac.release();

        assertArrayEquals(Hex.decode("b10cb834813168aba32bdfe553fba9a5f715987aa714a7e94c9225a08f0659af"), mac);
    }

    @Test
    public void sm4CbcEncryptsThenDecrypts() throws Exception {
        PSM4Engine engine = new PSM4Engine();
        byte[] cipher = new byte[DATA.length];
        byte[] plain = new byte[DATA.length];
        byte[] shifted = new byte[16 + DATA.length];

        engine.init(true, SM4_KEY);
        // Captures what processBlock prints, so the last assertion can check that the hex of DATA
        // is not in it.
        String printed = StdoutCapture.of(() -> engine.processBlock(DATA, 0, cipher, 0));
        // DATA sits at offset 16 of a longer buffer, and the output is written from offset 16. The
        // expected result is 16 zero bytes followed by the same ciphertext as the first call, so
        // processBlock must honour both offsets and consecutive calls must not chain state.
        engine.processBlock(Arrays.concatenate(new byte[16], DATA), 16, shifted, 16);
        engine.init(false, SM4_KEY);
        engine.processBlock(cipher, 0, plain, 0);
        engine.release();

        assertArrayEquals(Hex.decode("e863652f50ad5ed9fcc038b25deb0710696e4efe13f4268e36e5e327c5054c9b"), cipher);
        assertArrayEquals(Arrays.concatenate(new byte[16], cipher), shifted);
        assertArrayEquals(DATA, plain);
        assertFalse(printed.contains(SdkUtils.getHexBinary(DATA)));
    }

    @Test
    public void sm4InitRefusesAnythingButA128BitKey() {
        PSM4Engine engine = new PSM4Engine();
        KeyParameter shortKey = new KeyParameter("12345678".getBytes());

        // Both an 8-byte key and a key wrapped in ParametersWithIV are expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> engine.init(true, shortKey));
        assertThrows(IllegalArgumentException.class,
                () -> engine.init(true, new ParametersWithIV(new KeyParameter(new byte[16]), new byte[16])));
        engine.release();
    }

    @Test
    public void signatureVerifiesOnlyForItsOwnData() throws Exception {
        // The signature is also checked with BouncyCastle's SM2Signer, which uses its default user
        // ID with the sign certificate's public key. The two implementations must therefore agree
        // on the ID and on the signature encoding.
        byte[] sign = DPCIESM2Signer.sign(DATA);
        byte[] changed = sign.clone();
        // Flipping the lowest bit of the last byte keeps the length the same but must make
        // verification fail.
        changed[changed.length - 1] ^= 1;

        SM2Signer standard = new SM2Signer();
        standard.init(false, SdkUtils.getECPublicKeyParameters(SdkUtils.getPublicKeyFromCer("cert/admin14_sign.cer")));
        standard.update(DATA, 0, DATA.length);

        assertTrue(standard.verifySignature(sign));
        assertTrue(DPCIESM2Signer.verify(DATA, sign));
        // Differs from DATA only in its last character.
        assertFalse(DPCIESM2Signer.verify("12345678123456781234567812345679".getBytes(), sign));
        assertFalse(DPCIESM2Signer.verify(DATA, changed));
    }

    @Test
    public void sm2ProcessBlockTakesOnlyItsRange() throws Exception {
        ECPublicKey encKey = (ECPublicKey) SdkUtils.getPublicKeyFromP12("cert/admin14_enc_63fbd873.p12",
                "<P12_PASSWORD>".toCharArray());
        // Three zero bytes before DATA and two after it, so encryption must read exactly offset 3
        // and 32 bytes.
        byte[] padded = Arrays.concatenate(new byte[3], DATA, new byte[2]);
        PSM2Engine engine = new PSM2Engine();
        engine.init(true, new PECKeyParameters(encKey));
        byte[] cipher = engine.processBlock(padded, 3, DATA.length);
        byte[] cipherASN1 = engine.processBlockASN1(padded, 3, DATA.length);
        // Decryption takes key index 1 and its access password in addition to the public key,
        // while encryption above used the public key alone.
        engine.init(false, new PECKeyParameters(encKey, 1, "<KEY_ACCESS_PASSWORD>".getBytes()));

        // A one-byte prefix read from offset 1 checks that decryption honours the offset. The
        // ASN.1 case adds a trailing byte instead and passes only the ciphertext's own length.
        assertArrayEquals(DATA, engine.processBlock(Arrays.concatenate(new byte[1], cipher), 1, cipher.length));
        assertArrayEquals(DATA, engine.processBlockASN1(Arrays.concatenate(cipherASN1, new byte[1]), 0,
                cipherASN1.length));
        engine.release();
    }

    @Test
    public void aWrongKeyAccessPasswordIsRefused() throws Exception {
        ECPublicKey encKey = (ECPublicKey) SdkUtils.getPublicKeyFromP12("cert/admin14_enc_63fbd873.p12",
                "<P12_PASSWORD>".toCharArray());
        PSM2Engine engine = new PSM2Engine();
        engine.init(true, new PECKeyParameters(encKey));
        byte[] cipher = engine.encrypt(DATA);
        // A wrong password is accepted by both init calls. The failure is expected later:
        // IllegalStateException from decrypt and CryptoException from generateSignature.
        engine.init(false, new PECKeyParameters(encKey, 1, "wrong".getBytes()));
        PSM2Signer signer = new PSM2Signer();
        signer.init(true, new PECKeyParameters(encKey, 1, "wrong".getBytes()));
        signer.update(DATA, 0, DATA.length);

        assertThrows(IllegalStateException.class, () -> engine.decrypt(cipher));
        assertThrows(CryptoException.class, signer::generateSignature);
        // Calling the SDK directly is expected to throw SDKException, whose message must end with
        // the card's error code written in hex.
        SdfSDK.SDKException e = assertThrows(SdfSDK.SDKException.class,
                () -> new SdfSDK().getPrivateKeyAccessRight(1, "wrong".getBytes()));
        assertTrue(e.getMessage().endsWith("HEX = 1000007"));
        engine.release();
        signer.release();
    }

    @Test
    public void cardFailuresAreThrownNotReturnedAsResults() throws Exception {
        // The engine and digest are built on an SdfSDK that is released before they are used. Each
        // later call, including a fresh init and an HMAC on the released SDK, must throw
        // IllegalStateException rather than return a result.
        SdfSDK sdk = new SdfSDK();
        PSM4Engine engine = new PSM4Engine(sdk);
        engine.init(true, SM4_KEY);
        PSM3Digest digest = new PSM3Digest(sdk);
        sdk.release();

        assertThrows(IllegalStateException.class, () -> engine.processBlock(DATA, 0, new byte[DATA.length], 0));
        assertThrows(IllegalStateException.class, () -> engine.init(true, SM4_KEY));
        assertThrows(IllegalStateException.class, () -> digest.doFinal(new byte[32], 0));
        assertThrows(IllegalStateException.class, () -> new PSM3Hmac(sdk).hmacHash(DATA, DATA));
    }
}
