/*
 * Adapts a caller-supplied CustomAggFunction to the Aggregator contract, taking the aggregator
 * name from getFunName. The function creates and owns the state: newAggValue starts it, addValue
 * folds in a value, combineAggValue merges two partials and getResult produces the answer.
 */
package kd.bos.algo.util;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomAggFunction;

public class CustomizedAggregator extends Aggregator {

    private static final long serialVersionUID = 8649552819877230509L;
    private CustomAggFunction<Object> aggFunc;

    public CustomizedAggregator(CustomAggFunction<Object> aggFunc) {
        super(aggFunc.getFunName());
        this.aggFunc = aggFunc;
    }

    /*
     * source是上次计算结果
     * (non-Javadoc)
     * @see kd.bos.algo.util.Aggregator#appendValue(java.lang.Object, java.lang.Object)
     */
    @Override
    public Object appendValue(Object source, Object value) throws AlgoException {
        // The state is created lazily on the first value. Null values are still passed to
        // addValue, unlike the built-in average and count, which skip them.
        if (source == null)
            source = aggFunc.newAggValue();
        return aggFunc.addValue(source, value);
    }

    /*
     * source是上次计算结果
     * (non-Javadoc)
     * @see kd.bos.algo.util.Aggregator#appendAggregator(java.lang.Object, java.lang.Object)
     */
    @Override
    public Object appendAggregator(Object source, Object source2) throws AlgoException {
        // A null on either side returns the other, so combineAggValue only ever sees two non-null
        // states.
        if (source == null)
            return source2;
        if (source2 == null)
            return source;
        return aggFunc.combineAggValue(source, source2);
    }

    @Override
    public Object getValue(Object source) throws AlgoException {
        // A null state means no value was ever appended, and it yields null without calling
        // getResult.
        if (source == null)
            return source;
        return aggFunc.getResult(source);
    }

    @Override
    public boolean valueIsCompounded() {
        // The custom state is treated as one opaque value rather than a compound one.
        return false;
    }

}
