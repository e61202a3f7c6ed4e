/*
 * Holds one binary operation as a left operand, an operator code and a right operand, plus the
 * operator word as it was spelled. The no-argument constructor leaves both operands null and the
 * operator at 0, which is Add, so a caller must fill them before formatting.
 */
package kd.bos.ksql.dom.expr;

/**
 * A binary operation; operator is one of the codes below, which the formatters test by number.
 */
public class SqlBinaryOpExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	/**
	 * Codes are not contiguous: 6, 28 to 39 and 44 are unused. Test against the named constants,
	 * not against ranges.
	 */
	public static final int Add = 0, As = 1, Assignment = 2, BitwiseAnd = 3, BitwiseOr = 4, BitwiseXor = 5,
			BooleanAnd = 7, BooleanOr = 8, Divide = 9, Equality = 10, GreaterThan = 11, GreaterThanOrEqual = 12,
			Is = 13, LessThan = 14, LessThanOrEqual = 15, LessThanOrGreater = 16, Modulus = 17, Like = 18,
			RightShift = 19, Dot = 20, Mod = 21, Multiply = 22, NotEqual = 23, NotLessThan = 24,
			NotGreaterThan = 25, Subtract = 26, Union = 27, NotLike = 40, IsNot = 41, Concat = 42, Escape = 43,
			ILike = 45, NotILike = 46;

	public SqlExpr left;
	public SqlExpr right;
	public int operator;
	/**
	 * Kept apart from operator so the original spelling can be written back; null until
	 * setExprWord is called.
	 */
	private String exprWord;

	public SqlBinaryOpExpr() {
		super(BINARY_OP);
	}

	public SqlBinaryOpExpr(SqlExpr left, int operator, SqlExpr right) {
		super(BINARY_OP);
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	/** The operator word as written in the KSQL text, e.g. "like". */
	public String getExprWord() {
		return exprWord;
	}

	public void setExprWord(String exprWord) {
		this.exprWord = exprWord;
	}
}
