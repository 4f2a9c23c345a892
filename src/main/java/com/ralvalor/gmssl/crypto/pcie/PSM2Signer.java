/*
 * Implements BouncyCastle's Signer for SM2 on the device. init builds a PSM3Digest seeded with a
 * fixed user ID and the key's public key, and update feeds message bytes into that digest.
 * generateSignature or verifySignature then finishes the digest and hands the 32-byte result to
 * the device. Signing unlocks the private key by index and password and returns r and s as a DER
 * SEQUENCE of two INTEGERs. Verifying parses that encoding back and asks the device to check it
 * against the public key. Hex dumps are printed at each stage.
 */
package com.ralvalor.gmssl.crypto.pcie;

import com.ralvalor.pcie.sdf.SdfSDK;
import com.ralvalor.pcie.sdf.SdkUtils;
import com.ralvalor.pcie.sdf.jni.bean.EccSignature;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

public class PSM2Signer implements Signer, ECConstants {

    private SdfSDK sdfSDK;

    private PSM3Digest digest;

    private PECKeyParameters ecKey;

    public PSM2Signer() {
        try {
            sdfSDK = new SdfSDK();
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    public PSM2Signer(SdfSDK sdfSDK) {
        this.sdfSDK = sdfSDK;
    }

    public PECKeyParameters getEcKey() {
        return ecKey;
    }

    @Override
    public void init(boolean forSigning, CipherParameters param) {
        ecKey = (PECKeyParameters) param;
        // The key needs a public key even for signing, since both this log line and the digest
        // read it. The forSigning flag is not stored.
        SdkUtils.printHexBinary("signature update key", ecKey.getPublicKey().getEncoded());
        // Signing and verifying here both hash this same fixed user ID, so the two sides compute
        // the same digest for a message.
        byte[] userID = Hex.decode("31323334353637383132333435363738");
        digest = new PSM3Digest(sdfSDK, userID, ecKey.getPublicKey());
    }

    @Override
    public void update(byte b) {
        digest.update(b);
    }

    @Override
    public void update(byte[] in, int off, int len) {
        SdkUtils.printHexBinary("signature update in", in);
        digest.update(in, off, len);
    }

    @Override
    public byte[] generateSignature() throws CryptoException, DataLengthException {
        try {
            // doFinal writes the device's 32-byte SM3 result into this buffer, and that buffer is
            // what gets signed.
            byte[] out = new byte[this.digest.getDigestSize()];
            this.digest.doFinal(out, 0);
            SdkUtils.printHexBinary("signature sm3 digest", out);
            this.sdfSDK.getPrivateKeyAccessRight(this.ecKey.getSm2Index(), this.ecKey.getPassword());
            EccSignature eccSignature = this.sdfSDK.internalSignECC(this.ecKey.getSm2Index(), out);
            this.sdfSDK.releasePrivateKeyAccessRight(ecKey.getSm2Index());
            // R and S come back from the device as byte arrays, and the byte-array overload turns
            // them into BigIntegers before encoding.
            return derEncode(eccSignature.getR(), eccSignature.getS());
        } catch (SdfSDK.SDKException | IOException e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }

    @Override
    public boolean verifySignature(byte[] signature) {
        try {
            byte[] out = new byte[this.digest.getDigestSize()];
            this.digest.doFinal(out, 0);
            SdkUtils.printHexBinary("signature sm3 digest", out);
            BigInteger[] bigIntegers = derDecode(signature);
            // A structure other than a canonical two-element sequence is rejected as false, not as
            // an exception.
            if (bigIntegers == null) {
                return false;
            }
            // toByteArray can prepend a zero byte when the top bit is set, for example 0x80
            // becomes 00 80.
            byte[] r = bigIntegers[0].toByteArray();
            SdkUtils.printHexBinary("verifySignature R", r);
            byte[] s = bigIntegers[1].toByteArray();
            SdkUtils.printHexBinary("verifySignature S", s);
            EccSignature eccSignature = new EccSignature(r, s);
            // A valid signature is one where externalVerifyECC returns normally. A device
            // rejection arrives as SDKException and ends in false below.
            this.sdfSDK.externalVerifyECC(this.ecKey.getPublicKey(), out, eccSignature);
            return true;
        } catch (IOException | SdfSDK.SDKException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void reset() {

    }

    /**
     * Returns null when the sequence does not hold exactly two elements, or when re-encoding r and
     * s does not match the input byte for byte. Any non-DER encoding of the same values is
     * therefore refused.
     */
    protected BigInteger[] derDecode(byte[] encoding) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encoding));

        if (seq.size() != 2) {
            return null;
        }

        BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();

        byte[] expectedEncoding = derEncode(r, s);
        if (!Arrays.constantTimeAreEqual(expectedEncoding, encoding)) {
            return null;
        }

        return new BigInteger[]{r, s};
    }

    protected byte[] derEncode(byte[] r, byte[] s) throws IOException {
        // new BigInteger(byte[]) reads two's complement, so an array whose first byte is 0x80 or
        // above yields a negative integer.
        return derEncode(new BigInteger(r), new BigInteger(s));
    }

    protected byte[] derEncode(BigInteger r, BigInteger s) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        // The "DER" argument forces definite-length canonical encoding, which derDecode compares
        // against.
        return new DERSequence(v).getEncoded("DER");
    }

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
