/*
 * Base span whose label is its simple class name minus a trailing "Span", in brackets.
 * MergeNoneSpan prints as [MergeNone].
 */
package kd.bos.xdb.xpm.metrics.action;

public class ActionSpan {
    protected String getSpanNameSegment() {
        String name = getClass().getSimpleName();
        if (name.endsWith("Span")){
            name = name.substring(0, name.length() - 4);
        }
        return '[' + name + ']';
    }

    @Override
    public String toString() {
        return getSpanNameSegment();
    }
}
