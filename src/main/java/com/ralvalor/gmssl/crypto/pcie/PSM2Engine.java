/*
 * Performs SM2 public-key encryption and private-key decryption on the device in two ciphertext
 * formats: an ASN.1 structure built with SM2CipherASN1, and a raw concatenation of point,
 * ciphertext and hash. init must run first to set the direction and a PECKeyParameters, and
 * processBlock and processBlockASN1 then branch on that direction. Encryption needs only the
 * public point. Decryption uses the key index and password to unlock the device key for that one
 * call. release closes the SdfSDK.
 */
package com.ralvalor.gmssl.crypto.pcie;

import com.ralvalor.pcie.sdf.SdfSDK;
import com.ralvalor.pcie.sdf.jni.bean.EccCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;

public class PSM2Engine {
    private PECKeyParameters ecKey;

    private boolean forEncryption;

    private SdfSDK sdfSDK;

    public PSM2Engine() {
        try {
            sdfSDK = new SdfSDK();
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    public PSM2Engine(SdfSDK sdfSDK) {
        this.sdfSDK = sdfSDK;
    }

    public void init(boolean forEncryption, CipherParameters param) {
        this.forEncryption = forEncryption;
        // Any CipherParameters other than PECKeyParameters fails here with ClassCastException.
        ecKey = (PECKeyParameters) param;
    }

    public byte[] encryptASN1(byte[] data) {
        ECPoint q = ecKey.getQ();
        try {
            // BigInteger.toByteArray gives big-endian two's complement, so a coordinate whose top
            // bit is set reaches the device with an extra leading zero byte.
            EccCipher eccCipher = sdfSDK.externalEncryptECC(q.getAffineX().toByteArray(), q.getAffineY().toByteArray(), data);
            // Signum 1 reads the device's coordinate bytes as unsigned, so the ASN.1 INTEGER stays
            // non-negative whatever the top bit is.
            ASN1Integer x = new ASN1Integer(new BigInteger(1, eccCipher.getX()));
            ASN1Integer y = new ASN1Integer(new BigInteger(1, eccCipher.getY()));
            ASN1OctetString hash = new DEROctetString(eccCipher.getM());
            ASN1OctetString cipher = new DEROctetString(eccCipher.getC());
            SM2CipherASN1 sm2CipherASN1 = new SM2CipherASN1(x, y, hash, cipher);
            return sm2CipherASN1.toASN1Primitive().getEncoded();
        } catch (SdfSDK.SDKException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decryptASN1(byte[] cipher) {
        SM2CipherASN1 sm2CipherASN1 = SM2CipherASN1.getInstance(cipher);
        try {
            // This check runs only when the JVM has assertions enabled.
            assert sm2CipherASN1 != null;
            EccCipher eccCipher = new EccCipher(sm2CipherASN1.getxCoordinate().toByteArray(), sm2CipherASN1.getyCoordinate().toByteArray(), sm2CipherASN1.getHash(), sm2CipherASN1.getCipherText().length, sm2CipherASN1.getCipherText());
            // The index and password unlock the device key just around the decrypt call, the same
            // grant, use and release order that decrypt and PSM2Signer.generateSignature follow.
            sdfSDK.getPrivateKeyAccessRight(ecKey.getSm2Index(), ecKey.getPassword());
            byte[] out = sdfSDK.internalDecryptECC(ecKey.getSm2Index(), sm2CipherASN1.getCipherText().length, eccCipher);
            sdfSDK.releasePrivateKeyAccessRight(ecKey.getSm2Index());
            return out;
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] processBlockASN1(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
        // Only the inLen bytes from inOff are taken, so callers may pass a larger buffer.
        byte[] block = Arrays.copyOfRange(in, inOff, inOff + inLen);
        if (forEncryption) {
            return encryptASN1(block);
        } else {
            return decryptASN1(block);
        }
    }

    public byte[] processBlock(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
        byte[] block = Arrays.copyOfRange(in, inOff, inOff + inLen);
        if (forEncryption) {
            return encrypt(block);
        } else {
            return decrypt(block);
        }
    }

    public byte[] encrypt(byte[] data) {
        ECPoint q = ecKey.getQ();
        try {
            EccCipher eccCipher = sdfSDK.externalEncryptECC(q.getAffineX().toByteArray(), q.getAffineY().toByteArray(), data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // output layout: 0x04 || X || Y || C || M
            byte[] x = eccCipher.getX();
            byte[] y = eccCipher.getY();
            // One marker byte, then X, then Y, for example 1 + 64 + 64 = 129 bytes with 64-byte
            // coordinates.
            byte[] c1 = new byte[x.length + y.length + 1];
            c1[0] = 0x04;
            System.arraycopy(x, 0, c1, 1, x.length);
            System.arraycopy(y, 0, c1, x.length + 1, y.length);

            out.write(c1);
            out.write(eccCipher.getC());
            out.write(eccCipher.getM());
            return out.toByteArray();
        } catch (SdfSDK.SDKException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decrypt(byte[] cipher) {
        // These sizes are fixed and not read from the input, so the split below assumes 64-byte
        // coordinates and a 32-byte hash.
        int curveLength = 64;
        int hashLength = 32;

        // input layout: 0x04 || X(64) || Y(64) || C || M(32)
        byte[] c1 = new byte[curveLength * 2 + 1];
        // The leading marker byte is copied along with the point but never checked.
        System.arraycopy(cipher, 0, c1, 0, c1.length);
        byte[] x = new byte[curveLength];
        System.arraycopy(c1, 1, x, 0, x.length);
        byte[] y = new byte[curveLength];
        System.arraycopy(c1, x.length + 1, y, 0, y.length);

        // The ciphertext is whatever lies between the 129-byte point and the trailing 32-byte
        // hash, for example 200 - 32 - 129 = 39 bytes for a 200-byte input. An input shorter than
        // 161 bytes gives a negative size and throws NegativeArraySizeException.
        byte[] c = new byte[cipher.length - hashLength - c1.length];
        System.arraycopy(cipher, c1.length, c, 0, c.length);
        byte[] m = new byte[hashLength];
        System.arraycopy(cipher, cipher.length - hashLength, m, 0, hashLength);


        EccCipher eccCipher = new EccCipher(x, y, m, c.length, c);
        try {
            sdfSDK.getPrivateKeyAccessRight(ecKey.getSm2Index(), ecKey.getPassword());
            byte[] out = sdfSDK.internalDecryptECC(ecKey.getSm2Index(), c.length, eccCipher);
            sdfSDK.releasePrivateKeyAccessRight(ecKey.getSm2Index());
            return out;
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the SdfSDK, whether it was opened here or passed in, and only prints a failure.
     */
    public void release() {
        if (sdfSDK != null) {
            try {
                sdfSDK.release();
            } catch (SdfSDK.SDKException e) {
                e.printStackTrace();
            }
        }
    }


}
