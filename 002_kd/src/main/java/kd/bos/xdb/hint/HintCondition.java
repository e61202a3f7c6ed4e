/*
 * Holds one filter condition from a hint, made of a lowercased field name, a FilterType and a
 * value, and converts itself to and from a compact colon-separated string. That string holds the
 * field, the FilterType name, a one-letter value kind and the value, so fromJson can rebuild the
 * value with the type toJson recorded.
 */
package kd.bos.xdb.hint;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    final String field;
    final FilterType filterType;
    final Object value;

    /**
     * The operator text is trimmed and lowercased before matching, so " NOT IN " maps to
     * not_in_range; any other text throws UnsupportedOperationException.
     */
    public HintCondition(String field, String cp, Object value) {
        this.field = field.toLowerCase();
        this.value = value;
        switch (cp.trim().toLowerCase()) {
            case "=":
                filterType = FilterType.eq;
                break;
            case "!=":
                filterType = FilterType.not_eq;
                break;
            case ">":
                filterType = FilterType.gt;
                break;
            case ">=":
                filterType = FilterType.ge;
                break;
            case "<":
                filterType = FilterType.lt;
                break;
            case "<=":
                filterType = FilterType.le;
                break;
            case "between":
                filterType = FilterType.between_and;
                break;
            case "not between":
                filterType = FilterType.not_between_and;
                break;
            case "in":
                filterType = FilterType.in_range;
                break;
            case "not in":
                filterType = FilterType.not_in_range;
                break;
            case "like":
                filterType = FilterType.like;
                break;
            case "not like":
                filterType = FilterType.not_like;
                break;
            default:
                throw new UnsupportedOperationException("Hint condition not support filter type: " + cp);
        }
    }

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field.toLowerCase();
        this.filterType = filterType;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return field + ' ' + filterType.getCP() + ' ' + value;
    }

    /**
     * The value must be non-null because its class picks the kind letter; for example field "fid",
     * eq and the Long 5 give "fid:eq:n:5", and a Date is written as its epoch milliseconds.
     */
    String toJson() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(field).append(':').append(filterType.name()).append(':');
        Class<?> cls = value.getClass();
        if (Number.class.isAssignableFrom(cls)) {
            sb.append('n').append(':');
            sb.append(JSON.toJSONString(this.value));
        } else if (Date.class.isAssignableFrom(cls)) {
            sb.append('d').append(':');
            sb.append(((Date) this.value).getTime());
        } else if (cls == String.class) {
            sb.append('s').append(':');
            sb.append(this.value);
        } else {
            sb.append('o').append(':');
            sb.append(JSON.toJSONString(this.value));
        }
        return sb.toString();
    }

    /**
     * Only the first three colons act as separators, so a string or JSON value may itself contain
     * colons, while the field and the FilterType name must not.
     */
    static HintCondition fromJson(String s) {
        int p = s.indexOf(':');
        String field = s.substring(0, p);

        s = s.substring(p + 1);
        p = s.indexOf(':');
        FilterType filterType = FilterType.valueOf(s.substring(0, p));

        s = s.substring(p + 1);
        p = s.indexOf(':');
        String type = s.substring(0, p);

        s = s.substring(p + 1);
        Object value;
        // The kinds n and o, and any unknown letter, are read back with JSON.parse; s keeps the
        // remaining text as the string and d rebuilds a Date from milliseconds.
        switch (type.charAt(0)) {
            case 'n':
                value = JSON.parse(s);
                break;
            case 's':
                value = s;
                break;
            case 'd':
                value = new Date(Long.parseLong(s));
                break;
            default:
                value = JSON.parse(s);
        }

        return new HintCondition(field, filterType, value);
    }
}
