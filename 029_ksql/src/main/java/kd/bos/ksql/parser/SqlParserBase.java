/*
 * Holds the settings shared by the KSQL parsers; tableName applies keepNameCase when a table-name
 * token is turned into a string.
 */
package kd.bos.ksql.parser;

/**
 * Base of the KSQL parsers, with the parser settings.
 */
public class SqlParserBase {
	private boolean throwExWhenNameTooLong;
	private boolean keepNameCase;

	/** Index names longer than the limit of the CREATE INDEX forms are rejected. */
	public boolean isThrowExWhenNameTooLong() {
		return throwExWhenNameTooLong;
	}

	/** Table names keep their spelling instead of upper case, for databases whose table names are case-sensitive. */
	public boolean isKeepNameCase() {
		return keepNameCase;
	}

	public void setKeepNameCase(boolean keepNameCase) {
		this.keepNameCase = keepNameCase;
	}

	/** A table name's token as this parser keeps it. */
	String tableName(Token token) {
		// With keepNameCase the spelling as written is returned; otherwise the token's value is
		// returned.
		return keepNameCase ? token.getOrgValue() : token.value;
	}
}
