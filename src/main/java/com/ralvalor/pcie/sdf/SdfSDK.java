/*
 * Wraps the SdfApi native calls for one crypto card. The constructor opens a device and a session,
 * whose handles live in the one-element arrays dev and ses, and every operation passes ses[0].
 * Most methods allocate output buffers, make one native call and send its return code to checkRet,
 * which logs and throws SDKException on any nonzero code. release closes the session, then the
 * device, and nothing here reopens them. SM3 hashing is split into sm3HashInit, sm3HashUpdate and
 * sm3HashFinal, which must run in that order on the same session.
 */
package com.ralvalor.pcie.sdf;

import com.ralvalor.pcie.sdf.jni.SdfApi;
import com.ralvalor.pcie.sdf.jni.alg.AlgId;
import com.ralvalor.pcie.sdf.jni.bean.EccCipher;
import com.ralvalor.pcie.sdf.jni.bean.EccPrivateKey;
import com.ralvalor.pcie.sdf.jni.bean.EccPublicKey;
import com.ralvalor.pcie.sdf.jni.bean.EccSignature;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SdfSDK {

    /**
     * The (method, ret) constructor prints the code in decimal and in hex; for example ret
     * 16777217 gives "ret = 16777217 HEX = 1000001". The cause constructor wraps failures that
     * come from outside the native calls.
     */
    public static class SDKException extends Exception {
        public SDKException(String msg) {
            super(msg);
        }

        public SDKException(String method, int ret) {
            super(method + " error, ret = " + ret + " HEX = " + Integer.toHexString(ret));
        }

        public SDKException(Throwable cause) {
            super(cause);
        }
    }

    private SdfApi sdfApi = new SdfApi();
    /**
     * The native calls fill these one-element arrays as out-parameters. They stay 0 until
     * openDevice and openSession succeed.
     */
    private long[] dev = {0};
    private long[] ses = {0};

    public SdfSDK() throws SDKException {
        int ret = sdfApi.openDevice(dev);
        checkRet("openDevice", ret);
        ret = sdfApi.openSession(dev[0], ses);
        // A failed openSession closes the device before checkRet throws, so the constructor leaves
        // no device open.
        if (ret != 0) {
            sdfApi.closeDevice(dev[0]);
        }
        checkRet("openSession", ret);
    }

    /**
     * Both closes run before either code is checked, so the device close is tried even when the
     * session close fails. A session error is reported first.
     */
    public void release() throws SDKException {
        int ret = sdfApi.closeSession(ses[0]);
        int retDevice = sdfApi.closeDevice(dev[0]);
        checkRet("closeSession", ret);
        checkRet("closeDevice", retDevice);
    }

    /**
     * Success is also printed, so every checked call writes a line with the session and device
     * handles, followed by a blank line.
     */
    private void checkRet(String method, int ret) throws SDKException {
        if (ret != 0) {
            System.out.println(method + " error! session = " + ses[0] + " dev = " + dev[0]);
            throw new SDKException(method, ret);
        } else {
            System.out.println(method + " success! session = " + ses[0] + " dev = " + dev[0]);
        }
        System.out.println();
    }


    public byte[] generateRandom(int uiLength) throws SDKException {

        // Java's array allocation throws NegativeArraySizeException for a negative uiLength before
        // the device is called. The bytes are printed in hex before they are returned.
        byte[] pucRandom = new byte[uiLength];
        int ret = sdfApi.generateRandom(ses[0], uiLength, pucRandom);

        checkRet("generateRandom", ret);

        SdkUtils.printHexBinary("pucRandom", pucRandom);
        System.out.println();

        return pucRandom;
    }


    /**
     * Generates an SM2 pair of ECC_KEY_BITS bits on the card and prints the public X and Y.
     * Neither key is returned to the caller.
     */
    public void generateKeyPairEcc() throws SDKException {
        EccPublicKey pucPublicKey = new EccPublicKey();
        EccPrivateKey pucPrivateKey = new EccPrivateKey();

        int ret = sdfApi.generateKeyPairEcc(ses[0], AlgId.SGD_SM2, SdkUtils.ECC_KEY_BITS, pucPublicKey, pucPrivateKey);
        if (ret != 0) {
            throw new SDKException("generateKeyPairEcc", ret);
        }
        System.out.println("generateKeyPairEcc success! session = " + ses[0]);

        checkRet("generateKeyPairEcc", ret);

        SdkUtils.printHexBinary("pucPublicKey x", pucPublicKey.getX());
        SdkUtils.printHexBinary("pucPublicKey y", pucPublicKey.getY());
        System.out.println();
    }


    public void getPrivateKeyAccessRight(int index, byte[] password) throws SDKException {
        // A null password fails at password.length before any native call.
        int ret = sdfApi.getPrivateKeyAccessRight(ses[0], index, password, password.length);
        checkRet("getPrivateKeyAccessRight", ret);
    }


    public void releasePrivateKeyAccessRight(int index) throws SDKException {
        int ret = sdfApi.releasePrivateKeyAccessRight(ses[0], index);
        checkRet("releasePrivateKeyAccessRight", ret);
    }


    public PublicKey importSM2SignKey(String filename, char[] pw, int index) throws SDKException {
        return importSM2Key(filename, pw, index, true);
    }

    public PublicKey importSM2EnvKey(String filename, char[] pw, int index) throws SDKException {
        return importSM2Key(filename, pw, index, false);

    }

    /**
     * Uses the first alias in the P12 keystore and imports the private key before the public key
     * into the same index. Any failure, including an SDKException from the imports or an empty
     * keystore, comes back wrapped as the cause of a new SDKException.
     */
    private PublicKey importSM2Key(String filename, char[] pw, int index, boolean isSign) throws SDKException {
        try {
            KeyStore kse = SdkUtils.getKeyStoreFromP12(filename, pw);
            String alias = kse.aliases().nextElement();
            PrivateKey privateKey = (PrivateKey) kse.getKey(alias, pw);
            PublicKey publicKey = kse.getCertificate(alias).getPublicKey();

            importSM2PrivateKey(privateKey, index, isSign);
            importSM2PublicKey(publicKey, index, isSign);
            return publicKey;
        } catch (Exception e) {
            throw new SDKException(e);
        }
    }

    /**
     * After the import, the public key is read back from the same index and its coordinates are
     * printed, so the output shows what the card now holds.
     */
    public void importSM2PublicKey(PublicKey key, int index, boolean isSign) throws SDKException {
        String method = isSign ? "sm2ImportSignpub" : "sm2ImportEncpub";

        EccPublicKey pucPublicKey = SdkUtils.generateEccPublicKey(key);
        int ret;

        if (isSign) {
            ret = sdfApi.sm2ImportSignpub(ses[0], index, pucPublicKey);
        } else {
            ret = sdfApi.sm2ImportEncpub(ses[0], index, pucPublicKey);
        }
        checkRet(method, ret);

        EccPublicKey ecPublicKey_exp = new EccPublicKey();
        if (isSign) {
            ret = sdfApi.exportSignPublicKeyEcc(ses[0], index, ecPublicKey_exp);
        } else {
            ret = sdfApi.exportEncPublicKeyEcc(ses[0], index, ecPublicKey_exp);
        }
        checkRet("exportSignPublicKeyEcc", ret);

        SdkUtils.printHexBinary("ecPublicKey_exp x", ecPublicKey_exp.getX());
        SdkUtils.printHexBinary("ecPublicKey_exp y", ecPublicKey_exp.getY());
        System.out.println();
    }

    public void importSM2PrivateKey(PrivateKey key, int index, boolean isSign) throws SDKException {

        String method = isSign ? "sm2ImportSignpri" : "sm2ImportEncpri";

        EccPrivateKey pucPrivateKey = SdkUtils.generateEccPrivateKey(key);
        int ret;
        if (isSign) {
            ret = sdfApi.sm2ImportSignpri(ses[0], index, pucPrivateKey, 0);
        } else {
            ret = sdfApi.sm2ImportEncpri(ses[0], index, pucPrivateKey, 0);
        }
        checkRet(method, ret);
        System.out.println();

    }

    /**
     * The card signs with the internal key at index, and the data is passed as given. R and S are
     * printed before the signature is returned.
     */
    public EccSignature internalSignECC(int index, byte[] data) throws SDKException {
        EccSignature pucSignature = new EccSignature();

        int ret = sdfApi.internalSignEcc(ses[0], index, data, data.length, pucSignature);

        checkRet("internalSignECC", ret);

        SdkUtils.printHexBinary("internalSignECC R", pucSignature.getR());
        SdkUtils.printHexBinary("internalSignECC S", pucSignature.getS());
        return pucSignature;
    }

    /**
     * There is no return value: a failed verification surfaces as an SDKException from checkRet,
     * so a normal return means the signature verified.
     */
    public void externalVerifyECC(PublicKey key, byte[] data, EccSignature pucSignature) throws SDKException {

        EccPublicKey pucPublicKey = SdkUtils.generateEccPublicKey(key);

        int ret = sdfApi.externalVerifyEcc(ses[0], AlgId.SGD_SM2, pucPublicKey, data, data.length, pucSignature);
        checkRet("externalVerifyECC", ret);
    }

    /**
     * The PublicKey and the (x, y) overloads only convert their key into an EccPublicKey and then
     * delegate to the overload that takes one directly.
     */
    public EccCipher externalEncryptECC(PublicKey key, byte[] data) throws SDKException {
        EccPublicKey pucPublicKey = SdkUtils.generateEccPublicKey(key);
        return externalEncryptECC(pucPublicKey, data);
    }

    public EccCipher externalEncryptECC(byte[] x, byte[] y, byte[] data) throws SDKException {
        EccPublicKey pucPublicKey = SdkUtils.generateEccPublicKey(x, y);
        return externalEncryptECC(pucPublicKey, data);
    }


    public EccCipher externalEncryptECC(EccPublicKey pucPublicKey, byte[] data) throws SDKException {

        EccCipher pucEncData = new EccCipher();

        int ret = sdfApi.externalEncryptEcc(ses[0], AlgId.SGD_SM2, pucPublicKey, data, data.length, pucEncData);


        checkRet("externalEncryptECC", ret);
        // Prints L and the C, M, X and Y parts of the cipher structure after a successful
        // encryption.
        System.out.println("L: " + pucEncData.getL());
        SdkUtils.printHexBinary("externalEncryptECC C", pucEncData.getC());
        SdkUtils.printHexBinary("externalEncryptECC M", pucEncData.getM());
        SdkUtils.printHexBinary("externalEncryptECC X", pucEncData.getX());
        SdkUtils.printHexBinary("externalEncryptECC Y", pucEncData.getY());
        return pucEncData;

    }

    /**
     * len sizes the output buffer and is also passed in as the length the native call may use. The
     * returned array is always len bytes long, so the caller must know the plaintext length in
     * advance.
     */
    public byte[] internalDecryptECC(int index, int len, EccCipher pucEncData) throws SDKException {
        byte[] pucData = new byte[len];
        int[] puiDataLength = {len};

        int ret = sdfApi.internalDecryptEcc(ses[0], AlgId.SGD_SM2, index, pucEncData, pucData, puiDataLength);

        checkRet("internalDecryptECC", ret);

        return pucData;
    }

    /**
     * 接下来对密钥导入加密机
     */
    public long[] importKey(byte[] pucKey) throws SDKException {
        // The handle comes back in a one-element array that encrypt, decrypt and destroyKey read
        // at index 0. The caller keeps it and must pass it to destroyKey when finished.
        long[] phKeyHandle = {0};
        int ret = sdfApi.importKey(ses[0], pucKey, pucKey.length, phKeyHandle);
        checkRet("importKey", ret);
        return phKeyHandle;
    }


    /**
     * sm4 加密
     */
    public byte[] encrypt(long[] phKeyHandle, byte[] pucIv, byte[] pucData) throws SDKException {
        // The ciphertext buffer is exactly the input length, since SM4-CBC here produces output
        // the same size as the input.
        byte[] pucEncData = new byte[pucData.length];
        int[] puiEncDataLength = new int[]{128};

        int ret = sdfApi.encrypt(ses[0], phKeyHandle[0], AlgId.SGD_SM4_CBC, pucIv, pucData, pucData.length, pucEncData, puiEncDataLength);
        checkRet("encrypt", ret);
        return pucEncData;

    }

    /**
     * sm4 解密
     */
    public byte[] decrypt(long[] phKeyHandle, byte[] pucIv, byte[] pucEncData) throws SDKException {
        // The plaintext buffer is exactly the ciphertext length, with the same handle and IV
        // convention as encrypt.
        byte[] pucData = new byte[pucEncData.length];
        int[] puiDataLength = new int[]{128};

        int ret = sdfApi.decrypt(ses[0], phKeyHandle[0], AlgId.SGD_SM4_CBC, pucIv, pucEncData, pucEncData.length, pucData, puiDataLength);
        checkRet("decrypt", ret);
        return pucData;
    }

    /**
     * 销毁密钥句柄
     */
    public void destroyKey(long[] phKeyHandle) throws SDKException {
        int ret = sdfApi.destroyKey(ses[0], phKeyHandle[0]);
        checkRet("destroyKey", ret);
    }

    /**
     * 杂凑
     */
    public void sm3Hash() throws SDKException {
        // Hashes a fixed 32-byte string with no public key and an ID length of 0. The 32-byte
        // result stays in this method.
        byte[] pucID = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        byte[] pucHash = new byte[32];
        int[] pucHashLen = new int[]{32};
        byte[] pucData = "12345678123456781234567812345678".getBytes();

        int ret = sdfApi.hashInit(ses[0], AlgId.SGD_SM3, null, pucID, 0);
        checkRet("hashInit", ret);

        ret = sdfApi.hashUpdate(ses[0], pucData, pucData.length);
        checkRet("hashUpdate", ret);

        ret = sdfApi.hashFinal(ses[0], pucHash, pucHashLen);
        checkRet("hashFinal", ret);

    }

    public void sm3HashInit() throws SDKException {
        // No public key and no ID are given, so this starts a plain SM3 hash.
        int ret = sdfApi.hashInit(ses[0], AlgId.SGD_SM3, null, null, 0);
        checkRet("sm3HashInit", ret);
    }

    public void sm3HashInit(byte[] pucID, EccPublicKey pucPublicKey) throws SDKException {
        // Hands the device an ID and an SM2 public key with the hash start. pucID must be non-null
        // because its length is read here.
        int ret = sdfApi.hashInit(ses[0], AlgId.SGD_SM3, pucPublicKey, pucID, pucID.length);
        checkRet("sm3HashInit", ret);
    }

    /**
     * May be called any number of times between sm3HashInit and sm3HashFinal, each time with the
     * whole data array.
     */
    public void sm3HashUpdate(byte[] data) throws SDKException {
        int ret = sdfApi.hashUpdate(ses[0], data, data.length);
        checkRet("sm3HashUpdate", ret);
    }

    public byte[] sm3HashFinal() throws SDKException {
        // 32 bytes is the SM3 digest length.
        byte[] pucHash = new byte[32];
        int[] pucHashLen = new int[]{32};

        int ret = sdfApi.hashFinal(ses[0], pucHash, pucHashLen);
        checkRet("sm3HashFinal", ret);
        return pucHash;

    }

    /**
     * 计算mac
     */
    public void calculateMac(int uiKeyIndex) throws SDKException {
        // Generates a 128-bit session key wrapped under internal ECC key uiKeyIndex, then MACs a
        // fixed 32-byte string with an all-zero 1024-byte IV. The MAC does not leave this method,
        // and the handle is destroyed in it.
        int uiKeyBits_SES = 128;
        long[] phKeyHandle = {0};
        EccCipher pucKey = new EccCipher();
        byte[] pucIV = new byte[1024];
        byte[] pucMac = new byte[1024];
        int[] pucMacLen = new int[]{1024};
        byte[] pucData = "12345678123456781234567812345678".getBytes();

        int ret = sdfApi.generateKeyWithIpkEcc(ses[0], uiKeyIndex, uiKeyBits_SES, pucKey, phKeyHandle);
        checkRet("generateKeyWithIpkEcc", ret);

        ret = sdfApi.calculateMac(ses[0], phKeyHandle[0], AlgId.SGD_SM4_MAC, pucIV, pucData, pucData.length, pucMac, pucMacLen);
        // The key handle is destroyed before the MAC result is checked, so it is freed even when
        // calculateMac fails. A MAC error is still reported before a destroy error.
        int retDestroy = sdfApi.destroyKey(ses[0], phKeyHandle[0]);
        checkRet("calculateMac", ret);
        checkRet("destroyKey", retDestroy);

    }

    /**
     * 对称密钥计算 HMAC
     */
    public byte[] sm3Hmac(byte[] dataIn, byte[] key) throws SDKException {

        // The 32-byte buffer matches the SM3 output length that the HMAC produces.
        byte[] mac = new byte[32];

        int ret = sdfApi.sm3Hmac(ses[0], dataIn, dataIn.length, key, key.length, mac);
        checkRet("sm3HmacDemo", ret);

        return mac;
    }
}
