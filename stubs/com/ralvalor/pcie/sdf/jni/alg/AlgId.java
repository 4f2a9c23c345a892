/*
 * Stand-in for the PCIe card's JNI SDK: no card and no vendor SDK exist here.
 */
package com.ralvalor.pcie.sdf.jni.alg;

/**
 * Algorithm identifiers of GM/T 0006.
 */
public class AlgId {
    public static final int SGD_SM2 = 0x00020100;
    public static final int SGD_SM3 = 0x00000001;
    public static final int SGD_SM4_CBC = 0x00000402;
    public static final int SGD_SM4_MAC = 0x00000410;
}
