/*
 * Filter node that passes rows through with the source's schema unchanged. The condition is either
 * an expression string with optional named parameters or a FilterFunction, and only the one given
 * is set.
 */
package kd.bos.algox.core;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;

/**
 * Filter
 */
public class FilterDataSetX extends AbstractDataSetX {

    private String expr;

    private FilterFunction func;

    private Map<String, Object> params;

    public FilterDataSetX(JobContext context, DataSetX source, String expr, Map<String, Object> params) {
        super(context, source);
        this.expr = expr;
        this.params = params;
    }

    /**
     * Hands the source schema to the function at once, which forces the upstream schema to be
     * computed when the node is built; a null func fails here.
     */
    public FilterDataSetX(JobContext context, DataSetX source, FilterFunction func) {
        super(context, source);
        this.func = func;
        func.setSourceRowMeta(source.getRowMeta());
    }

    @Override
    protected RowMeta createRowMeta() {
        return ((AbstractDataSetX) getSource()).getRowMeta();
    }

    public String getExpr() {
        return expr;
    }

    public FilterFunction getFunc() {
        return func;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
