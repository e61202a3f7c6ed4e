/*
 * Holds one function parameter's name and data type as plain public fields.
 */
package kd.bos.ksql.schema;

/**
 * One parameter of a known function: name (may be null) and type.
 */
public class ParameterDef {
	public String name;
	public String dataType;

	public ParameterDef(String name, String dataType) {
		this.name = name;
		this.dataType = dataType;
	}
}
