/*
 * Computes an SM3-based HMAC in one device call through SdfSDK and reports the fixed 32-byte
 * output length. reset closes the current SdfSDK and opens a new one, printing device errors
 * rather than throwing them. release only closes it.
 */
package com.ralvalor.gmssl.crypto.pcie;

import com.ralvalor.pcie.sdf.SdfSDK;

public class PSM3Hmac {

    private final static int DIGEST_LENGTH = 32; // bytes
    private SdfSDK sdfSDK;

    public PSM3Hmac() {
        try {
            sdfSDK = new SdfSDK();
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    public PSM3Hmac(SdfSDK sdfSDK) {
        this.sdfSDK = sdfSDK;
    }

    public byte[] hmacHash(byte[] data, byte[] key) {

        try {
            // Data and key go to the device together, with no incremental update.
            return sdfSDK.sm3Hmac(data, key);
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }


    public int getDigestSize() {
        return DIGEST_LENGTH;
    }


    public int getMacLength() {
        return DIGEST_LENGTH;
    }

    public void reset() {
        try {
            sdfSDK.release();
            sdfSDK = new SdfSDK();
        } catch (SdfSDK.SDKException e) {
            e.printStackTrace();
        }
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
