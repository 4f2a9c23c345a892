/*
 * Holds SM2 key material for the device-backed classes: either a public key alone, marked
 * non-private, or a device key index with its access password, marked private, optionally with the
 * public key too. The engine and signer read the point and public key to encrypt and verify, and
 * read the index and password to decrypt and sign on the device.
 */
package com.ralvalor.gmssl.crypto.pcie;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class PECKeyParameters extends AsymmetricKeyParameter {
    /** 公钥 */
    private ECPublicKey publicKey;

    /**
     * SM2 私钥索引
     */
    private int sm2Index;

    /** 密码 */
    private byte[] password;

    public PECKeyParameters(ECPublicKey publicKey) {
        super(false);
        this.publicKey = publicKey;
    }

    public PECKeyParameters(int sm2Index, byte[] password) {
        super(true);
        this.sm2Index = sm2Index;
        this.password = password;
    }

    public PECKeyParameters(ECPublicKey publicKey, int sm2Index, byte[] password) {
        super(true);
        this.publicKey = publicKey;
        this.sm2Index = sm2Index;
        this.password = password;
    }

    /**
     * A key built with the index-and-password constructor has a null publicKey, so this throws
     * NullPointerException.
     */
    public ECPoint getQ() {
        return publicKey.getW();
    }

    public ECPublicKey getPublicKey() {
        return publicKey;
    }

    public int getSm2Index() {
        return sm2Index;
    }

    public byte[] getPassword() {
        return password;
    }

}
