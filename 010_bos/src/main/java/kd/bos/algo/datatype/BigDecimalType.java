/*
 * Describes BigDecimal columns and encodes each value as a length-coded unscaled BigInteger
 * followed by an int scale. Length codes 0 to 3 stand for null, zero, one and ten and carry no
 * bytes; any larger code is the byte count plus 4. The zero, one and ten shortcuts are taken only
 * when the value is the very same constant object (== comparison), so an equal but distinct value
 * such as new BigDecimal("1") takes the general path.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BigDecimalType extends FractionalType {
	
	private static final long serialVersionUID = 4626196577863060845L;
	/**
	 * These defaults are exposed only through getters and are not used by write or read.
	 */
	private int precision = 23;
	private int scale = 10;
	
	public BigDecimalType() {
		super(BigDecimalTypeOrdinal, "BigDecimal");
	}
	
	@Override
	public int getFixedSize() {
		return 0;
	}
	
	@Override
	public int guessHeapSize(Object value) {
		if (value == null) {
			// Heap size is a flat guess: 4 for null and 50 for any value, whatever its digits.
			return  4;
		}
		return 50;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public int getScale() {
		return scale;
	}
	
	@Override
	public Class<?> getJavaType() {
		return BigDecimal.class;
	}
	
	@Override
	protected int getCompatibleLevel() {
		return 4;
	}
	
	@Override
	public void write(Object value, DataOutput target) throws IOException {
		// Null writes only code 0 and no scale, and read returns right after that code, so the two
		// stay in step.
		if (value == null) {
			writeBigInteger(null, target);
			return;
		}
		
		// Reference comparison: only the shared constant itself takes this shortcut.
		if (value == BigDecimal.ZERO) {
			writeBigInteger(BigInteger.ZERO, target);
			target.writeInt(0);
			return;
		}
		
		if (value == BigDecimal.ONE) {
			writeBigInteger(BigInteger.ONE, target);
			target.writeInt(0);
			return;
		}

		if (value == BigDecimal.TEN) {
			writeBigInteger(BigInteger.TEN, target);
			target.writeInt(0);
			return;
		}
		
		BigDecimal bd = (BigDecimal)value;
		// Example: 12.50 has unscaled value 1250 and scale 2, so this writes int 6 (2 bytes + 4),
		// then bytes 0x04 0xE2, then int 2.
		writeBigInteger(bd.unscaledValue(), target);
		target.writeInt(bd.scale());
	}

	@Override
	public Object read(DataInput source) throws IOException {
		BigInteger unscaledValue = readBigInteger(source);
		if (unscaledValue == null) return null;
		int scale = source.readInt();
		// Only a scale of 0 maps back to the shared constants; an unscaled value of ten with scale
		// 1 becomes new BigDecimal(10, 1), i.e. 1.0.
		if (scale == 0) {
			if (unscaledValue == BigInteger.ZERO) {
				return BigDecimal.ZERO;
			}
			
			if (unscaledValue == BigInteger.ONE) {
				return BigDecimal.ONE;
			}
			
			if (unscaledValue == BigInteger.TEN) {
				return BigDecimal.TEN;
			}
		}
		
		return new BigDecimal(unscaledValue, scale);
	}
	
	public static void writeBigInteger(BigInteger value, DataOutput target) throws IOException {
		if (value == null) {
			target.writeInt(0);
			return;
		}
		
		if (value == BigInteger.ZERO) {
			target.writeInt(1);
			return;
		}
		
		if (value == BigInteger.ONE) {
			target.writeInt(2);
			return;
		}

		if (value == BigInteger.TEN) {
			target.writeInt(3);
			return;
		}
		
		byte[] bytes = value.toByteArray();
		// Adding 4 keeps real lengths clear of codes 0–3, and toByteArray always returns at least
		// one byte.
		target.writeInt(bytes.length + 4);
		target.write(bytes);
	}
	
	public static BigInteger readBigInteger(DataInput source) throws IOException {
		int len = source.readInt();
		// Any other value below 4, such as a negative one, falls through and fails when the array
		// is sized.
		if (len < 4) {
			switch (len) {
			case 0:
				return null;
			case 1:
				return BigInteger.ZERO;
			case 2:
				return BigInteger.ONE;
			case 3:
				return BigInteger.TEN;
			}
		}
		
		byte[] bytes = new byte[len - 4];
		source.readFully(bytes);
		
		return new BigInteger(bytes);
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		write(value, (DataOutput )output);
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		return read((DataInput)input);
	}
}
