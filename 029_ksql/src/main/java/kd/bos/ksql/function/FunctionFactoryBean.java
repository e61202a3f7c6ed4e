/*
 * Looked up per database type; it returns the translator for one kind of function.
 */
package kd.bos.ksql.function;

/**
 * The function translators of one target database.
 */
public interface FunctionFactoryBean {
	KSQLFunction getFunction(KSQLFunctionType functionType);
}
