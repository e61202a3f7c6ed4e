/*
 * Holds a row count with an optional starting offset and renders them as a "limit" clause.
 * Equality compares all three fields.
 */
package kd.bos.algo.sql.tree;

public class Limit
{
    private int start;
    private int length;
    private boolean hasStart;

    public Limit(int length)
    {
        this.length = length;
        // hasStart records whether an offset was given, because start alone stays 0 when it was
        // not.
        hasStart = false;
    }

    public Limit(int start, int length)
    {
        this.start = start;
        this.length = length;
        hasStart = true;
    }

    public String toString()
    {
        // For example, Limit(10, 20) renders "limit 10,20" and Limit(5) renders "limit 5".
        return "limit " + (hasStart ? "" + start + "," + length : "" + length);
    }

    public int getLength()
    {
        return length;
    }

    public int getStart()
    {
        return start;
    }

    @Override public boolean equals(Object x)
    {
        // The null check is redundant with instanceof, which is already false for null.
        if (x == null || !(x instanceof Limit))
            return false;
        Limit limit = (Limit)x;
        // hasStart keeps Limit(5) distinct from Limit(0, 5), even though both have start 0 and
        // length 5.
        return start == limit.start && length == limit.length
            && hasStart == limit.hasStart;
    }
}
