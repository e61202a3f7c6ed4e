/*
 * Joins a group's values into one string, using a StringBuilder as the state. The first value is
 * appended without a separator and every later value or merged partial is preceded by the
 * separator: e.g. with "," the values a, b and c give "a,b,c". getValue turns the builder into a
 * String.
 */
package kd.bos.algo.util;

import kd.bos.algo.AlgoException;

/**
 * 分组拼接聚合函数GROUP_CONCAT，将分组内的各值以分隔符连接成字符串。
 */
public class GroupConcatAggregator extends Aggregator {

    private String separator;

    private static final long serialVersionUID = 2305426633989695812L;

    /**
     * @param separator 分隔符
     */
    public GroupConcatAggregator(String separator) {
        super("GROUP_CONCAT");
        this.separator = separator;
    }

    @Override
    public Object appendValue(Object source, Object value) throws AlgoException {
        StringBuilder stringBuilder;
        // The first value starts a new builder with no leading separator.
        if (source == null) {
            source = new StringBuilder();
            stringBuilder = (StringBuilder) source;
        } else {
            stringBuilder = (StringBuilder) source;
            stringBuilder.append(separator);
        }
        // A null value is appended as the text "null".
        stringBuilder.append(value);
        return stringBuilder;

    }

    @Override
    public Object appendAggregator(Object source, Object rightAgg) throws AlgoException {
        StringBuilder stringBuilder;
        // With an empty left side the right partial's text is copied into a new builder, otherwise
        // it is joined after a separator: e.g. "a,b" merged with "c" gives "a,b,c".
        if (source == null) {
            source = new StringBuilder();
            stringBuilder = (StringBuilder) source;
        } else {
            stringBuilder = (StringBuilder) source;
            stringBuilder.append(separator);
        }
        stringBuilder.append(rightAgg);
        return stringBuilder;
    }

    @Override
    public Object getValue(Object source) throws AlgoException {
        // An empty group yields null rather than an empty string.
        if (source == null) {
            return null;
        }
        return source.toString();
    }

    @Override
    public boolean valueIsCompounded() {
        return false;
    }

}
