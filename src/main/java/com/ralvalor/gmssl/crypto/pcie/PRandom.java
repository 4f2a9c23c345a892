/*
 * Supplies random bytes from the PCIe device's generator through SdfSDK, either as a new array or
 * by filling a caller's buffer in the SecureRandom way. The no-argument constructor opens its own
 * SdfSDK and turns a device failure into IllegalStateException.
 */
package com.ralvalor.gmssl.crypto.pcie;

import com.ralvalor.pcie.sdf.SdfSDK;

import java.security.SecureRandom;

public class PRandom extends SecureRandom {

    private SdfSDK sdfSDK;

    public PRandom() {
        try {
            sdfSDK = new SdfSDK();
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    public PRandom(SdfSDK sdfSDK) {
        this.sdfSDK = sdfSDK;
    }

    /**
     * Unlike nextBytes, this prints a device failure and rethrows it wrapped in a plain Exception,
     * with no software fallback.
     */
    public byte[] generateRandom(int len) throws Exception {
        try {
            return sdfSDK.generateRandom(len);
        } catch (SdfSDK.SDKException e) {
            e.printStackTrace();
            throw new Exception(e);
        }
    }

    @Override
    public void nextBytes(byte[] bytes) {
        try {
            byte[] out = sdfSDK.generateRandom(bytes.length);
            // Copies exactly bytes.length bytes, so the device result must be at least that long.
            System.arraycopy(out, 0, bytes, 0, bytes.length);
        } catch (SdfSDK.SDKException e) {
            e.printStackTrace();
            // device failed: fall back to the software generator instead of leaving zeros
            super.nextBytes(bytes);
        }
    }

}
