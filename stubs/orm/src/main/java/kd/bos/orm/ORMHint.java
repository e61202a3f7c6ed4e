package kd.bos.orm;

/**
 * Stand-in (stubs/orm): the query hints of an ORM. Whether values are converted to the
 * properties' types; the stand-in returns the database's values either way.
 */
public class ORMHint {

	private boolean convertField = true;

	public void $setConvertField(boolean convertField) {
		this.convertField = convertField;
	}
}
