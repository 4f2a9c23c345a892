/*
 * Stand-in for the PCIe card's JNI SDK: no card and no vendor SDK exist here.
 */
package com.ralvalor.pcie.sdf.jni.bean;

/**
 * ECCCipher of GM/T 0018: the point C1 as X and Y, the hash M (C3), and the L bytes of the
 * cipher text C (C2).
 */
public class EccCipher {
    private byte[] x;
    private byte[] y;
    private byte[] m;
    private int l;
    private byte[] c;

    public EccCipher() {
    }

    public EccCipher(byte[] x, byte[] y, byte[] m, int l, byte[] c) {
        this.x = x;
        this.y = y;
        this.m = m;
        this.l = l;
        this.c = c;
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }

    public byte[] getM() {
        return m;
    }

    public int getL() {
        return l;
    }

    public byte[] getC() {
        return c;
    }

    public void setX(byte[] x) {
        this.x = x;
    }

    public void setY(byte[] y) {
        this.y = y;
    }

    public void setM(byte[] m) {
        this.m = m;
    }

    public void setL(int l) {
        this.l = l;
    }

    public void setC(byte[] c) {
        this.c = c;
    }
}
