/*
 * Command-line demo that exercises the crypto card through one shared SdfSDK. main chooses a test
 * from args[0]. Each demo either builds the matching wrapper (PRandom, PSM2Signer, PSM2Engine,
 * PSM4Engine, PSM3Digest) over that SdfSDK or calls SdfSDK directly for the SM3 HMAC and SM4 MAC,
 * and prints the results in hex.
 */
package com.ralvalor.gmssl.crypto.pcie.demo;

import com.ralvalor.gmssl.crypto.pcie.PECKeyParameters;
import com.ralvalor.gmssl.crypto.pcie.PRandom;
import com.ralvalor.gmssl.crypto.pcie.PSM2Engine;
import com.ralvalor.gmssl.crypto.pcie.PSM2Signer;
import com.ralvalor.gmssl.crypto.pcie.PSM3Digest;
import com.ralvalor.gmssl.crypto.pcie.PSM4Engine;
import com.ralvalor.pcie.sdf.SdfSDK;
import com.ralvalor.pcie.sdf.SdkUtils;

import java.security.Security;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <p>
 * 加密卡测试
 * </p>
 */
public class PCryptoDemo {

    static {
        // BouncyCastle is installed only when no provider named BC is registered yet, so this adds
        // nothing if BC is already present.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static void main(String args[]) throws Exception {
        // With no argument or a null first argument, only the usage line is printed and no device
        // is opened.
        if (args.length == 0 || args[0] == null) {
            System.out.println("Please insert method, Example: all. random. sm2sign. sm2enc. sm4enc. sm3hash. sm3hmac. sm4mac");
            return;
        }
        System.out.println("You want to test: " + args[0]);
        // The SdfSDK constructor opens the device and the session that every demo below shares. If
        // either fails, an SDKException leaves main before any test runs.
        SdfSDK sdfSDK = new SdfSDK();//设备和会话都已经打开了
        switch (args[0]) {
            // "all" runs six demos in order on one session but skips random. The first exception
            // stops every test after it.
            case "all":
                System.out.println("*************** sm2SignDemo ***************");
                sm2SignDemo(sdfSDK);

                System.out.println("*************** sm2EncDemo ***************");
                sm2EncDemo(sdfSDK);

                System.out.println("*************** sm4EncDemo ***************");
                sm4EncDemo(sdfSDK);

                System.out.println("*************** sm3HashDemo ***************");
                sm3HashDemo(sdfSDK);

                System.out.println("*************** sm3HmacDemo ***************");
                sm3HmacDemo(sdfSDK);

                System.out.println("*************** sm4MacDemo ***************");
                sm4MacDemo(sdfSDK);
                break;
            case "random":
                random(sdfSDK);
                break;
            case "sm2sign":
                sm2SignDemo(sdfSDK);
                break;
            case "sm2enc":
                sm2EncDemo(sdfSDK);
                break;
            case "sm4enc":
                sm4EncDemo(sdfSDK);
                break;
            case "sm3hash":
                sm3HashDemo(sdfSDK);
                break;
            case "sm3hmac":
                sm3HmacDemo(sdfSDK);
                break;
            case "sm4mac":
                sm4MacDemo(sdfSDK);
                break;
            default:
                // Any name outside the listed cases only prints this message.
                System.out.println("不支持的命令！");
        }

    }

    private static void random(SdfSDK sdfSDK) throws Exception {
        PRandom pRandom = new PRandom(sdfSDK);
        // Two PRandom entry points: generateRandom returns a new 28-byte array, while nextBytes
        // fills the caller's 32-byte array in place.
        byte[] out = pRandom.generateRandom(28);
        SdkUtils.printHexBinary("random 28 ", out);

        byte[] bs = new byte[32];
        pRandom.nextBytes(bs);
        SdkUtils.printHexBinary("random 32 ", bs);
    }

    /**
     * Only the public key comes from the P12 file. The private key stays on the card and is chosen
     * by sm2Index together with the access password.
     */
    private static void sm2SignDemo(SdfSDK sdfSDK) throws Exception {
        char[] pw = "<P12_PASSWORD>".toCharArray();
        String signP12 = "cert/admin14_sign_63fbd873.p12";

        byte[] pwd = "<KEY_ACCESS_PASSWORD>".getBytes();
        int sm2Index = 1;
        byte[] data = "12345678123456781234567812345678".getBytes();
        ECPublicKey ecPublicKey = (ECPublicKey) SdkUtils.getPublicKeyFromP12(signP12, pw);
        // 构造黑盒私钥传入密钥对的下标即可
        PECKeyParameters key = new PECKeyParameters(ecPublicKey, sm2Index, pwd);

        PSM2Signer psm2Signer = new PSM2Signer(sdfSDK);

        // true selects signing. The verifier below is initialised with false and the same key
        // parameters, and then checks the signature just produced over the same 32 bytes.
        psm2Signer.init(true, key);
        psm2Signer.update(data, 0, data.length);
        byte[] sign = psm2Signer.generateSignature();
        SdkUtils.printHexBinary("psm2Signer.generateSignature()", sign);

        PSM2Signer psm2Verifier = new PSM2Signer(sdfSDK);
        psm2Verifier.init(false, key);
        psm2Verifier.update(data, 0, data.length);
        // The verifier must receive exactly the bytes the signer received, or the check prints
        // false.
        boolean isSign = psm2Verifier.verifySignature(sign);
        System.out.println("sm2 is sign verify " + isSign);
    }

