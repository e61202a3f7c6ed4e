/*
 * Orders group keys by comparing their elements in turn with AlgoUtil.compareValue. The first
 * unequal element decides, reversed when that position is marked descending. If one key is a
 * prefix of the other, the lengths decide.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Comparator;

import kd.bos.algo.util.AlgoUtil;
import kd.bos.algo.util.ArrayKey;

/**
 * Orders group keys element by element; descs[i] reverses element i. Nulls sort first when
 * ascending.
 */
public class ArrayKeyComparator implements Comparator<ArrayKey> {

    private final boolean[] descs;

    public ArrayKeyComparator(boolean[] descs) {
        this.descs = descs;
    }

    @Override
    public int compare(ArrayKey k1, ArrayKey k2) {
        int len = Math.min(k1.length(), k2.length());
        for (int i = 0; i < len; i++) {
            int r = AlgoUtil.compareValue(k1.get(i), k2.get(i));
            if (r != 0) {
                // When descs is null or shorter than the key, the element at that position sorts
                // ascending.
                return descs != null && i < descs.length && descs[i] ? -r : r;
            }
        }
        // When all shared elements are equal, the shorter key sorts first, so [a] comes before [a,
        // b].
        return Integer.compare(k1.length(), k2.length());
    }
}
