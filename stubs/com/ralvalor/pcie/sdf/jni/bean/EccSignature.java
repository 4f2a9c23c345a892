/*
 * Stand-in for the PCIe card's JNI SDK: no card and no vendor SDK exist here.
 */
package com.ralvalor.pcie.sdf.jni.bean;

/**
 * ECCSignature of GM/T 0018: the SM2 signature values R and S.
 */
public class EccSignature {
    private byte[] r;
    private byte[] s;

    public EccSignature() {
    }

    public EccSignature(byte[] r, byte[] s) {
        this.r = r;
        this.s = s;
    }

    public byte[] getR() {
        return r;
    }

    public byte[] getS() {
        return s;
    }

    public void setR(byte[] r) {
        this.r = r;
    }

    public void setS(byte[] s) {
        this.s = s;
    }
}
