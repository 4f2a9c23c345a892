/*
 * Stand-in for the PCIe card's JNI SDK: no card and no vendor SDK exist here. It does the card's
 * work in software with BouncyCastle, on one card per JVM whose key slots are read from the
 * provisioning file sdf-card.properties on the class path.
 */
package com.ralvalor.pcie.sdf.jni;

import com.ralvalor.pcie.sdf.jni.bean.EccCipher;
import com.ralvalor.pcie.sdf.jni.bean.EccPrivateKey;
import com.ralvalor.pcie.sdf.jni.bean.EccPublicKey;
import com.ralvalor.pcie.sdf.jni.bean.EccSignature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * The SDF calls of GM/T 0018. Each returns 0 on success and a GM/T 0018 error code on failure.
 */
public class SdfApi {
    private static final int SDR_OK = 0;
    private static final int SDR_PARDENY = 0x01000007;
    private static final int SDR_KEYNOTEXIST = 0x01000008;
    private static final int SDR_VERIFYERR = 0x0100000E;
    private static final int SDR_ENCDATAERR = 0x01000016;
    private static final int SDR_INARGERR = 0x0100001D;

    /** Width of the x, y, r, s and k fields in GM/T 0018's C structures. */
    private static final int FIELD_LENGTH = 64;
    private static final int SM4_BLOCK = 16;

    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Set<Long> DEVICES = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * The slots are loaded once, when the class is first initialised. A missing
     * sdf-card.properties or an entry other than sign, enc or password makes that initialisation
     * fail, so no call of this stub can run. A card keeps its keys itself and reads no such file.
     */
    private static final Map<Integer, Slot> SLOTS = loadSlots();

    /** A key pair index of the card: its sign and enc SM2 pairs and its access password. */
    private static class Slot {
        BigInteger signKey;
        ECPoint signPub;
        BigInteger encKey;
        ECPoint encPub;
        byte[] password;
    }

    /** What the card keeps for one session. */
    private static class Session {
        final SM3Digest hash = new SM3Digest();
        final Set<Integer> rights = ConcurrentHashMap.newKeySet();
        final Map<Long, byte[]> keys = new ConcurrentHashMap<>();
    }

    /** Ends a call with a GM/T 0018 error code. */
    private static class CardError extends RuntimeException {
        final int code;

        CardError(int code) {
            this.code = code;
        }
    }

    private interface Operation {
        void run(Session session) throws InvalidCipherTextException;
    }

    /**
     * Runs op on the session; an unknown session or a malformed argument gives SDR_INARGERR.
     */
    private static int call(long hSessionHandle, Operation op) {
        Session session = SESSIONS.get(hSessionHandle);
        if (session == null) {
            return SDR_INARGERR;
        }
        try {
            op.run(session);
            return SDR_OK;
        } catch (CardError e) {
            return e.code;
        } catch (InvalidCipherTextException e) {
            return SDR_ENCDATAERR;
        } catch (RuntimeException e) {
            return SDR_INARGERR;
        }
    }

