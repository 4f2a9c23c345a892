/*
 * Turns JCA elliptic-curve keys, or raw big-endian integers, into EccPublicKey and EccPrivateKey
 * objects whose coordinates and scalar are always exactly 32 bytes. It also loads keys from an
 * X.509 certificate or a PKCS#12 keystore, and re-expresses JCA keys as Bouncy Castle lightweight
 * key parameters. A typical path is getPrivateKeyFromP12, then generateEccPrivateKey(PrivateKey),
 * then generateEccPrivateKey(byte[]), and finally filterByteArray for the padding. The generate
 * methods also print progress and hex dumps to standard output.
 */
package com.ralvalor.pcie.sdf;

import com.ralvalor.pcie.sdf.jni.bean.EccPrivateKey;
import com.ralvalor.pcie.sdf.jni.bean.EccPublicKey;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public class SdkUtils {
    /**
     * 256 bits gives the 32-byte width that filterByteArray pads or trims to, and it is also the
     * bit length passed into each key object.
     */
    public static final int ECC_KEY_BITS = 256;

    /**
     * 将源字节数组转换为十六进制ASCII码表示<br>
     */
    public static String getHexBinary(final byte[] src) {
        final char[] hexCode = "0123456789ABCDEF".toCharArray();
        // 10进制转16进制
        final StringBuilder r = new StringBuilder(src.length * 2);
        
        // 逐个转换
        for (final byte b : src) {
            // The high nibble comes first and the low nibble second, and masking after the shift
            // undoes sign extension. For example, byte 0xFF (-1) shifted right by 4 is still -1,
            // and masking with 0xF gives 15, which is 'F'.
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        
        return r.toString();
    }

    /**
     * 打印16进制数据
     */
    public static void printHexBinary(String message, byte[] data) {
        System.out.println(message + " >> len : " + data.length + " data : " + getHexBinary(data));
    }

    /**
     * 生成 ECCPUBLICKEYBLOB
     * @param publicKey
     */
    public static EccPublicKey generateEccPublicKey(PublicKey publicKey) {
        System.out.println("generateEccPublicKey");
        ECPublicKey pubk = (ECPublicKey) publicKey;
        // BigInteger.toByteArray gives minimal two's-complement bytes, so the result is 33 bytes
        // when the top bit is set (a leading 0x00 sign byte) or fewer than 32 when leading bytes
        // are zero. The overload below normalises both cases.
        return generateEccPublicKey(pubk.getW().getAffineX().toByteArray(),
                pubk.getW().getAffineY().toByteArray());
    }

    /**
     * 生成 ECCPUBLICKEYBLOB
     * @param x
     * @param y
     */
    public static EccPublicKey generateEccPublicKey(byte[] x, byte[] y) {
        System.out.println("generateEccPublicKey");
        EccPublicKey pucPublicKey = new EccPublicKey(ECC_KEY_BITS, filterByteArray(x), filterByteArray(y));
        printHexBinary("EccPublicKey x", pucPublicKey.getX());
        printHexBinary("EccPublicKey y", pucPublicKey.getY());
        System.out.println();
        return pucPublicKey;
    }

    /**
     * 生成 ECCPRIVATEKEYBLOB
     * @param privateKey
     */
    public static EccPrivateKey generateEccPrivateKey(PrivateKey privateKey) {
        System.out.println("generateEccPrivateKey");
        ECPrivateKey prik = (ECPrivateKey) privateKey;
        // S has the same variable length as the public coordinates, so it goes through the same
        // 32-byte normalisation.
        return generateEccPrivateKey(prik.getS().toByteArray());
    }

    /**
     * 生成 ECCPRIVATEKEYBLOB
     * @param k
     */
    public static EccPrivateKey generateEccPrivateKey(byte[] k) {
        System.out.println("generateEccPrivateKey");
        EccPrivateKey pucPrivateKey = new EccPrivateKey(ECC_KEY_BITS, filterByteArray(k));
        System.out.println();
        return pucPrivateKey;
    }

    /**
     * 取字节数组末尾32字节，不足时左侧补0
     * @param ss
     */
    public static byte[] filterByteArray(byte[] ss) {
        int len = ECC_KEY_BITS / 8;
        byte[] bs = new byte[len];
        Arrays.fill(bs, (byte) 0x00);
        // Keeps the low-order end of the number. A 33-byte input copies its last 32 bytes,
        // dropping the sign byte. A 31-byte input lands in bs[1..31] with bs[0] left as 0. An
        // empty input yields 32 zero bytes.
        int copy = Math.min(ss.length, len);
        System.arraycopy(ss, ss.length - copy, bs, len - copy, copy);
        return bs;
    }

    /**
     * 取字节数组末尾len字节，不足时左侧补0
     * @param ss
     * @param len
     */
    public static byte[] filterByteArray(byte[] ss, int len) {
        byte[] bs = new byte[len];
        Arrays.fill(bs, (byte) 0x00);
        // This works the same as the 32-byte version, but a negative len throws
        // NegativeArraySizeException when the array is allocated.
        int copy = Math.min(ss.length, len);
        System.arraycopy(ss, ss.length - copy, bs, len - copy, copy);
        return bs;
    }

    /**
     * 从证书中获取公钥
     * @param path
     */
    public static PublicKey getPublicKeyFromCer(String path) throws Exception {
        // The path is looked up on the system class path first and only then treated as a file
        // path. If neither resolves, FileInputStream throws FileNotFoundException.
        InputStream inputStream = ClassLoader.getSystemResourceAsStream(path);
        // 如果证书不存则判断是否为盘符格式路径
        if (inputStream == null) {
            inputStream = new FileInputStream(path);
        }
        // The "BC" provider must already be registered, or getInstance throws
        // NoSuchProviderException.
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(inputStream);
        return certificate.getPublicKey();
    }
    /**
     * 从keystore中获取第一个证书公钥
     * @param filename
     * @param pw
     */
    public static PublicKey getPublicKeyFromP12(String filename, char[] pw) throws Exception {
        KeyStore kse = getKeyStoreFromP12(filename, pw);
        // Only the first alias the keystore enumerates is used. For an empty keystore, nextElement
        // throws NoSuchElementException.
        String alias = kse.aliases().nextElement();
        // 获取证书公钥
        return kse.getCertificate(alias).getPublicKey();
    }
    /**
     * 从keystore获取第一个私钥
     * @param filename
     * @param pw
     */
    public static PrivateKey getPrivateKeyFromP12(String filename, char[] pw) throws Exception {
        KeyStore kse = getKeyStoreFromP12(filename, pw);
        String alias = kse.aliases().nextElement();
        // 获取私钥
        return (PrivateKey) kse.getKey(alias, pw);
    }
    /**
     * 获取KeyStore
     * @param filename
     * @param pw
     */
    public static KeyStore getKeyStoreFromP12(String filename, char[] pw) throws Exception {
        KeyStore kse = KeyStore.getInstance("pkcs12", "BC");
        InputStream inputStream = ClassLoader.getSystemResourceAsStream(filename);
        // 如果p12不存则判断是否为盘符格式路径
        if (inputStream == null) {
            inputStream = new FileInputStream(filename);
        }
        // Uses the same classpath-then-file lookup as getPublicKeyFromCer.
        kse.load(inputStream, pw);
        return kse;
    }

    public static AsymmetricKeyParameter getECPublicKeyParameters(PublicKey publicKey) throws IOException {
        // The key is rebuilt from its DER SubjectPublicKeyInfo encoding, so any JCA key with an
        // X.509 encoding can be converted.
        return PublicKeyFactory.createKey(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
    }

    public static AsymmetricKeyParameter getECPrivateKeyParameters(PrivateKey privateKey)
            throws IOException {
        // The key is rebuilt from its PKCS#8 PrivateKeyInfo encoding.
        return PrivateKeyFactory.createKey(PrivateKeyInfo.getInstance(privateKey.getEncoded()));
    }
}
