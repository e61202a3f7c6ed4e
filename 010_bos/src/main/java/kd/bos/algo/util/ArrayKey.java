/*
 * Wraps an Object array as a hash-map key and sort key, using the array contents for equality. The
 * hash is computed once at construction and cached, while equals reads the array each time, so the
 * array must not change after the key is built. compareTo orders two keys element by element with
 * nulls first and numbers compared by value.
 */
package kd.bos.algo.util;

import java.util.Arrays;

import kd.bos.algo.AlgoException;

public final class ArrayKey {

    public ArrayKey(Object[] array) {
        super();
        this.array = array;
        // The array is stored without copying, so the caller must not modify it later or hashCode
        // would no longer match equals.
        this.hash = Arrays.hashCode(array);
    }

    @Override
    public boolean equals(Object x) {
        // Any non-null argument that is not an ArrayKey throws ClassCastException.
        return x != null && Arrays.equals(array, ((ArrayKey) x).array);
    }

    @Override
    public int hashCode(){
        return hash;
    }

    public Object get(int index) {
        return array[index];
    }

    public Object[] getArray() {
        return array;
    }

    public int length() {
        return array.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(array);
    }

    public int compareTo(ArrayKey arrayKey) {
        Object[] array1 = arrayKey.getArray();
        // Walks the positions of this key only, so the other key must be at least as long and any
        // extra trailing elements in it are not compared.
        for (int i = 0; i < array.length; i++) {
            Object o1 = array[i];
            Object o2 = array1[i];
            if (o1 == null) {
                if (o2 == null) {
                    continue;
                }
                return -1;
            } else if (o2 == null) {
                return 1;
            }
            // Numbers compare by value: e.g. [1, "b"] against [1L, "a"] ties on the first element
            // and returns positive on the second.
            if (o1 instanceof Number && o2 instanceof Number) {
                int r = AlgoUtil.compareNumber((Number) o1, (Number) o2);
                if (r != 0) {
                    return r;
                }
                continue;
            } else if (o1 instanceof Number && !(o2 instanceof Number)) {
                throw new AlgoException("Value not compatible,"
                        + o1 + "(" + o1.getClass() + ")"
                        + "<>"
                        + o2 + "(" + o2.getClass() + ")");
            } else if (!(o1 instanceof Number) && o2 instanceof Number) {
                throw new AlgoException("Value not compatible,"
                        + o1 + "(" + o1.getClass() + ")"
                        + "<>"
                        + o2 + "(" + o2.getClass() + ")");
            } else if (o1 instanceof Comparable) {
                int r = ((Comparable) o1).compareTo(o2);
                if (r != 0) {
                    return r;
                }
            }else
                throw new AlgoException("Value not be comparable:" + o1);
        }
        return 0;
    }

    /**
     * Shared zero-length key, whose cached hash is 1 as Arrays.hashCode gives for an empty array.
     */
    public static final ArrayKey empty = new ArrayKey(new Object[0]);

    private Object[] array;

    private int hash;

}
