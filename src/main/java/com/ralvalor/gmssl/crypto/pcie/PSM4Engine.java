/*
 * Runs SM4 on the device behind BouncyCastle's BlockCipher interface. init imports a 16-byte key
 * into the device, keeps the returned handle and the direction, and pairs the key parameters with
 * a new 16-byte IV array. processBlock then passes that handle and IV to the device's encrypt or
 * decrypt call. release closes the SdfSDK.
 */
package com.ralvalor.gmssl.crypto.pcie;

import com.ralvalor.pcie.sdf.SdfSDK;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 block cipher backed by the PCIe crypto device.
 */
public class PSM4Engine implements BlockCipher {
    private static final int BLOCK_SIZE = 16;

    private SdfSDK sdfSDK;

    private long[] phKeyHandle;

    private boolean forEncryption;

    private ParametersWithIV parametersWithIV;

    public PSM4Engine() {
        try {
            sdfSDK = new SdfSDK();
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    public PSM4Engine(SdfSDK sdfSDK) {
        this.sdfSDK = sdfSDK;
    }

    @Override
    public void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException {
        if (params instanceof KeyParameter) {
            byte[] key = ((KeyParameter) params).getKey();
            // 128 / 8 is 16 bytes, and any other length is rejected before the device is touched.
            if (key.length != (128 / 8))
                throw new IllegalArgumentException("SM4 requires a 128 bit key");
            try {
                phKeyHandle = sdfSDK.importKey(key);
                this.forEncryption = forEncryption;
                // A new Java byte array is zero-filled, so the IV is 16 zero bytes.
                parametersWithIV = new ParametersWithIV(params, new byte[BLOCK_SIZE]);
            } catch (SdfSDK.SDKException e) {
                throw new IllegalStateException(e);
            }
        } else throw new IllegalArgumentException("invalid parameter passed to SM4 init - " +
                params.getClass().getName());

    }

    @Override
    public String getAlgorithmName() {
        return "SM4";
    }

    @Override
    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
            throws DataLengthException, IllegalStateException {
        // The slice runs from inOff to the end of in, not just one block, and that many result
        // bytes are copied to out. For example, a 48-byte array with inOff 16 sends 32 bytes.
        byte[] block = Arrays.copyOfRange(in, inOff, in.length);
        try {
            if (forEncryption) {
                byte[] pucEncData = sdfSDK.encrypt(phKeyHandle, parametersWithIV.getIV(), block);
                System.arraycopy(pucEncData, 0, out, outOff, block.length);
            } else {
                byte[] data = sdfSDK.decrypt(phKeyHandle, parametersWithIV.getIV(), block);
                System.arraycopy(data, 0, out, outOff, block.length);
            }
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
        return BLOCK_SIZE;
    }

    @Override
    public void reset() {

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
