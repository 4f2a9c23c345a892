/*
 * Signs and verifies data with an SM2 key pair held on the crypto card at key index 1. sign and
 * verify each build a fresh signer through generateSigner and release it in a finally block, so no
 * signer outlives one call. generateSigner reads the public key from a certificate file and pairs
 * it with the card key index and the access password in a PECKeyParameters. It then opens a new
 * SdfSDK and initialises a PSM2Signer in signing or verifying mode.
 */
package com.ralvalor.gmssl.crypto.pcie.d;

import com.ralvalor.gmssl.crypto.pcie.PECKeyParameters;
import com.ralvalor.gmssl.crypto.pcie.PSM2Signer;
import com.ralvalor.pcie.sdf.SdfSDK;
import com.ralvalor.pcie.sdf.SdkUtils;

import java.security.Security;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DPCIESM2Signer {

    static {
        // BouncyCastle is installed only when no provider named BC is registered yet, so loading
        // this class when BC is already present adds nothing.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static byte[] sign(byte[] data) throws Exception {
        PSM2Signer psm2Signer = generateSigner(true);
        try {
            psm2Signer.update(data, 0, data.length);
            return psm2Signer.generateSignature();
        } finally {
            psm2Signer.release();
        }
    }

    public static boolean verify(byte[] data, byte[] sign) throws Exception {
        PSM2Signer psm2Verifier = generateSigner(false);
        try {
            psm2Verifier.update(data, 0, data.length);
            return psm2Verifier.verifySignature(sign);
        } finally {
            psm2Verifier.release();
        }
    }

    /**
     * Each call constructs its own SdfSDK, so each sign or verify opens a device and a session of
     * its own. Verifying uses the public-key half of the same key parameters.
     */
    private static PSM2Signer generateSigner(boolean forSigning) throws Exception {
        byte[] pwd = "<KEY_ACCESS_PASSWORD>".getBytes();
        int sm2Index = 1;
        ECPublicKey ecPublicKey = (ECPublicKey) SdkUtils.getPublicKeyFromCer("cert/admin14_sign.cer");
        // 构造黑盒私钥传入密钥对的下标即可
        PECKeyParameters key = new PECKeyParameters(ecPublicKey, sm2Index, pwd);
        SdfSDK sdfSDK = new SdfSDK();
        PSM2Signer psm2Signer = new PSM2Signer(sdfSDK);

        psm2Signer.init(forSigning, key);
        return psm2Signer;
    }

}
