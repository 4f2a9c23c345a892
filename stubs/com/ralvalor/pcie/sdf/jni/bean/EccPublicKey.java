/*
 * Stand-in for the PCIe card's JNI SDK: no card and no vendor SDK exist here.
 */
package com.ralvalor.pcie.sdf.jni.bean;

/**
 * ECCrefPublicKey of GM/T 0018: the key size in bits and the point's coordinates.
 */
public class EccPublicKey {
    private int bits;
    private byte[] x;
    private byte[] y;

    public EccPublicKey() {
    }

    public EccPublicKey(int bits, byte[] x, byte[] y) {
        this.bits = bits;
        this.x = x;
        this.y = y;
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public void setX(byte[] x) {
        this.x = x;
    }

    public void setY(byte[] y) {
        this.y = y;
    }
}
