/*
 * Converts java.security.spec EC parameters into the byte forms the native library takes, using a
 * small DER writer. a builds the explicit domain encoding from the field, the curve coefficients,
 * the optional seed, the generator, the order and the cofactor. encodePoint and decodePoint move
 * points to and from the uncompressed form, and b asks the JDK's EC AlgorithmParameters for a
 * curve name. The helpers unsigned, integer and der produce the fixed-width octets, INTEGERs and
 * tagged lengths that the other methods put together.
 */
package com.ibm.crypto.plus.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/** EC domain parameters: their named curve and their encodings for the native library. */
final class ECParameters {

    // DER object identifiers of the field types and bases (ANSI X9.62)
    private static final byte[] PRIME_FIELD = { 6, 7, 42, -122, 72, -50, 61, 1, 1 };
    private static final byte[] CHARACTERISTIC_TWO_FIELD = { 6, 7, 42, -122, 72, -50, 61, 1, 2 };
    private static final byte[] GN_BASIS = { 6, 9, 42, -122, 72, -50, 61, 1, 2, 3, 1 };
    private static final byte[] TP_BASIS = { 6, 9, 42, -122, 72, -50, 61, 1, 2, 3, 2 };
    private static final byte[] PP_BASIS = { 6, 9, 42, -122, 72, -50, 61, 1, 2, 3, 3 };

    private ECParameters() {
    }

    /** The named curve that the parameters describe, or null when they match none. */
    static v b(ECParameterSpec spec) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(spec);
            // The JDK names the curve for a spec it recognizes; any GeneralSecurityException
            // during the lookup yields null.
            return new v(parameters.getParameterSpec(ECGenParameterSpec.class).getName());
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** DER encoding of the parameters in their explicit form (X9.62 SpecifiedECDomain). */
    static byte[] a(ECParameterSpec spec) {
        EllipticCurve curve = spec.getCurve();
        ECField field = curve.getField();
        byte[] fieldId;
        if (field instanceof ECFieldFp) {
            // For a prime field the result is a SEQUENCE of the field-type OID and the prime p as
            // an INTEGER.
            fieldId = der(0x30, PRIME_FIELD, integer(((ECFieldFp) field).getP()));
        } else {
            int[] ks = ((ECFieldF2m) field).getMidTermsOfReductionPolynomial();
            byte[] m = integer(BigInteger.valueOf(field.getFieldSize()));
            byte[] characteristicTwo;
            // ks is null for a normal basis, whose parameters are a DER NULL (tag 5, length 0); a
            // single middle term means a trinomial basis.
            if (ks == null) {
                characteristicTwo = der(0x30, m, GN_BASIS, new byte[] { 5, 0 });
            } else if (ks.length == 1) {
                characteristicTwo = der(0x30, m, TP_BASIS, integer(BigInteger.valueOf(ks[0])));
            } else {
                // the field lists the middle terms in descending order, the encoding ascending
                characteristicTwo = der(0x30, m, PP_BASIS, der(0x30, integer(BigInteger.valueOf(ks[2])),
                        integer(BigInteger.valueOf(ks[1])), integer(BigInteger.valueOf(ks[0]))));
            }
            fieldId = der(0x30, CHARACTERISTIC_TWO_FIELD, characteristicTwo);
        }
        // Each field element takes ceil(bits/8) bytes: a 256-bit field gives 32, and a 521-bit
        // field gives (521+7)/8 = 66.
        int size = (field.getFieldSize() + 7) / 8;
        byte[] seed = curve.getSeed();
        // The coefficients a and b become OCTET STRINGs (tag 4) of exactly size bytes each.
        byte[] a = der(4, unsigned(curve.getA(), size));
        byte[] b = der(4, unsigned(curve.getB(), size));
        // The seed is optional; when present it goes in as a BIT STRING (tag 3) whose leading 0
        // byte says that no bits are unused.
        byte[] curveSeq = seed == null ? der(0x30, a, b) : der(0x30, a, b, der(3, new byte[] { 0 }, seed));
        // The fields go in this order: version 1, fieldID, curve, base point as an OCTET STRING,
        // order, then cofactor.
        return der(0x30, integer(BigInteger.ONE), fieldId, curveSeq,
                der(4, encodePoint(spec.getGenerator(), curve)), integer(spec.getOrder()),
                integer(BigInteger.valueOf(spec.getCofactor())));
    }

    /** The uncompressed encoding of a curve point. */
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        int size = (curve.getField().getFieldSize() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The byte 0x04 marks the uncompressed form. X and Y follow, each padded to the field
        // size, so a 256-bit curve gives 1 + 32 + 32 = 65 bytes.
        out.write(4);
        out.writeBytes(unsigned(point.getAffineX(), size));
        out.writeBytes(unsigned(point.getAffineY(), size));
        return out.toByteArray();
    }

    static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws InvalidKeyException {
        int size = (curve.getField().getFieldSize() + 7) / 8;
        // Only uncompressed points are read; a compressed or wrongly sized encoding is rejected
        // before any coordinate is parsed.
        if (encoded.length != 1 + 2 * size || encoded[0] != 4) {
            throw new InvalidKeyException("Not an uncompressed point of the curve");
        }
        // Each coordinate is read as an unsigned big-endian number from its fixed slot.
        return new ECPoint(new BigInteger(1, encoded, 1, size), new BigInteger(1, encoded, 1 + size, size));
    }

    private static byte[] unsigned(BigInteger value, int size) {
        // toByteArray is signed and minimal: a 256-bit value with its top bit set comes back as 33
        // bytes with a leading 0, and a small value as fewer than 32 bytes.
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[size];
        // Copying the last n bytes right-aligned drops that sign byte and left-pads short values
        // with zeros.
        int n = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - n, result, size - n, n);
        return result;
    }

    private static byte[] integer(BigInteger value) {
        // The two's-complement minimal form from toByteArray is exactly what a DER INTEGER holds,
        // so it is used unchanged.
        return der(2, value.toByteArray());
    }

    private static byte[] der(int tag, byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // A length below 128 takes one byte. Longer lengths take 0x80 plus a count of length
        // bytes, then the length big-endian; for example, 300 gives 0x82 0x01 0x2C.
        if (length < 0x80) {
            out.write(length);
        } else {
            int n = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                // write keeps only the low 8 bits, so each shift sends one byte of the length.
                out.write(length >>> (8 * i));
            }
        }
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
