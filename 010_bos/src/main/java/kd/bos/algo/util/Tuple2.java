/*
 * Immutable pair of two references, serializable only if both elements are.
 */
package kd.bos.algo.util;

import java.io.Serializable;

/**
 * A pair.
 */
public class Tuple2<T1, T2> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final T1 t1;

    public final T2 t2;

    public Tuple2(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
