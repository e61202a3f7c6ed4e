/*
 * Chooses between the two column storages by comparing estimated sizes: four bytes per row for a
 * value list against eight bytes per 64 rows for each distinct value's bit column. convert returns
 * either the vector unchanged or a copy in the other form.
 */
package kd.bos.algo.util.columnbased.impl;

public class VectorConverter {
	public static Vector convert(Vector vector) {
		if (vector instanceof ShareObjectVector) {
			return convertShareObjectVector((ShareObjectVector) vector);
		} else if (vector instanceof BitmapVector) {
			return convertBitmapVector((BitmapVector) vector);
		}
		// Vector types other than these two yield null.
		return null;
	}

	/**
	 * True when bit columns are estimated smaller: size 100 with 3 distinct values gives 3*8*2=48
	 * against 400. For a size that is a multiple of 64, the two sides meet at 32 distinct values.
	 */
	public static boolean shouldConvertShareObjectVector(ShareObjectVector vector) {
		int cardinality = vector.getCardinality();
		int size = vector.getSize();
		int capacity1 = size * 4;
		int capacity2 = cardinality * 8 * (size % 64 == 0 ? size / 64 : size / 64 + 1);
		return capacity2 < capacity1;
	}

	/**
	 * The mirror test: size 100 with 30 distinct values gives 30*8*2=480 against 400, so the
	 * bitmap form converts back; equal estimates convert neither way.
	 */
	public static boolean shouldConvertBitmapVector(BitmapVector vector) {
		int cardinality = vector.getCardinality();
		int size = vector.getSize();
		int capacity1 = size * 4;
		int capacity2 = cardinality * 8 * (size % 64 == 0 ? size / 64 : size / 64 + 1);
		return capacity2 > capacity1;
	}

	public static boolean shouldConvertVector(Vector vector) {
		if (vector instanceof ShareObjectVector) {
			return shouldConvertShareObjectVector((ShareObjectVector) vector);
		} else if (vector instanceof BitmapVector) {
			return shouldConvertBitmapVector((BitmapVector) vector);
		}
		return false;
	}

	public static Vector convertShareObjectVector(ShareObjectVector vector) {
		if (shouldConvertShareObjectVector(vector)) {
			return new BitmapVector(vector.iterator());
		} else {
			return vector;
		}
	}

	public static Vector convertBitmapVector(BitmapVector vector) {
		if (shouldConvertBitmapVector(vector)) {
			return new ShareObjectVector(vector.iterator());
		} else {
			return vector;
		}
	}
}
