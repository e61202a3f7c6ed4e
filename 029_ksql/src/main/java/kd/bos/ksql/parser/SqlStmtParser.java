/*
 * Parses KSQL source text into statement objects by recursive descent over one TokenList built
 * from a Lexer. stmt() looks at the current token (and, for ALTER, the one after it) and either
 * builds the statement itself or hands the same TokenList to a specialised parser such as
 * SelectParser, InsertParser, SqlBlockParser or SqlExprParser. Because all of them advance one
 * shared cursor, each must stop just after what it consumed. Compound forms (IF, WHILE, cursor
 * loops) call stmtList, which calls stmt() again until a terminating token. Keyword and name
 * spellings are kept through getOrgValue next to the plain values, so a statement can carry the
 * words as typed.
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.ksql.CONSTANT;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.ksql.dom.stmt.CallStmt;
import kd.bos.ksql.dom.stmt.SqlAlterViewStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlCommentStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateViewStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropFunctionStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlDropTriggerStmt;
import kd.bos.ksql.dom.stmt.SqlDropViewStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlTrancateTableStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.util.DisCardUtil;

public class SqlStmtParser extends SqlParserBase {
	/**
	 * Token cursor shared with every sub-parser created in this class; whichever parser runs next
	 * sees the tokens the previous one left, so the order of calls decides what each one parses.
	 */
	private final TokenList _tokenList;

	/**
	 * Builds its own TokenList from the text, so parsing starts at the first token of sql.
	 */
	public SqlStmtParser(String sql) throws ParserException {
		Lexer lexer = new Lexer(sql);
		this._tokenList = new TokenList(lexer);
	}

	/** keepNameCase: table names keep their spelling (SqlParserBase.isKeepNameCase). */
	public SqlStmtParser(String sql, boolean keepNameCase) throws ParserException {
		this(sql);
		// The flag is set on the SqlParser exposed by the token list, which is the same object
		// later consulted by drop() through isKeepNameCase().
		this._tokenList.getSqlParser().setKeepNameCase(keepNameCase);
	}

	/**
	 * Continues on an existing cursor, letting another parser hand over mid-stream without lexing
	 * the text again.
	 */
	public SqlStmtParser(TokenList tokenList) {
		this._tokenList = tokenList;
	}

	/**
	 * Parses statements into stmtCol until the current token equals tok or input ends; tok itself
	 * is left unconsumed for the caller to match, as parseIf does with END. A semicolon after each
	 * statement is optional. A null result for the first statement is skipped silently, while a
	 * null inside the loop raises ParserException.
	 */
	public final void stmtList(Collection stmtCol, Token tok) throws ParserException {
		SqlStmt stmt = stmt();
		if (stmt != null) {
			stmtCol.add(stmt);
		}
		// Consuming the first statement's semicolon before the loop test means input such as
		// "stmt; END" stops cleanly at END.
		if (this._tokenList.lookup(0).equals(Token.SemicolonToken))
			this._tokenList.match();

		while ((!this._tokenList.lookup(0).equals(tok)) && (this._tokenList.lookup(0).type != Token.EOF)) {
			stmt = stmt();
			if (this._tokenList.lookup(0).equals(Token.SemicolonToken)) {
				this._tokenList.match();
			}
			if (stmt == null) {
				throw new ParserException("Error", 0, 0);
			}
			stmtCol.add(stmt);
		}
	}

	/**
	 * Picks one statement form from the current token. The branches written inline here, apart
	 * from the cursor loop, the NULL label and the GIN index form, leave any trailing semicolon
	 * for stmtList to consume. A token that matches no branch ends at the exception at the bottom,
	 * which reports its value, line, column and type name.
	 */
	public final SqlStmt stmt() throws ParserException {
		Token token = this._tokenList.lookup(0);
		// A comment token is skipped, the statement after it is parsed recursively and the comment
		// text is attached to that statement. With several comments in a row, the recursion
		// attaches the one nearest the statement first.
		if (token.type == Token.COMMENT) {
			this._tokenList.next();
			SqlStmt stmt = stmt();
			stmt.addReverseComments(token.value);
			return stmt;
		}
		// An opening parenthesis also starts a query, so a parenthesised select is routed to
		// SelectParser as well.
		if ((this._tokenList.lookup(0).equals(Token.SelectToken))
				|| (this._tokenList.lookup(0).equals(Token.OpenBraceToken))) {
			SqlSelectBase select = select();
			return new SqlSelectStmt(select);
		}
		if (this._tokenList.lookup(0).equals(Token.UpdateToken)) {
			SqlUpdate update = update();
			return new SqlUpdateStmt(update);
		}
		if (this._tokenList.lookup(0).equals(Token.InsertToken)) {
			InsertParser parser = new InsertParser(this._tokenList);
			SqlInsert sqlInsert = parser.insert();
			return new SqlInsertStmt(sqlInsert);
		}
		if (this._tokenList.lookup(0).equals(Token.DeleteToken)) {
			DeleteParser parser = new DeleteParser(this._tokenList);
			SqlDelete sqlDelete = parser.parse_delete();
			return new SqlDeleteStmt(sqlDelete);
		}
		if (this._tokenList.lookup(0).equals(Token.IfToken)) {
			return parseIf();
		}
		if (this._tokenList.lookup(0).equals(Token.WhileToken)) {
			return parseWhile();
		}
		if (this._tokenList.lookup(0).equals(Token.SetToken)) {
			return parseSet();
		}
		if (this._tokenList.lookup(0).equals(Token.CreateToken))
			return parseCreate();
		// ALTER needs two tokens of lookahead. ALTER TABLE is handed to AlterTableParser with
		// ALTER still unconsumed. ALTER VIEW is parsed here as ALTER VIEW name AS select, keeping
		// only the plain view name.
		if (this._tokenList.lookup(0).equals(Token.AlterToken)) {
			if (this._tokenList.lookup(1).equals(Token.TableToken)) {
				AlterTableParser parser = new AlterTableParser(this._tokenList);
				return parser.parse();
			}
			if (this._tokenList.lookup(1).equals(Token.ViewToken)) {
				this._tokenList.match();
				this._tokenList.match();
				String viewName = this._tokenList.lookup(0).value;
				this._tokenList.match(1);
				this._tokenList.match(Token.AsToken);
				SelectParser selectParser = new SelectParser(this._tokenList);
				SqlSelectBase select = selectParser.select();
				return new SqlAlterViewStmt(select, viewName);
			}
			throw new ParserException("not support token:" + this._tokenList.lookup(1));
		}
		// Parses COMMENT ON COLUMN table.column IS text. Table, column and comment all come from
		// getOrgValue, so their spelling is kept. The table must be a single name followed by a
		// period; for example t_a.fname gives table t_a and column fname.
		if (this._tokenList.lookup(0).equals(Token.CommentToken)) {
			this._tokenList.match(Token.CommentToken);
			this._tokenList.match(Token.OnToken);
			this._tokenList.match(Token.ColumnToken);
			String tableName = null;
			tableName = this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();
			this._tokenList.match(Token.PeriodToken);
			String columnName = this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();
			this._tokenList.match(Token.IsToken);
			String comment = this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();
			SqlCommentStmt sqlAlterCommentStmt = new SqlCommentStmt();
			sqlAlterCommentStmt.setTableName(tableName);
			sqlAlterCommentStmt.setColumnName(columnName);
			sqlAlterCommentStmt.setComment(comment);
			return sqlAlterCommentStmt;
		}
		if (this._tokenList.lookup(0).equals(Token.CursorLoopToken)) {
			return ksql_cursor_loop();
		}
		if (this._tokenList.lookup(0).equals(Token.KSqlFetchToken)) {
			return ksql_fetch();
		}
		if (this._tokenList.lookup(0).equals(Token.DropToken)) {
			return drop();
		}
		// DECLARE, BEGIN and the KSQL block keyword all go to SqlBlockParser, which receives the
		// keyword itself unconsumed.
		if ((this._tokenList.lookup(0).equals(Token.DeclareToken))
				|| (this._tokenList.lookup(0).equals(Token.BeginToken))) {
			SqlBlockParser blockParser = new SqlBlockParser(this._tokenList);
			return blockParser.block();
		}
		if (this._tokenList.lookup(0).equals(Token.KSqlBlockToken)) {
			SqlBlockParser blockParser = new SqlBlockParser(this._tokenList);
			return blockParser.block();
		}
		// CLOSE, OPEN and DEALLOCATE share one shape: the keyword, then a single cursor-name token
		// whose plain value is stored in curName.
		if (this._tokenList.lookup(0).equals(Token.CloseToken)) {
			this._tokenList.match();

			SqlCloseStmt stmt = new SqlCloseStmt();
			stmt.curName = this._tokenList.lookup(0).value;
			this._tokenList.match();
			return stmt;
		}
		if (this._tokenList.lookup(0).equals(Token.OpenToken)) {
			this._tokenList.match();

			SqlOpenStmt stmt = new SqlOpenStmt();
			stmt.curName = this._tokenList.lookup(0).value;
			this._tokenList.match();
			return stmt;
		}
		if (this._tokenList.lookup(0).equals(Token.DeallocateToken)) {
			this._tokenList.match();

			SqlDeallocateStmt stmt = new SqlDeallocateStmt();
			stmt.curName = this._tokenList.lookup(0).value;
			this._tokenList.match();
			return stmt;
		}
		// BREAK and CONTINUE are complete after their one keyword token.
		if (this._tokenList.lookup(0).equals(Token.BreakToken)) {
			this._tokenList.match();

			return new SqlBreakStmt();
		}
		if (this._tokenList.lookup(0).equals(Token.ContinueToken)) {
			this._tokenList.match();

			return new SqlContinueStmt();
		}
		// GOTO stores the single name token that follows it.
		if (this._tokenList.lookup(0).equals(Token.GotoToken)) {
			this._tokenList.match();

			SqlGotoStmt stmt = new SqlGotoStmt();
			stmt.name = this._tokenList.lookup(0).value;
			this._tokenList.match();
			return stmt;
		}
		// A label is a name followed by a mandatory colon. If NULL follows, it and a required
		// semicolon are consumed here and isNullLable is set, so "lbl: null;" becomes one
		// statement.
		if (this._tokenList.lookup(0).equals(Token.LabelToken)) {
			this._tokenList.match();

			SqlLabelStmt stmt = new SqlLabelStmt();
			stmt.name = this._tokenList.lookup(0).value;
			this._tokenList.match();
			this._tokenList.match(Token.ColonToken);

			if (this._tokenList.lookup(0).equals(Token.NullToken)) {
				this._tokenList.match();
				this._tokenList.match(Token.SemicolonToken);

				stmt.isNullLable = true;
			}
			return stmt;
		}
		// EXEC and EXECUTE keep the keyword as typed, plus both the plain and the original form of
		// the procedure name. One optional period joins a second part, so "exec dbo.p 1, 2" gives
		// processName "dbo.p" and two arguments read by exprList directly after the name, with no
		// parentheses expected here.
		if ((this._tokenList.lookup(0).equals(Token.ExecToken))
				|| (this._tokenList.lookup(0).equals(Token.ExecuteToken))) {
			String execWord = this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();

			SqlExecStmt execStmt = new SqlExecStmt();
			execStmt.processName = this._tokenList.lookup(0).value;
			execStmt.setOrgProcessName(this._tokenList.lookup(0).getOrgValue());

			execStmt.setExecWord(execWord);
			this._tokenList.match(1);

			if (this._tokenList.lookup(0).equals(Token.PeriodToken)) {
				this._tokenList.match();
				execStmt.processName = (execStmt.processName + "." + this._tokenList.lookup(0).value);
				execStmt.setOrgProcessName(
						execStmt.getOrgProcessName() + "." + this._tokenList.lookup(0).getOrgValue());
				this._tokenList.match(1);
			}
			SqlExprParser exprParser = new SqlExprParser(this._tokenList);
			exprParser.exprList(execStmt.paramList);

			return execStmt;
		}
		// TRUNCATE TABLE accepts a dotted name with any number of parts. Each part is passed
		// through the SqlParser's tableName() before the parts are joined with periods.
		if (this._tokenList.lookup(0).equals(Token.TruncateToken)) {
			this._tokenList.match();
			this._tokenList.match(Token.TableToken);
			StringBuilder tableName = new StringBuilder();
			tableName.append(this._tokenList.getSqlParser().tableName(this._tokenList.lookup(0)));
			this._tokenList.match(1);
			while (this._tokenList.lookup(0).equals(Token.PeriodToken)) {
				this._tokenList.match();
				tableName.append('.').append(this._tokenList.getSqlParser().tableName(this._tokenList.lookup(0)));
				this._tokenList.match(1);
			}
			return new SqlTrancateTableStmt(tableName.toString());
		}
		// Parses the call form {[? =] CALL name[.part] [(args)]}. A leading variant token is
		// accepted only when it is exactly "?", which becomes the return expression. For example
		// {? = call pkg.p(1, 2)} gives returnExpr ?, procName "pkg.p" and two parameters. Without
		// parentheses the parameter list stays as the constructor left it.
		if (this._tokenList.lookup(0).equals(Token.OpenCurlyBraceToken)) {
			this._tokenList.match();
			CallStmt callStmt = new CallStmt();

			if (this._tokenList.lookup(0).type == Token.VARIANT) {
				if ((this._tokenList.lookup(0).value.equals("?"))) {
					callStmt.returnExpr = new SqlVarRefExpr("?");
					this._tokenList.match();
					this._tokenList.match(Token.EqualToken);
				} else {
					throw new ParserException("not support token:" + this._tokenList.lookup(0));
				}
			}
			this._tokenList.match(Token.CallToken);
			String procName = this._tokenList.lookup(0).value;
			this._tokenList.match(1);
			if (this._tokenList.lookup(0).equals(Token.PeriodToken)) {
				this._tokenList.match();
				procName = procName + '.' + this._tokenList.lookup(0).value;
				this._tokenList.match(1);
			}
			callStmt.procName = procName;

			if (this._tokenList.lookup(0).equals(Token.OpenBraceToken)) {
				this._tokenList.match();
				SqlExprParser exprParser = new SqlExprParser(this._tokenList);
				exprParser.exprList(callStmt.paramList);
				this._tokenList.match(Token.CloseBraceToken);
			}

			this._tokenList.match(Token.CloseCurlyBraceToken);
			return callStmt;
		}

		// SHOW is recognised by identifier text, not by keyword tokens. Only three forms return a
		// statement from this branch: "show tables", "show columns from t" and "show columns from
		// null", the last giving a null table name.
		if ((this._tokenList.lookup(0).type == Token.IDENTIFIER) && ("show".equalsIgnoreCase(this._tokenList.lookup(0).value))) {
			this._tokenList.match();

			if ((this._tokenList.lookup(0).type == Token.IDENTIFIER) && ("tables".equalsIgnoreCase(this._tokenList.lookup(0).value))) {
				this._tokenList.match();
				return new SqlShowTablesStmt();
			}
			if ((this._tokenList.lookup(0).type == Token.IDENTIFIER) && ("columns".equalsIgnoreCase(this._tokenList.lookup(0).value))) {
				this._tokenList.match();
				this._tokenList.match(Token.FromToken);
				if ((this._tokenList.lookup(0).type == Token.IDENTIFIER) || (this._tokenList.lookup(0).type == Token.QUOTED_IDENTIFIER)
						|| (this._tokenList.lookup(0).type == Token.BRACKET_IDENTIFIER)) {
					String tableName = this._tokenList.lookup(0).value;
					this._tokenList.match();

					return new SqlShowColumnsStmt(tableName);
				}
				if (this._tokenList.lookup(0).equals(Token.NullToken)) {
					this._tokenList.match();
					return new SqlShowColumnsStmt(null);
				}
			} else if (this._tokenList.lookup(0).type == Token.IDENTIFIER) {
				DisCardUtil.discard();
			}
		}

		throw new ParserException("unexcept token. token is : '" + this._tokenList.lookup(0).value + "', at line "
				+ this._tokenList.lookup(0).beginLine + " column " + this._tokenList.lookup(0).beginColumn
				+ ", token type is '" + this._tokenList.lookup(0).typename() + "'");
	}

	/**
	 * Builds the DROP phrase from original spellings, for example "drop table", then reads the
	 * object name. TABLE and VIEW allow one optional qualifier part, INDEX requires table.index,
	 * and TRIGGER and FUNCTION take a single name. Any other object keyword throws.
	 */
	private SqlStmt drop() throws ParserException {
		String dropWord = this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match();
		if (this._tokenList.lookup(0).equals(Token.TableToken)) {
			dropWord = dropWord + " " + this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();
			String tableName = this._tokenList.lookup(0).value;
			String orgTalbeName = this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match(1);

			if (this._tokenList.lookup(0).equals(Token.PeriodToken)) {
				this._tokenList.match();
				tableName = tableName + '.' + this._tokenList.lookup(0).value;
				orgTalbeName = orgTalbeName + '.' + this._tokenList.lookup(0).getOrgValue();
				this._tokenList.match(1);
			}
			// When keepNameCase is on, the name as typed is used as the table name instead of the
			// plain token value; the typed form is passed separately in either case.
			return new SqlDropTableStmt(this._tokenList.getSqlParser().isKeepNameCase() ? orgTalbeName : tableName, orgTalbeName, dropWord);
		}
		if (this._tokenList.lookup(0).equals(Token.ViewToken)) {
			dropWord = dropWord + " " + this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();
			String viewName = this._tokenList.lookup(0).value;
			String orgViewName = this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match(1);

			if (this._tokenList.lookup(0).equals(Token.PeriodToken)) {
				this._tokenList.match();
				viewName = viewName + '.' + this._tokenList.lookup(0).value;
				orgViewName = orgViewName + '.' + this._tokenList.lookup(0).getOrgValue();
				this._tokenList.match(1);
			}
			return new SqlDropViewStmt(viewName, orgViewName, dropWord);
		}

		if (this._tokenList.lookup(0).equals(Token.TriggerToken)) {
			dropWord = dropWord + " " + this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();
			String triggerName = this._tokenList.lookup(0).value;
			String orgTriggerName = this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match(1);
			return new SqlDropTriggerStmt(triggerName, orgTriggerName, dropWord);
		}
		if (this._tokenList.lookup(0).equals(Token.IndexToken)) {
			dropWord = dropWord + " " + this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();
			String tableName = this._tokenList.lookup(0).value;
			String orgTableName = this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match(1);
			// DROP INDEX must be written as table.index; a bare index name raises ParserException.
			// The statement gets the plain names, and the original spellings are set on it
			// separately.
			if(this._tokenList.lookup(0).equals(Token.PeriodToken)){
				this._tokenList.match();
				String indexName = this._tokenList.lookup(0).value;
				String orgIndexName = this._tokenList.lookup(0).getOrgValue();
				this._tokenList.match(1);
				SqlDropIndexStmt sdis = new SqlDropIndexStmt(tableName, indexName);
				sdis.setDropWord(dropWord);
				sdis.setOrgIndexName(orgIndexName);
				sdis.setOrgTableName(orgTableName);
				return sdis;
			}else{
				throw new ParserException("ERROR");
			}
		}
		if (this._tokenList.lookup(0).equals(Token.FunctionToken)) {
			dropWord = dropWord + " " + this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();
			String functionName = this._tokenList.lookup(0).value;
			String orgFunctionName = this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match(1);
			SqlDropFunctionStmt sdfs =  new SqlDropFunctionStmt(functionName);
			sdfs.setDropWord(dropWord);
			sdfs.setOrgFunctionName(orgFunctionName);
			return sdfs;
		}
		throw new ParserException("Not support '" + this._tokenList.lookup(0).value.toString() + "'");
	}

	/**
	 * Parses CURSORLOOP cur (fields) INTO (vars) DO stmts END CURSORLOOP ;. One SqlExprParser
	 * reads both lists. Each list is created only when the new statement left it null.
	 */
	private SqlStmt ksql_cursor_loop() throws ParserException {
		this._tokenList.match();

		SqlCursorLoopStmt stmt = new SqlCursorLoopStmt();
		stmt.curName = this._tokenList.lookup(0).value;
		this._tokenList.match();
		SqlExprParser exprParser = new SqlExprParser(this._tokenList);
		if (stmt.fieldList == null) {
			stmt.fieldList = new ArrayList();
		}
		this._tokenList.match(Token.OpenBraceToken);
		exprParser.exprList(stmt.fieldList);
		this._tokenList.match(Token.CloseBraceToken);
		this._tokenList.match(Token.IntoToken);
		if (stmt.intoList == null) {
			stmt.intoList = new ArrayList();
		}
		this._tokenList.match(Token.OpenBraceToken);
		exprParser.exprList(stmt.intoList);
		this._tokenList.match(Token.CloseBraceToken);
		this._tokenList.match(Token.DoToken);
		if (stmt.stmtList == null) {
			stmt.stmtList = new ArrayList();
		}
		// stmtList stops at END without consuming it. The bare match() then takes END, after which
		// CURSORLOOP and the closing semicolon are required and consumed here.
		stmtList(stmt.stmtList, Token.EndToken);
		this._tokenList.match();
		this._tokenList.match(Token.CursorLoopToken);
		this._tokenList.match(Token.SemicolonToken);

		return stmt;
	}

	/**
	 * Uses the same field and INTO layout as the cursor loop but has no body: FETCH cur (fields)
	 * INTO (vars). Any trailing semicolon is left for the caller.
	 */
	private SqlStmt ksql_fetch() throws ParserException {
		this._tokenList.match();
		SqlFetchStmt stmt = new SqlFetchStmt();
		stmt.curName = this._tokenList.lookup(0).value;
		this._tokenList.match();

		SqlExprParser exprParser = new SqlExprParser(this._tokenList);
		if (stmt.fieldList == null) {
			stmt.fieldList = new ArrayList();
		}
		this._tokenList.match(Token.OpenBraceToken);
		exprParser.exprList(stmt.fieldList);
		this._tokenList.match(Token.CloseBraceToken);
		this._tokenList.match(Token.IntoToken);
		if (stmt.intoList == null) {
			stmt.intoList = new ArrayList();
		}
		this._tokenList.match(Token.OpenBraceToken);
		exprParser.exprList(stmt.intoList);
		this._tokenList.match(Token.CloseBraceToken);

		return stmt;
	}

	/**
	 * Parses a query at the current position with a SelectParser on the shared cursor.
	 */
	public final SqlSelectBase select() throws ParserException {
		SelectParser selectParser = new SelectParser(this._tokenList);
		SqlSelectBase select = selectParser.select();
		return select;
	}

	/**
	 * Parses an UPDATE at the current position with an UpdateParser on the shared cursor.
	 */
	public final SqlUpdate update() throws ParserException {
		UpdateParser updateParser = new UpdateParser(this._tokenList);
		SqlUpdate update = updateParser.update();
		return update;
	}

	/**
	 * Parses IF cond followed by either BEGIN ... END or a single statement, with an optional ELSE
	 * branch in the same two shapes. The spellings of IF, ELSE and each branch's BEGIN and END are
	 * recorded as typed; a single-statement branch records no BEGIN or END. For example "if x > 0
	 * begin ... end else ..." fills trueStmtList from the block and falseStmtList with one
	 * statement.
	 */
	public final SqlIfStmt parseIf() throws ParserException {
		String ifWord = this._tokenList.lookup(0).getOrgValue();

		this._tokenList.match(Token.IfToken);
		SqlExprParser exprParser = new SqlExprParser(this._tokenList);
		SqlExpr expr = exprParser.expr();
		SqlIfStmt ifstmt = new SqlIfStmt(expr);
		ifstmt.setIfWord(ifWord);
		if (this._tokenList.lookup(0).equals(Token.BeginToken)) {
			ifstmt.setBeginWord(this._tokenList.lookup(0).getOrgValue());
			this._tokenList.match();
			stmtList(ifstmt.trueStmtList, Token.EndToken);
			ifstmt.setEndWord(this._tokenList.lookup(0).getOrgValue());
			this._tokenList.match(Token.EndToken);
		} else {
			SqlStmt stmt = stmt();
			ifstmt.trueStmtList.add(stmt);
		}
		// ELSE is tested right after the true branch, whether that branch ended with END or with a
		// single statement.
		if (this._tokenList.lookup(0).equals(Token.ElseToken)) {
			ifstmt.setElseWord(this._tokenList.lookup(0).getOrgValue());
			this._tokenList.match();
			if (this._tokenList.lookup(0).equals(Token.BeginToken)) {
				ifstmt.setElseBeginWord(this._tokenList.lookup(0).getOrgValue());
				this._tokenList.match();
				stmtList(ifstmt.falseStmtList, Token.EndToken);
				ifstmt.setElseEndWord(this._tokenList.lookup(0).getOrgValue());
				this._tokenList.match(Token.EndToken);
			} else {
				SqlStmt stmt = stmt();
				ifstmt.falseStmtList.add(stmt);
			}
		}
		return ifstmt;
	}

	/**
	 * Only SET variable = expression is accepted. The token after SET must be a VARIANT, whose
	 * text becomes a SqlVarRefExpr, and the right-hand side is read as one expression. Any other
	 * SET form throws.
	 */
	public final SqlStmt parseSet() throws ParserException {
		this._tokenList.match(Token.SetToken);
		if (this._tokenList.lookup(0).type == Token.VARIANT) {
			String varName = this._tokenList.lookup(0).value;
			this._tokenList.match();
			SqlVarRefExpr variant = new SqlVarRefExpr(varName);

			this._tokenList.match(Token.EqualToken);
			SqlExprParser exprParser = new SqlExprParser(this._tokenList);
			SqlExpr valueExpr = exprParser.expr();

			return new SqlSetLocalVariantStmt(variant, valueExpr);
		}
		throw new ParserException("not support token:" + this._tokenList.lookup(0), 0, 0);
	}

	/**
	 * Parses WHILE cond followed by either a BEGIN ... END body collected by stmtList or a
	 * single-statement body. The body list is created only if the constructor left it null.
	 */
	public final SqlWhileStmt parseWhile() throws ParserException {
		this._tokenList.match(Token.WhileToken);
		SqlExprParser exprParser = new SqlExprParser(this._tokenList);
		SqlExpr expr = exprParser.expr();
		SqlWhileStmt whileStmt = new SqlWhileStmt(expr);

		if (whileStmt.stmtList == null) {
			whileStmt.stmtList = new ArrayList();
		}
		if (this._tokenList.lookup(0).equals(Token.BeginToken)) {
			this._tokenList.match();
			stmtList(whileStmt.stmtList, Token.EndToken);
			this._tokenList.match(Token.EndToken);
		} else {
			this._tokenList.match();
			SqlStmt stmt = stmt();
			whileStmt.stmtList.add(stmt);
		}
		return whileStmt;
	}

	/**
	 * Chooses the CREATE form from the keyword after CREATE and carries the phrase as typed, such
	 * as "create view", into the result. TABLE is left unconsumed for SqlCreateTableParser.
	 * PROCEDURE, FUNCTION and TRIGGER are consumed but still end in ParserException, as does any
	 * keyword not listed here.
	 */
	public final SqlStmt parseCreate() throws ParserException {
		String createWord = this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match(Token.CreateToken);
		if (this._tokenList.lookup(0).equals(Token.TableToken)) {
			createWord = createWord + " " + this._tokenList.lookup(0).getOrgValue();
			SqlCreateTableParser parser = new SqlCreateTableParser(this._tokenList);
			SqlCreateTableStmt stmt = parser.parse();
			stmt.setCreateTableWord(createWord);
			return stmt;
		}
		if (this._tokenList.lookup(0).equals(Token.ViewToken)) {
			createWord = createWord + " " + this._tokenList.lookup(0).getOrgValue();
			this._tokenList.match();

			SqlCreateViewStmt createViewStmt = new SqlCreateViewStmt();
			createViewStmt.setCreateViewWord(createWord);
			String viewName = this._tokenList.lookup(0).value;
			this._tokenList.match(1);
			createViewStmt.name = viewName;

			// The optional column list is comma-separated, and the plain names go into columnList;
			// for example (a, b) adds "a" and "b". AS and the select must follow.
			if (this._tokenList.lookup(0).equals(Token.OpenBraceToken)) {
				this._tokenList.match();
				String colName = this._tokenList.lookup(0).value;
				this._tokenList.match(1);
				createViewStmt.columnList.add(colName);
				while (this._tokenList.lookup(0).equals(Token.CommaToken)) {
					this._tokenList.match();
					colName = this._tokenList.lookup(0).value;
					this._tokenList.match(1);

					createViewStmt.columnList.add(colName);
				}
				this._tokenList.match(Token.CloseBraceToken);
			}
			createViewStmt.setAsWord(this._tokenList.lookup(0).getOrgValue());
			this._tokenList.match(Token.AsToken);

			SelectParser selectParser = new SelectParser(this._tokenList);
			createViewStmt.select = selectParser.select();
			return createViewStmt;
		}
		if (this._tokenList.lookup(0).equals(Token.ProcedureToken)) {
			this._tokenList.match();
		} else {
			if (this._tokenList.lookup(0).equals(Token.FunctionToken)) {
				this._tokenList.match();

				throw new ParserException("not support token:" + this._tokenList.lookup(0));
			}
			// INDEX, UNIQUE and CLUSTERED each start an index form. Their helpers receive
			// createWord and consume the keyword themselves.
			if (this._tokenList.lookup(0).equals(Token.IndexToken))
				return parseCreateIndex(createWord);
			if (this._tokenList.lookup(0).equals(Token.UniqueToken))
				return parseCreateUniqueIndex(createWord);
			if (this._tokenList.lookup(0).equals(Token.ClusteredToken)) {
				return parseCreateClusteredIndex(createWord);
			}
			if (this._tokenList.lookup(0).equals(Token.TriggerToken)) {
				this._tokenList.match();

				throw new ParserException("not support token:" + this._tokenList.lookup(0));
			}
		}
		throw new ParserException("not support token:" + this._tokenList.lookup(0));
	}

	/**
	 * Uses the literal "CREATE" as the leading keyword phrase.
	 */
	private SqlStmt parseCreateClusteredIndex() throws ParserException {
		return parseCreateClusteredIndex("CREATE");
	}

	/**
	 * Parses CLUSTERED INDEX name ON table (items) into an index statement of kind 1, with
	 * createWord growing to, for example, "create clustered index". A name longer than 18
	 * characters is rejected with its position only when isThrowExWhenNameTooLong is set on the
	 * shared SqlParser.
	 */
	private SqlStmt parseCreateClusteredIndex(String createWord) throws ParserException {
		createWord = createWord + " " + this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match();
		createWord = createWord + " " + this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match(Token.IndexToken);
		String indexName = this._tokenList.lookup(0).value;
		if ((indexName.length() > 18) && (this._tokenList.getSqlParser().isThrowExWhenNameTooLong())) {
			throw new ParserException("indexName name is too long. max length is 18, at line "
					+ this._tokenList.lookup(0).beginLine + ", column " + this._tokenList.lookup(0).beginColumn);
		}
		this._tokenList.match(1);

		String onWord = this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match(Token.OnToken);
		String tableName = this._tokenList.getSqlParser().tableName(this._tokenList.lookup(0));
		this._tokenList.match(1);

		SqlCreateIndexStmt stmt = new SqlCreateIndexStmt(indexName, 1);
		stmt.setCreateIndexWord(createWord);
		stmt.setOnWord(onWord);
		stmt.tableName = tableName;

		SqlExprParser parser = new SqlExprParser(this._tokenList);
		// The first match() in the loop consumes whatever token opens the list, and later ones
		// consume the comma. So (a, b desc) gives two items: a ascending and b descending. The
		// closing parenthesis is then required.
		do {
			this._tokenList.match();
			stmt.itemList.add(parseOrderByMode(parser));
		} while (this._tokenList.lookup(0).equals(Token.CommaToken));

		this._tokenList.match(Token.CloseBraceToken);

		return stmt;
	}

	/**
	 * Uses the literal "CREATE" as the leading keyword phrase.
	 */
	private SqlStmt parseCreateIndex() throws ParserException {
		return parseCreateIndex("CREATE");
	}

	/**
	 * Parses INDEX name ON table followed by the column list, with the same 18-character name rule
	 * as the clustered form. The statement uses the one-argument constructor, so its kind is
	 * whatever that constructor sets.
	 */
	private SqlStmt parseCreateIndex(String createWord) throws ParserException {
		createWord = createWord + " " + this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match();
		String indexName = this._tokenList.lookup(0).value;
		if ((indexName.length() > 18) && (this._tokenList.getSqlParser().isThrowExWhenNameTooLong())) {
			throw new ParserException("indexName name is too long. max length is 18, at line "
					+ this._tokenList.lookup(0).beginLine + ", column " + this._tokenList.lookup(0).beginColumn);
		}
		this._tokenList.match(1);

		String onWord = this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match(Token.OnToken);
		String tableName = this._tokenList.getSqlParser().tableName(this._tokenList.lookup(0));
		this._tokenList.match(1);

		SqlCreateIndexStmt stmt = new SqlCreateIndexStmt(indexName);
		stmt.setCreateIndexWord(createWord);
		stmt.setOnWord(onWord);
		stmt.tableName = tableName;

		SqlExprParser parser = new SqlExprParser(this._tokenList);
		// When the CONSTANT.EXTENSION_PG_PARSE flag is set, USING may follow the table name and
		// must then be followed by GIN. The GIN token is only read here; the loop below consumes
		// it. Both words are stored on the statement only when both were found.
		if (CONSTANT.EXTENSION_PG_PARSE) {
			String usingWord = "";
			String ginWord = "";
			if (this._tokenList.lookup(0).getOrgValue().equalsIgnoreCase(Token.UsingToken.getOrgValue())) {
				usingWord = this._tokenList.lookup(0).getOrgValue();
				this._tokenList.match();
				if (this._tokenList.lookup(0).getOrgValue().equalsIgnoreCase(Token.GinToken.getOrgValue())) {
					ginWord = this._tokenList.lookup(0).getOrgValue();
				} else {
					throw new ParserException(" unsupported index type: " + this._tokenList.lookup(0).equals(Token.GinToken));
				}
			}
			if (!StringUtil.isEmpty(usingWord) && !StringUtil.isEmpty(ginWord)) {
				stmt.setUsingWord(usingWord);
				stmt.setGinWord(ginWord);
			}
			// Without USING GIN, this loop reads the ordinary column list. With it, the loop
			// consumes GIN and the opening parenthesis and accepts exactly one plain identifier as
			// the column (ascending, chineseOrderByMode -1). It then consumes that identifier and
			// breaks, so a second column is never read. Any other token type throws with its line
			// and column.
			do {
				if (StringUtil.isEmpty(usingWord) || StringUtil.isEmpty(ginWord)) {
					this._tokenList.match();
					stmt.itemList.add(parseOrderByMode(parser));
				} else {
					this._tokenList.match();
					this._tokenList.match(Token.OpenBraceToken);
					SqlIdentifierExpr fieldNameExpr = null;
					if (this._tokenList.lookup(0).type == Token.IDENTIFIER) {
						fieldNameExpr = fieldNameExpr = new SqlIdentifierExpr(this._tokenList.lookup(0).value,
								this._tokenList.lookup(0).getOrgValue());
					} else {
						Token currentTok = this._tokenList.lookup(0);
						throw new ParserException(
								String.format("not support Token %s, line %d, column %d ", currentTok.getOrgValue(),
										currentTok.beginLine, currentTok.beginColumn),
								currentTok.beginLine, currentTok.beginColumn);
					}
					int chineseOrderByMode = -1;
					SqlOrderByItem orderByItem = new SqlOrderByItem(fieldNameExpr, 0, chineseOrderByMode);
					orderByItem.setOrgOrderByName("");
					orderByItem.setOrgChineseOrderByType(null);
					stmt.itemList.add(orderByItem);
					this._tokenList.match();
					break;
				}
			} while (this._tokenList.lookup(0).equals(Token.CommaToken));
			// After a GIN column, a token matching GIN_TRGM_OPS_Token is stored and consumed if
			// present. The next token is then consumed whatever it is, and a semicolon must
			// follow, which this form consumes itself.
			if (!StringUtil.isEmpty(usingWord) && !StringUtil.isEmpty(ginWord)) {
				if (this._tokenList.lookup(0).getOrgValue()
						.equalsIgnoreCase(Token.GIN_TRGM_OPS_Token.getOrgValue())) {
					stmt.setGinTrgmOps(Token.GIN_TRGM_OPS_Token.value);
					this._tokenList.match();
				}
				this._tokenList.match();
				this._tokenList.match(Token.SemicolonToken);
			} else {
				this._tokenList.match(Token.CloseBraceToken);
			}
		} else {
			do {
				this._tokenList.match();
				stmt.itemList.add(parseOrderByMode(parser));
			} while (this._tokenList.lookup(0).equals(Token.CommaToken));
			this._tokenList.match(Token.CloseBraceToken);
		}
		return stmt;
	}

	/**
	 * Uses the literal "CREATE" as the leading keyword phrase.
	 */
	private SqlStmt parseCreateUniqueIndex() throws ParserException {
		return parseCreateUniqueIndex("CREATE");
	}

	/**
	 * Parses UNIQUE [CLUSTERED | NONCLUSTERED] INDEX name ON table (items). The optional word is
	 * matched by its text, ignoring case, and appended to createWord as typed, for example "create
	 * unique clustered index". CLUSTERED gives kind 10; NONCLUSTERED or no word gives 0. The name
	 * limit here is 30 characters.
	 */
	private SqlStmt parseCreateUniqueIndex(String createWord) throws ParserException {
		int indexEnum = 0;
		createWord = createWord + " " + this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match();
		String indexName = this._tokenList.lookup(0).getOrgValue();
		if ("CLUSTERED".equalsIgnoreCase(indexName)) {
			createWord = createWord + " " + indexName;
			this._tokenList.match();
			indexEnum = 10;
		} else if ("NONCLUSTERED".equalsIgnoreCase(indexName)) {
			createWord = createWord + " " + indexName;
			this._tokenList.match();
		}
		createWord = createWord + " " + this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match(Token.IndexToken);
		indexName = this._tokenList.lookup(0).value;
		if ((indexName.length() > 30) && (this._tokenList.getSqlParser().isThrowExWhenNameTooLong())) {
			throw new ParserException("indexName name is too long. max length is 30, at line "
					+ this._tokenList.lookup(0).beginLine + ", column " + this._tokenList.lookup(0).beginColumn);
		}
		this._tokenList.match(1);

		String onWord = this._tokenList.lookup(0).getOrgValue();
		this._tokenList.match(Token.OnToken);
		String tableName = this._tokenList.getSqlParser().tableName(this._tokenList.lookup(0));
		this._tokenList.match(1);

		SqlCreateIndexStmt stmt = new SqlCreateIndexStmt(indexName, indexEnum);
		stmt.setCreateIndexWord(createWord);
		stmt.setOnWord(onWord);
		stmt.tableName = tableName;

		SqlExprParser parser = new SqlExprParser(this._tokenList);
		do {
			this._tokenList.match();
			stmt.itemList.add(parseOrderByMode(parser));
		} while (this._tokenList.lookup(0).equals(Token.CommaToken));
		this._tokenList.match(Token.CloseBraceToken);

		return stmt;
	}

	/**
	 * Parses one index item: an expression, an optional PinYin, Stroke or Radical token, and an
	 * optional direction. Those tokens map to modes 2, 3 and 4, and -1 when absent. ASC gives
	 * direction 0, DESC gives 1, and no direction gives 0 with an empty original direction name.
	 * For example "fname desc" gives direction 1 and mode -1.
	 */
	private SqlOrderByItem parseOrderByMode(SqlExprParser parser) throws ParserException {
		String chineseOBN = null;
		int chineseOrderByMode = -1;
		SqlExpr expr = null;
		expr = parser.expr();

		if (this._tokenList.lookup(0).equals(Token.PinYinToken)) {
			chineseOBN = this._tokenList.lookup(0).getOrgValue();
			chineseOrderByMode = 2;
			this._tokenList.match();
		} else if (this._tokenList.lookup(0).equals(Token.StrokeToken)) {
			chineseOBN = this._tokenList.lookup(0).getOrgValue();
			chineseOrderByMode = 3;
			this._tokenList.match();
		} else if (this._tokenList.lookup(0).equals(Token.RadicalToken)) {
			chineseOBN = this._tokenList.lookup(0).getOrgValue();
			chineseOrderByMode = 4;
			this._tokenList.match();
		} else
			chineseOrderByMode = -1;
		SqlOrderByItem orderByItem;
		if (this._tokenList.lookup(0).equals(Token.AscToken)) {
			orderByItem = new SqlOrderByItem(expr, 0, chineseOrderByMode);
			orderByItem.setOrgOrderByName(this._tokenList.lookup(0).getOrgValue());
			orderByItem.setOrgChineseOrderByType(chineseOBN);
			this._tokenList.match();
		} else if (this._tokenList.lookup(0).equals(Token.DescToken)) {
			orderByItem = new SqlOrderByItem(expr, 1, chineseOrderByMode);
			orderByItem.setOrgOrderByName(this._tokenList.lookup(0).getOrgValue());
			orderByItem.setOrgChineseOrderByType(chineseOBN);
			this._tokenList.match();
		} else {
			orderByItem = new SqlOrderByItem(expr, 0, chineseOrderByMode);
			orderByItem.setOrgOrderByName("");
			orderByItem.setOrgChineseOrderByType(chineseOBN);
		}
		return orderByItem;
	}
}
