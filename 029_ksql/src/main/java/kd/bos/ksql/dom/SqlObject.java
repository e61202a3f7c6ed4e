/*
 * The root of the tree node types. It gives each node an attribute map created on first use and a
 * clone that copies that map.
 */
package kd.bos.ksql.dom;

import java.util.HashMap;
import java.util.Map;
import kd.bos.ksql.visitor.TreeNode;

/**
 * Base of every node of the KSQL statement tree: extended attributes and a shallow clone.
 */
public abstract class SqlObject implements TreeNode, Cloneable, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private Map extAttrs;

	/**
	 * The map is created on first access, so a node never asked for attributes carries none.
	 * Callers get the live map and may change it.
	 */
	public Map extendedAttributes() {
		if (extAttrs == null) {
			extAttrs = new HashMap();
		}
		return extAttrs;
	}

	public void addExtAttr(String key, Object value) {
		extendedAttributes().put(key, value);
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies fields by reference, and only the attribute map is duplicated.
			// Adding a key to the copy leaves the original alone, but the values stay shared.
			SqlObject copy = (SqlObject) super.clone();
			if (extAttrs != null) {
				copy.extAttrs = new HashMap(extAttrs);
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable; wrapping it keeps clone
			// free of checked exceptions.
			throw new IllegalStateException(e);
		}
	}
}
