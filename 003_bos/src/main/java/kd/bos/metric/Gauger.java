/*
 * Holds a replaceable supplier and returns its current result as the gauge value, or null while no
 * supplier is set.
 */
package kd.bos.metric;

import java.util.function.Supplier;

/**
 * 仪表盘类的封装。
 * @param <T>
 */
public class Gauger<T> implements  Gauge<T> {

    private Supplier<T> sp;

    @Override
    public T getValue() {
        return sp == null ? null : sp.get();
    }

    public void setValueSupplier(Supplier<T> sp) {
        this.sp = sp;
    }
}
