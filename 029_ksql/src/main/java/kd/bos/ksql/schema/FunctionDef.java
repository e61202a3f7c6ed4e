/*
 * Describes a callable function for lookup by name; parameters keep the order in which addParam
 * received them, duplicates included.
 */
package kd.bos.ksql.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A known function: name, return type and parameters.
 */
public class FunctionDef {
	public String name;
	public String returnType;
	public List<ParameterDef> params = new ArrayList<>();

	public FunctionDef(String name, String returnType) {
		this.name = name;
		this.returnType = returnType;
	}

	public void addParam(ParameterDef param) {
		params.add(param);
	}
}