    private static Map<Integer, Slot> loadSlots() {
        Properties card = new Properties();
        try (InputStream in = SdfApi.class.getResourceAsStream("/sdf-card.properties")) {
            if (in == null) {
                throw new IllegalStateException("sdf-card.properties is not on the class path");
            }
            card.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<Integer, Slot> slots = new ConcurrentHashMap<>();
        for (String name : card.stringPropertyNames()) {
            // slot.N.sign, slot.N.enc or slot.N.password
            String[] part = name.split("\\.");
            Slot slot = slots.computeIfAbsent(Integer.parseInt(part[1]), i -> new Slot());
            String value = card.getProperty(name);
            switch (part[2]) {
                case "sign":
                    slot.signKey = new BigInteger(value, 16);
                    slot.signPub = SM2.getG().multiply(slot.signKey).normalize();
                    break;
                case "enc":
                    slot.encKey = new BigInteger(value, 16);
                    slot.encPub = SM2.getG().multiply(slot.encKey).normalize();
                    break;
                case "password":
                    slot.password = value.getBytes();
                    break;
                default:
                    throw new IllegalStateException("unknown entry in sdf-card.properties: " + name);
            }
        }
        return slots;
    }

    private static <T> T present(T key) {
        if (key == null) {
            throw new CardError(SDR_KEYNOTEXIST);
        }
        return key;
    }

    private static Slot slot(int index) {
        return present(SLOTS.get(index));
    }

    private static void checkRight(Session session, int index) {
        if (!session.rights.contains(index)) {
            throw new CardError(SDR_PARDENY);
        }
    }

    /** Reads a field of any length as an unsigned big-endian number. */
    private static BigInteger number(byte[] value) {
        return new BigInteger(1, value);
    }

    /** A 64-byte field with the value right-aligned after zeros. */
    private static byte[] field(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(FIELD_LENGTH, value);
    }

    private static ECPoint point(EccPublicKey key) {
        return SM2.getCurve().validatePoint(number(key.getX()), number(key.getY()));
    }

    private static void writePoint(ECPoint point, EccPublicKey out) {
        ECPoint p = point.normalize();
        out.setBits(256);
        out.setX(field(p.getAffineXCoord().toBigInteger()));
        out.setY(field(p.getAffineYCoord().toBigInteger()));
    }

    private static long storeKey(Session session, byte[] key) {
        long handle = HANDLES.incrementAndGet();
        session.keys.put(handle, key);
        return handle;
    }

    /**
     * SM2-encrypts data under q into out: C1 as X and Y, C3 as M, C2 as the L bytes of C.
     */
    private static void sm2Encrypt(ECPoint q, byte[] data, EccCipher out) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, SM2), RANDOM));
        byte[] c = engine.processBlock(data, 0, data.length);
        // c = 0x04 || X(32) || Y(32) || C3(32) || C2
        out.setX(field(number(Arrays.copyOfRange(c, 1, 33))));
        out.setY(field(number(Arrays.copyOfRange(c, 33, 65))));
        out.setM(Arrays.copyOfRange(c, 65, 97));
        out.setL(c.length - 97);
        out.setC(Arrays.copyOfRange(c, 97, c.length));
    }

    /**
     * SM4-CBC without padding; the data must be a whole number of blocks.
     */
    private static int sm4Cbc(boolean forEncryption, byte[] key, byte[] iv, byte[] in, int length, byte[] out) {
        if (length % SM4_BLOCK != 0) {
            throw new CardError(SDR_INARGERR);
        }
        BlockCipher cbc = CBCBlockCipher.newInstance(new SM4Engine());
        cbc.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv, 0, SM4_BLOCK));
        for (int off = 0; off < length; off += SM4_BLOCK) {
            cbc.processBlock(in, off, out, off);
        }
        return length;
    }

    public int openDevice(long[] phDeviceHandle) {
        phDeviceHandle[0] = HANDLES.incrementAndGet();
        DEVICES.add(phDeviceHandle[0]);
        return SDR_OK;
    }

    public int openSession(long hDeviceHandle, long[] phSessionHandle) {
        if (!DEVICES.contains(hDeviceHandle)) {
            return SDR_INARGERR;
        }
        phSessionHandle[0] = HANDLES.incrementAndGet();
        SESSIONS.put(phSessionHandle[0], new Session());
        return SDR_OK;
    }

    public int closeSession(long hSessionHandle) {
        return SESSIONS.remove(hSessionHandle) == null ? SDR_INARGERR : SDR_OK;
    }

    public int closeDevice(long hDeviceHandle) {
        return DEVICES.remove(hDeviceHandle) ? SDR_OK : SDR_INARGERR;
    }

    public int generateRandom(long hSessionHandle, int uiLength, byte[] pucRandom) {
        return call(hSessionHandle, s -> {
            byte[] random = new byte[uiLength];
            RANDOM.nextBytes(random);
            System.arraycopy(random, 0, pucRandom, 0, uiLength);
        });
    }

    /**
     * A new SM2 key pair on sm2p256v1; the card keeps neither key.
     */
    public int generateKeyPairEcc(long hSessionHandle, int uiAlgID, int uiKeyBits, EccPublicKey pucPublicKey,
                                  EccPrivateKey pucPrivateKey) {
        return call(hSessionHandle, s -> {
            BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2.getN().subtract(BigInteger.TWO), RANDOM);
            writePoint(SM2.getG().multiply(d), pucPublicKey);
            pucPrivateKey.setBits(256);
            pucPrivateKey.setK(field(d));
        });
    }

    /**
     * Grants the session the use of the slot's private keys when the password is the slot's.
     */
    public int getPrivateKeyAccessRight(long hSessionHandle, int uiKeyIndex, byte[] pucPassword, int uiPwdLength) {
        return call(hSessionHandle, s -> {
            Slot slot = SLOTS.get(uiKeyIndex);
            if (slot == null || slot.password == null
                    || !Arrays.areEqual(slot.password, Arrays.copyOf(pucPassword, uiPwdLength))) {
                throw new CardError(SDR_PARDENY);
            }
            s.rights.add(uiKeyIndex);
        });
    }

    public int releasePrivateKeyAccessRight(long hSessionHandle, int uiKeyIndex) {
        return call(hSessionHandle, s -> s.rights.remove(uiKeyIndex));
    }

    public int sm2ImportSignpri(long hSessionHandle, int uiKeyIndex, EccPrivateKey pucPrivateKey, int uiFlag) {
        return call(hSessionHandle, s ->
                SLOTS.computeIfAbsent(uiKeyIndex, i -> new Slot()).signKey = number(pucPrivateKey.getK()));
    }

    public int sm2ImportEncpri(long hSessionHandle, int uiKeyIndex, EccPrivateKey pucPrivateKey, int uiFlag) {
        return call(hSessionHandle, s ->
                SLOTS.computeIfAbsent(uiKeyIndex, i -> new Slot()).encKey = number(pucPrivateKey.getK()));
    }

    public int sm2ImportSignpub(long hSessionHandle, int uiKeyIndex, EccPublicKey pucPublicKey) {
        return call(hSessionHandle, s ->
                SLOTS.computeIfAbsent(uiKeyIndex, i -> new Slot()).signPub = point(pucPublicKey));
    }

    public int sm2ImportEncpub(long hSessionHandle, int uiKeyIndex, EccPublicKey pucPublicKey) {
        return call(hSessionHandle, s ->
                SLOTS.computeIfAbsent(uiKeyIndex, i -> new Slot()).encPub = point(pucPublicKey));
    }

    public int exportSignPublicKeyEcc(long hSessionHandle, int uiKeyIndex, EccPublicKey pucPublicKey) {
        return call(hSessionHandle, s -> writePoint(present(slot(uiKeyIndex).signPub), pucPublicKey));
    }

    public int exportEncPublicKeyEcc(long hSessionHandle, int uiKeyIndex, EccPublicKey pucPublicKey) {
        return call(hSessionHandle, s -> writePoint(present(slot(uiKeyIndex).encPub), pucPublicKey));
    }

    /**
     * SM2 signature of the digest e in pucData with the slot's sign key; needs the access right.
     */
    public int internalSignEcc(long hSessionHandle, int uiISKIndex, byte[] pucData, int uiDataLength,
                               EccSignature pucSignature) {
        return call(hSessionHandle, s -> {
            checkRight(s, uiISKIndex);
            BigInteger d = present(slot(uiISKIndex).signKey);
            BigInteger n = SM2.getN();
            BigInteger e = number(Arrays.copyOf(pucData, uiDataLength));
            BigInteger k, r, sig;
            do {
                k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
                r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
                sig = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n) || sig.signum() == 0);
            pucSignature.setR(field(r));
            pucSignature.setS(field(sig));
        });
    }

    /**
     * Verifies an SM2 signature of the digest e in pucData; SDR_VERIFYERR when it does not hold.
     */
    public int externalVerifyEcc(long hSessionHandle, int uiAlgID, EccPublicKey pucPublicKey, byte[] pucDataInput,
                                 int uiInputLength, EccSignature pucSignature) {
        return call(hSessionHandle, s -> {
            BigInteger n = SM2.getN();
            BigInteger r = number(pucSignature.getR());
            BigInteger sig = number(pucSignature.getS());
            BigInteger t = r.add(sig).mod(n);
            if (r.signum() > 0 && r.compareTo(n) < 0 && sig.signum() > 0 && sig.compareTo(n) < 0 && t.signum() > 0) {
                ECPoint p = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), sig, point(pucPublicKey), t).normalize();
                BigInteger e = number(Arrays.copyOf(pucDataInput, uiInputLength));
                if (e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r)) {
                    return;
                }
            }
            throw new CardError(SDR_VERIFYERR);
        });
    }

    public int externalEncryptEcc(long hSessionHandle, int uiAlgID, EccPublicKey pucPublicKey, byte[] pucData,
                                  int uiDataLength, EccCipher pucEncData) {
        return call(hSessionHandle, s -> sm2Encrypt(point(pucPublicKey), Arrays.copyOf(pucData, uiDataLength), pucEncData));
    }

    /**
     * Decrypts with the slot's enc key; needs the access right. Writes the plaintext and its
     * length.
     */
    public int internalDecryptEcc(long hSessionHandle, int uiAlgID, int uiISKIndex, EccCipher pucEncData,
                                  byte[] pucData, int[] puiDataLength) {
        return call(hSessionHandle, s -> {
            checkRight(s, uiISKIndex);
            BigInteger d = present(slot(uiISKIndex).encKey);
            byte[] c1 = SM2.getCurve().validatePoint(number(pucEncData.getX()), number(pucEncData.getY())).getEncoded(false);
            byte[] c = Arrays.concatenate(c1, pucEncData.getM(), Arrays.copyOf(pucEncData.getC(), pucEncData.getL()));
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(d, SM2));
            byte[] data = engine.processBlock(c, 0, c.length);
            System.arraycopy(data, 0, pucData, 0, data.length);
            puiDataLength[0] = data.length;
        });
    }

    public int importKey(long hSessionHandle, byte[] pucKey, int uiKeyLength, long[] phKeyHandle) {
        return call(hSessionHandle, s -> phKeyHandle[0] = storeKey(s, Arrays.copyOf(pucKey, uiKeyLength)));
    }

    public int destroyKey(long hSessionHandle, long hKeyHandle) {
        return call(hSessionHandle, s -> present(s.keys.remove(hKeyHandle)));
    }

    /**
     * SM4-CBC encryption with the handle's key, no padding.
     */
    public int encrypt(long hSessionHandle, long hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData,
                       int uiDataLength, byte[] pucEncData, int[] puiEncDataLength) {
        return call(hSessionHandle, s -> puiEncDataLength[0] =
                sm4Cbc(true, present(s.keys.get(hKeyHandle)), pucIV, pucData, uiDataLength, pucEncData));
    }

    /**
     * SM4-CBC decryption with the handle's key, no padding.
     */
    public int decrypt(long hSessionHandle, long hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucEncData,
                       int uiEncDataLength, byte[] pucData, int[] puiDataLength) {
        return call(hSessionHandle, s -> puiDataLength[0] =
                sm4Cbc(false, present(s.keys.get(hKeyHandle)), pucIV, pucEncData, uiEncDataLength, pucData));
    }

    /**
     * Starts SM3 on the session. Given a public key and an ID, the hash starts with the SM2 value
     * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA).
     */
    public int hashInit(long hSessionHandle, int uiAlgID, EccPublicKey pucPublicKey, byte[] pucID, int uiIDLength) {
        return call(hSessionHandle, s -> {
            s.hash.reset();
            if (pucPublicKey != null && uiIDLength > 0) {
                ECPoint q = point(pucPublicKey);
                SM3Digest z = new SM3Digest();
                z.update((byte) (uiIDLength * 8 >> 8));
                z.update((byte) (uiIDLength * 8));
                z.update(pucID, 0, uiIDLength);
                for (ECFieldElement e : new ECFieldElement[]{SM2.getCurve().getA(), SM2.getCurve().getB(),
                        SM2.getG().getAffineXCoord(), SM2.getG().getAffineYCoord(),
                        q.getAffineXCoord(), q.getAffineYCoord()}) {
                    byte[] encoded = e.getEncoded();
                    z.update(encoded, 0, encoded.length);
                }
                byte[] value = new byte[z.getDigestSize()];
                z.doFinal(value, 0);
                s.hash.update(value, 0, value.length);
            }
        });
    }

    public int hashUpdate(long hSessionHandle, byte[] pucData, int uiDataLength) {
        return call(hSessionHandle, s -> s.hash.update(pucData, 0, uiDataLength));
    }

    public int hashFinal(long hSessionHandle, byte[] pucHash, int[] puiHashLength) {
        return call(hSessionHandle, s -> puiHashLength[0] = s.hash.doFinal(pucHash, 0));
    }

    /**
     * A random session key of uiKeyBits, SM2-encrypted under the slot's enc public key into
     * pucKey, under a new handle.
     */
    public int generateKeyWithIpkEcc(long hSessionHandle, int uiIPKIndex, int uiKeyBits, EccCipher pucKey,
                                     long[] phKeyHandle) {
        return call(hSessionHandle, s -> {
            ECPoint q = present(slot(uiIPKIndex).encPub);
            byte[] key = new byte[uiKeyBits / 8];
            RANDOM.nextBytes(key);
            sm2Encrypt(q, key, pucKey);
            phKeyHandle[0] = storeKey(s, key);
        });
    }

    /**
     * SGD_SM4_MAC: SM4 CBC-MAC with the handle's key and the first 16 bytes of pucIV.
     */
    public int calculateMac(long hSessionHandle, long hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData,
                            int uiDataLength, byte[] pucMac, int[] puiMacLength) {
        return call(hSessionHandle, s -> {
            CBCBlockCipherMac mac = new CBCBlockCipherMac(new SM4Engine(), SM4_BLOCK * 8);
            mac.init(new ParametersWithIV(new KeyParameter(present(s.keys.get(hKeyHandle))), pucIV, 0, SM4_BLOCK));
            mac.update(pucData, 0, uiDataLength);
            puiMacLength[0] = mac.doFinal(pucMac, 0);
        });
    }

    /**
     * HMAC-SM3 of the data under the key.
     */
    public int sm3Hmac(long hSessionHandle, byte[] pucData, int uiDataLength, byte[] pucKey, int uiKeyLength,
                       byte[] pucMac) {
        return call(hSessionHandle, s -> {
            HMac hmac = new HMac(new SM3Digest());
            hmac.init(new KeyParameter(pucKey, 0, uiKeyLength));
            hmac.update(pucData, 0, uiDataLength);
            hmac.doFinal(pucMac, 0);
        });
    }
}
