/*
 * Holds the four parts of an SM2 ciphertext (the x and y coordinates, the hash and the encrypted
 * bytes) as an ASN.1 object. It can be built from its parts or parsed from a sequence or DER bytes
 * through getInstance. toASN1Primitive writes the parts back in the order x, y, hash, ciphertext,
 * which is the same order the parser reads them. The getters unwrap the stored ASN.1 values into a
 * BigInteger or byte arrays.
 */
package com.ralvalor.gmssl.crypto.pcie;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * The GM/T 0009 SM2Cipher structure:
 * SEQUENCE { XCoordinate INTEGER, YCoordinate INTEGER, HASH OCTET STRING, CipherText OCTET STRING }.
 */
public class SM2CipherASN1 extends ASN1Object {
    private ASN1Integer xCoordinate;

    private ASN1Integer yCoordinate;

    private ASN1OctetString hash;

    private ASN1OctetString cipherText;

    public SM2CipherASN1(ASN1Integer xCoordinate, ASN1Integer yCoordinate, ASN1OctetString hash,
                         ASN1OctetString cipherText) {
        this.xCoordinate = xCoordinate;
        this.yCoordinate = yCoordinate;
        this.hash = hash;
        this.cipherText = cipherText;
    }

    /**
     * Reads elements 0 to 3 by position. A sequence with fewer than four elements makes
     * getObjectAt throw, and an element of the wrong type makes the matching getInstance throw.
     * Any elements after the fourth are ignored.
     */
    private SM2CipherASN1(ASN1Sequence seq) {
        this(ASN1Integer.getInstance(seq.getObjectAt(0)), ASN1Integer.getInstance(seq.getObjectAt(1)),
                ASN1OctetString.getInstance(seq.getObjectAt(2)), ASN1OctetString.getInstance(seq.getObjectAt(3)));
    }

    /**
     * Takes an SM2CipherASN1, an ASN.1 sequence or its DER bytes; null gives null.
     */
    public static SM2CipherASN1 getInstance(Object obj) {
        if (obj instanceof SM2CipherASN1) {
            return (SM2CipherASN1) obj;
        } else if (obj != null) {
            return new SM2CipherASN1(ASN1Sequence.getInstance(obj));
        }
        return null;
    }

    public BigInteger getxCoordinate() {
        return xCoordinate.getValue();
    }

    public BigInteger getyCoordinate() {
        return yCoordinate.getValue();
    }

    public byte[] getHash() {
        return hash.getOctets();
    }

    public byte[] getCipherText() {
        return cipherText.getOctets();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(xCoordinate);
        v.add(yCoordinate);
        v.add(hash);
        v.add(cipherText);
        return new DERSequence(v);
    }
}
