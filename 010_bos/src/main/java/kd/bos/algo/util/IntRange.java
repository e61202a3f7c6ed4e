/*
 * Holds a range of len integers starting at begin and iterates over them in order: e.g. begin 5
 * and len 3 yield 5, 6 and 7. The iterator reads the fields each time, so calling set during
 * iteration changes what it returns.
 */
package kd.bos.algo.util;

import java.util.Iterator;

public class IntRange {

    private int begin;

    private int len;

    public IntRange() {
    }

    public IntRange(int begin, int length) {
        this.begin = begin;
        this.len = length;
    }

    public void set(int begin, int length) {
        this.begin = begin;
        this.len = length;
    }

    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {

            private int index = 0;

            @Override
            public boolean hasNext() {
                // A len of zero or less yields no values.
                return index < len;
            }

            @Override
            public Integer next() {

                return begin + (index++);
            }
        };
    }
}
