/*
 * Writes a BigDecimal as its unscaled BigInteger followed by an int scale, and reads them back in
 * the same order. The BigInteger goes through writeBigInteger, whose leading int doubles as a tag:
 * 0 for null, 1 to 3 for the shared ZERO, ONE and TEN instances, and otherwise the byte length
 * plus four. A null BigDecimal writes only the tag, with no scale.
 */
package kd.bos.algo.util.types;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.algo.util.memory.DataInputView;
import kd.bos.algo.util.memory.DataOutputView;

public class BigDecimalSerializer extends TypeSerializer<BigDecimal> {
    public static final BigDecimalSerializer INSTANCE = new BigDecimalSerializer();

    @Override
    public void serialize(BigDecimal value, DataOutputView target) throws IOException {
        if (value == null) {
            writeBigInteger(null, target);
            return;
        } else if (value == BigDecimal.ZERO) {
            writeBigInteger(BigInteger.ZERO, target);
            target.writeInt(0);
            return;
        } else if (value == BigDecimal.ONE) {
            writeBigInteger(BigInteger.ONE, target);
            target.writeInt(0);
            return;
        } else if (value == BigDecimal.TEN) {
            writeBigInteger(BigInteger.TEN, target);
            target.writeInt(0);
            return;
        }
        BigDecimal bd = value;
        writeBigInteger(bd.unscaledValue(), target);
        target.writeInt(bd.scale());
    }

    @Override
    public BigDecimal deserialize(DataInputView source) throws IOException {
        BigInteger unscaledValue = readBigInteger(source);
        if (unscaledValue == null) {
            return null;
        }
        int scale = source.readInt();
        // Only scale 0 maps back to the shared constants. readBigInteger returns the BigInteger
        // constants for tags 1 to 3, so these identity checks match them.
        if(scale == 0) {
            if (unscaledValue== BigInteger.ZERO) {
                return BigDecimal.ZERO;
            } else if (unscaledValue== BigInteger.ONE) {
                return BigDecimal.ONE;
            } else if (unscaledValue== BigInteger.TEN) {
                return BigDecimal.TEN;
            }
        }
        return new BigDecimal(unscaledValue, scale);
    }

    public static void writeBigInteger(BigInteger value, DataOutput target) throws IOException {
        if (value == null) {
            target.writeInt(0);
            return;
        } else if (value == BigInteger.ZERO) {
            target.writeInt(1);
            return;
        } else if (value == BigInteger.ONE) {
            target.writeInt(2);
            return;
        } else if (value == BigInteger.TEN) {
            target.writeInt(3);
            return;
        }
        byte[] bytes = value.toByteArray();
        // The length is offset by four so real lengths never collide with tags 0 to 3; 255 encodes
        // as the two bytes 00 FF, written after the int 6.
        target.writeInt(bytes.length+4);
        target.write(bytes);
    }

    public static BigInteger readBigInteger(DataInput source) throws IOException {
        int len = source.readInt();
        switch (len) {
            case 0: return null;
            case 1: return BigInteger.ZERO;
            case 2: return BigInteger.ONE;
            case 3: return BigInteger.TEN;
        }
        // Undo the offset: a stored 6 reads two bytes.
        byte[] bytes = new byte[len-4];
        source.readFully(bytes);
        return new BigInteger(bytes);
    }
}
