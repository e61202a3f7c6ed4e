/*
 * Immutable, serializable record of one plan aggregate: the function code, the input field it
 * reads and the alias its result is named by.
 */
package kd.bos.algox.core;

import java.io.Serializable;

/**
 * One aggregate of a plan: function code (AggregatorDataSetX.SUM ...), field and alias.
 */
public class AggField implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int func;

    public final String field;

    public final String alias;

    public AggField(int func, String field, String alias) {
        this.func = func;
        this.field = field;
        this.alias = alias;
    }
}
