/*
 * Immutable, serializable description of one column a join outputs, telling which side it comes
 * from and its index there.
 */
package kd.bos.algox.core;

import java.io.Serializable;

/**
 * A field a join selects: its side, name, index in that side's row and output name (the name
 * when no alias is given).
 */
public class JoinSelectedField implements Serializable {

    private static final long serialVersionUID = 1L;

    public final boolean left;

    public final String name;

    public final int fieldIndex;

    public final String alias;

    public JoinSelectedField(boolean left, String name, int fieldIndex, String alias) {
        this.left = left;
        this.name = name;
        this.fieldIndex = fieldIndex;
        // A null alias falls back to name, so (true, "id", 0, null) gives alias "id", and alias is
        // null only when name is.
        this.alias = alias == null ? name : alias;
    }
}
