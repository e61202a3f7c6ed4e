/*
 * Immutable slice of source text, given as full text plus offset and length. getText and toString
 * both return just the slice.
 */
package kd.bos.algo.sql.tree;

public final class NodeLocation {
    private final String text;
    private final int begin;
    private final int length;

    public NodeLocation(String text, int begin, int length) {
        this.text = text;
        this.begin = begin;
        this.length = length;
    }

    public NodeLocation(String text) {
        // The single-argument form covers the whole text.
        this(text, 0, text.length());
    }

    public String getText() {
        // For example, text "a > 1" with begin 4 and length 1 returns "1". Out-of-range bounds
        // throw from substring.
        return text.substring(begin, begin + length);
    }

    @Override
    public String toString() {
        return getText();
    }
}
