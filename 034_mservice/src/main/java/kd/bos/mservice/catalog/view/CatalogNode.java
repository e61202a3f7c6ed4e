/*
 * Builds a tree of package-name segments, each node holding its name and its children in insertion
 * order.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A package tree: addPackage("kd.bos.service") adds the path kd → bos → service under this node,
 * sharing nodes already there.
 */
public class CatalogNode {

    private final String name;
    private final List<CatalogNode> children = new ArrayList<>(2);

    public CatalogNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<CatalogNode> getChildren() {
        return children;
    }

    /**
     * Null or empty adds nothing. Example: after addPackage("kd.bos.a") and
     * addPackage("kd.bos.b"), this node has one child kd, whose single child bos has the children
     * a and b.
     */
    public void addPackage(String pkg) {
        if (pkg == null || pkg.isEmpty()) {
            return;
        }
        CatalogNode node = this;
        for (String part : pkg.split("\\.")) {
            node = node.child(part);
        }
    }

    /**
     * Searches the children by name and creates and appends the child only when none matches, so
     * each name appears at most once on a level.
     */
    private CatalogNode child(String childName) {
        for (CatalogNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        CatalogNode child = new CatalogNode(childName);
        children.add(child);
        return child;
    }
}
