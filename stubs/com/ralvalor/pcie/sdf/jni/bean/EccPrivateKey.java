/*
 * Stand-in for the PCIe card's JNI SDK: no card and no vendor SDK exist here.
 */
package com.ralvalor.pcie.sdf.jni.bean;

/**
 * ECCrefPrivateKey of GM/T 0018: the key size in bits and the private value K.
 */
public class EccPrivateKey {
    private int bits;
    private byte[] k;

    public EccPrivateKey() {
    }

    public EccPrivateKey(int bits, byte[] k) {
        this.bits = bits;
        this.k = k;
    }

    public byte[] getK() {
        return k;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public void setK(byte[] k) {
        this.k = k;
    }
}
