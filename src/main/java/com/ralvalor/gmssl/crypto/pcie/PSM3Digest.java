/*
 * Presents the device's SM3 hash as a BouncyCastle ExtendedDigest: update sends each chunk to the
 * SdfSDK hash session, and doFinal fetches the 32-byte result. When built with an ID and public
 * key, the session starts with both, and PSM2Signer gets the digest it signs that way. Every chunk
 * is also kept in the in buffer, so the copy constructor can open a new SdfSDK, start the same
 * kind of session and replay the bytes. doFinal clears that buffer.
 */
package com.ralvalor.gmssl.crypto.pcie;

import com.ralvalor.pcie.sdf.SdfSDK;
import com.ralvalor.pcie.sdf.SdkUtils;

import java.security.interfaces.ECPublicKey;

import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.util.Arrays;

public class PSM3Digest implements ExtendedDigest {
    private final static int DIGEST_LENGTH = 32; // bytes
    private final static int BYTE_LENGTH = 64; // SM3分组字节数（512/8）
    private final static int BLOCK_SIZE = 16; // SM3分组字数

    private int xOff;
    private int[] W = new int[68];
    private static final int[] T = new int[64]; // Tj值序列

    private byte[] in = new byte[0];

    private byte[] pucID;

    private ECPublicKey publicKey;

    static {
        // Entry i is the first constant rotated left by i. At i = 0 the shift 32 - i is 32, which
        // Java masks to 0, so T[0] is the constant itself.
        for (int i = 0; i < 16; i++) {
            int t = 0x79CC4519;
            T[i] = (t << i) | (t >>> 32 - i);
        }
        // Entries 16 to 63 rotate the second constant by i mod 32, so T[40] is that constant
        // rotated left by 8.
        for (int i = 16; i < 64; i++) {
            int n = i % 32;
            int t = 0x7A879D8A;
            T[i] = (t << n) | (t >>> 32 - n);
        }
    }

    private SdfSDK sdfSDK;

    public PSM3Digest() {
        reset();
        try {
            sdfSDK = new SdfSDK();
            init();
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Device errors here are only printed, so the object comes back without a started hash
     * session.
     */
    public PSM3Digest(SdfSDK sdfSDK, byte[] pucID, ECPublicKey publicKey) {
        reset();
        try {
            this.sdfSDK = sdfSDK;
            init(pucID, publicKey);
        } catch (SdfSDK.SDKException e) {
            e.printStackTrace();
        }
    }

    public PSM3Digest(SdfSDK sdfSDK) {
        this.sdfSDK = sdfSDK;

        try {
            init();
        } catch (SdfSDK.SDKException e) {
            e.printStackTrace();
        }
    }

    public PSM3Digest(PSM3Digest t) {
        copyIn(t);
    }

    private void init() throws SdfSDK.SDKException {
        System.out.println("sm3 init");
        sdfSDK.sm3HashInit();
    }

    /**
     * The ID and key are kept so that copyIn can start an equivalent session.
     */
    private void init(byte[] pucID, ECPublicKey publicKey) throws SdfSDK.SDKException {
        System.out.println("sm3 init with puc id and public key");
        this.pucID = pucID;
        this.publicKey = publicKey;
        sdfSDK.sm3HashInit(pucID, SdkUtils.generateEccPublicKey(publicKey));
    }

    /**
     * The copy opens its own SdfSDK and replays t's buffered input, so its hash covers the same
     * bytes t has seen so far.
     */
    private void copyIn(PSM3Digest t) {
        try {
            sdfSDK = new SdfSDK();
            if (t.publicKey != null) {
                init(t.pucID, t.publicKey);
            } else {
                init();
            }
            update(t.in, 0, t.in.length);
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getAlgorithmName() {
        return "SM3";
    }

    @Override
    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    @Override
    public void update(byte in) {
        update(new byte[]{in}, 0, 1);
    }

    @Override
    public void update(byte[] in, int inOff, int len) {
        // Copying the slice keeps later changes to the caller's array out of the replay buffer.
        byte[] data = Arrays.copyOfRange(in, inOff, inOff + len);
        this.in = Arrays.concatenate(this.in, data);
        try {
            sdfSDK.sm3HashUpdate(data);
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }

    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        try {
            byte[] res = sdfSDK.sm3HashFinal();
            System.arraycopy(res, 0, out, outOff, res.length);
            // The replay buffer is emptied, but init is not called again here.
            this.in = new byte[0];
        } catch (SdfSDK.SDKException e) {
            throw new IllegalStateException(e);
        }
        return DIGEST_LENGTH;
    }

    @Override
    public void reset() {

    }

    @Override
    public int getByteLength() {
        return BYTE_LENGTH;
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