    /**
     * Encrypts and decrypts the 34-byte message twice: once with the ASN.1-encoded ciphertext form
     * and once with the plain form. Each plaintext result is printed beside the original data for
     * comparison.
     */
    private static void sm2EncDemo(SdfSDK sdfSDK) throws Exception {
        char[] pw = "<P12_PASSWORD>".toCharArray();
        String encP12 = "cert/admin14_enc_63fbd873.p12";

        byte[] pwd = "<KEY_ACCESS_PASSWORD>".getBytes();
        int sm2Index = 1;
        byte[] data = "1234567812345678123456781234567811".getBytes();
        byte[] cipherASN1, cipher, dASN1, d;

        System.out.println();
        System.out.println("start sm2 encrypt asn.1");
        System.out.println();
        ECPublicKey ecPublicKey = (ECPublicKey) SdkUtils.getPublicKeyFromP12(encP12, pw);
        PSM2Engine encryptEngine = new PSM2Engine(sdfSDK);

        // A key built from the public key alone is enough for encryption. Decryption needs the
        // card index and password below.
        PECKeyParameters encryptKey = new PECKeyParameters(ecPublicKey);
        encryptEngine.init(true, encryptKey);
        cipherASN1 = encryptEngine.encryptASN1(data);
        SdkUtils.printHexBinary("encryptEngine.encryptASN1", cipherASN1);

        System.out.println();
        System.out.println("start sm2 decrypt asn.1");
        System.out.println();
        // 构造黑盒私钥
        PSM2Engine decryptEngine = new PSM2Engine(sdfSDK);
        PECKeyParameters decryptKey = new PECKeyParameters(ecPublicKey, sm2Index, pwd);
        decryptEngine.init(false, decryptKey);
        dASN1 = decryptEngine.decryptASN1(cipherASN1);
        SdkUtils.printHexBinary("decryptEngine.decryptASN1", dASN1);
        SdkUtils.printHexBinary("data", data);

        System.out.println();
        System.out.println("start sm2 encrypt not asn.1");
        System.out.println();
        // The plain-form round trip reuses both engines initialised above.
        cipher = encryptEngine.encrypt(data);
        SdkUtils.printHexBinary("encryptEngine.encrypt", cipher);

        System.out.println();
        System.out.println("start sm2 decrypt not asn.1");
        System.out.println();
        d = decryptEngine.decrypt(cipher);
        SdkUtils.printHexBinary("decryptEngine.decrypt", d);
        SdkUtils.printHexBinary("data", data);

    }

    public static void sm4EncDemo(SdfSDK sdfSDK) throws SdfSDK.SDKException {
        // 16 bytes give the 128-bit SM4 key that KeyParameter takes from offset 0 to 16.
        byte[] key = "1234567812345678".getBytes();
        byte[] data = "12345678123456781234567812345678".getBytes();

        // Prints 32, the length of the sample data.
        System.out.println(data.length);

        KeyParameter keyParameter = new KeyParameter(key, 0, 16);

        PSM4Engine encrypt = new PSM4Engine(sdfSDK);
        encrypt.init(true, keyParameter);
        // The output buffers match the input length, 32 bytes, and the decrypt step writes its
        // result into an equally sized buffer.
        byte[] eOut = new byte[data.length];
        encrypt.processBlock(data, 0, eOut, 0);

        SdkUtils.printHexBinary("encrypt.processBlock", eOut);
        encrypt.reset();

        // Decryption uses a separate engine initialised with false and the same key, fed the
        // ciphertext from eOut.
        PSM4Engine decrypt = new PSM4Engine(sdfSDK);
        decrypt.init(false, keyParameter);
        byte[] dOut = new byte[data.length];

        decrypt.processBlock(eOut, 0, dOut, 0);

        SdkUtils.printHexBinary("decrypt.processBlock", dOut);
        decrypt.reset();
    }

    public static void sm3HashDemo(SdfSDK sdfSDK) throws SdfSDK.SDKException {

        byte[] data = "12345678123456781234567812345678".getBytes();

        PSM3Digest digest = new PSM3Digest(sdfSDK);

        digest.update(data, 0, data.length);
        // The output buffer is sized from getDigestSize before doFinal writes into it at offset 0.
        byte[] out = new byte[digest.getDigestSize()];

        digest.doFinal(out, 0);

        SdkUtils.printHexBinary("digest.doFinal", out);

    }

    public static void sm3HmacDemo(SdfSDK sdfSDK) throws SdfSDK.SDKException {

        byte[] data = "12345678123456781234567812345678".getBytes();
        byte[] key = "12345678123456781234567812345678".getBytes();

        // The HMAC goes straight to SdfSDK without a wrapper class. The 32-byte key is sent to the
        // device along with the data.
        byte[] mac = sdfSDK.sm3Hmac(data, key);

        SdkUtils.printHexBinary("sdfSDK.sm3Hmac", mac);

    }

    public static void sm4MacDemo(SdfSDK sdfSDK) throws SdfSDK.SDKException {
        int uiKeyIndex = 1;
        // calculateMac prints its own status lines and returns nothing, so this demo shows only
        // whether the card call succeeded.
        sdfSDK.calculateMac(uiKeyIndex);
    }

}
