/*
 * Dotted-name value, built only through the static factory of.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A dotted name such as db.table.
 */
public final class QualifiedName {

    private final List<String> parts;

    private QualifiedName(List<String> parts) {
        this.parts = parts;
    }

    public static QualifiedName of(String... parts) {
        // Arrays.asList wraps the caller's array without copying, so later writes to that array
        // show up in parts.
        return new QualifiedName(java.util.Arrays.asList(parts));
    }

    public List<String> getParts() {
        return parts;
    }

    @Override
    public String toString() {
        // Joins the parts with dots; for example, the parts db and table give db.table.
        return String.join(".", parts);
    }
}
