/*
 * An expression node for object construction: the constructor sets the type name, the parameter
 * list starts empty, and OBJECT_CREATE is passed to SqlExpr.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * NEW objType(paramList).
 */
public class ObjectCreateExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public String objType;
	public List paramList = new ArrayList();

	public ObjectCreateExpr(String objType) {
		super(OBJECT_CREATE);
		this.objType = objType;
	}
}
