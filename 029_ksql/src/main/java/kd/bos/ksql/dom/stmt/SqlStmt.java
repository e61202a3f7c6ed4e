package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.formater.DrSQLFormater;
import kd.bos.ksql.formater.FormaterException;

/**
 * A statement; type is the code SQLFormater.formatStmt dispatches on. Comments met before it are written ahead of it.
 */
public abstract class SqlStmt extends SqlObject {
	private static final long serialVersionUID = 1L;

	public static final int SELECT = 0, DELETE = 1, INSERT = 2, UPDATE = 3, BLOCK = 4, IF = 5, WHILE = 6, SET = 7,
			EXEC = 8, CALL = 9, CLOSE = 10, OPEN = 11, DEALLOCATE = 12, CURSOR_LOOP = 13, FETCH = 14, BREAK = 15,
			CONTINUE = 16, GOTO = 17, LABEL = 18, SHOW_TABLES = 19, SHOW_COLUMNS = 20, CREATE_TABLE = 24,
			CREATE_VIEW = 25, CREATE_INDEX = 26, TRUNCATE_TABLE = 27, DECLARE_VARIANT = 28, ALTER_TABLE = 33,
			ALTER_VIEW = 34, DROP_TABLE = 40, DROP_INDEX = 41, DROP_TRIGGER = 42, DROP_FUNCTION = 43, DROP_VIEW = 45,
			COMMENT = 49;

	public int type;

	private final List comments = new ArrayList();

	protected SqlStmt(int type) {
		this.type = type;
	}

	/** The comments are met in reverse while parsing, so each one goes before those already held. */
	public void addReverseComments(String comment) {
		comments.add(0, comment);
	}

	public List getComments() {
		return comments;
	}

	public void formatComments(StringBuilder buffer) {
		for (Object comment : comments) {
			buffer.append(comment).append('\n');
		}
	}

	/**
	 * The statement's KSQL text, as DrSQLFormater writes KSQL, so that a statement taken from a
	 * block can be parsed again; a statement it cannot write keeps Object's text.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		try {
			new DrSQLFormater(text).formatStmt(this);
		} catch (FormaterException e) {
			return super.toString();
		}
		return text.toString();
	}
}
