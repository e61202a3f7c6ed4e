package kd.bos.ksql.parser;

/**
 * Base of the KSQL parsers, with the parser settings.
 */
public class SqlParserBase {
	private boolean throwExWhenNameTooLong;

	/** Index names longer than the limit of the CREATE INDEX forms are rejected. */
	public boolean isThrowExWhenNameTooLong() {
		return throwExWhenNameTooLong;
	}
}
