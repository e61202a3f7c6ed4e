/*
 * Base for every compiled expression node. execute runs the subclass's executeImpl on a left row
 * and an optional right row. Runtime errors are turned into AlgoException messages that quote the
 * source expression text and the row contents. Subclasses call execute on their child calculators.
 * A node with a source location therefore wraps an error at the innermost level, and outer nodes
 * rethrow that AlgoException unchanged.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * 计算法抽象，能够根据数据，进行计算
 */
public abstract class Calc {
	
	/**
	 * May be null. In that case messages get no expression text and exceptions are returned
	 * unwrapped.
	 */
	protected Expr expr;

	public Calc(Expr expr) {
		this.expr = expr;
	}

	/**
	 * 执行计算法计算
	 * 
	 * @param row1
	 *            左行数据
	 * @param row2
	 *            右行数据
	 * @throws RuntimeException
	 */
	public final Object execute(RowFeature row1, RowFeature row2) {
		try {
			return this.executeImpl(row1, row2);
		} catch (RuntimeException e) {
			// An AlgoException passes through untouched, so a message already decorated by a
			// nested node is not decorated a second time.
			if (e instanceof AlgoException) {
				throw e;
			}
			throw this.wrapException(e, row1, row2);
		}
	}

	/**
	 * 子类实现
	 * 
	 * @param row1
	 *            左行数据
	 * @param row2
	 *            右行数据
	 */
	protected abstract Object executeImpl(RowFeature row1, RowFeature row2);

	protected void throwException(String message) {
		throw this.wrapException(message);
	}

	protected RuntimeException wrapException(String message) {
		// Without an expression or a source location, only the plain message is used.
		if (expr == null || !expr.getLocation().isPresent()) {
			return new AlgoException(message);
		}
		StringBuilder sb = new StringBuilder(message);
		sb.append(",Expression:").append(expr.getLocation().get().getText());
		return new AlgoException(sb.toString());
	}

	protected RuntimeException wrapException(RuntimeException e) {
		if (expr == null || !expr.getLocation().isPresent()) {
			// Without location data, the original exception is returned as is and keeps its class.
			return e;
		}
		// String.valueOf makes a null message print as "null" instead of failing.
		StringBuilder message = new StringBuilder(String.valueOf(e.getMessage()));
		message.append(",Expression:").append(expr.getLocation().get().getText());
		return new AlgoException(message.toString(), e);
	}

	protected RuntimeException wrapException(RuntimeException e, RowFeature row1, RowFeature row2) {
		if (expr == null || !expr.getLocation().isPresent()) {
			return e;
		}
		StringBuilder message = new StringBuilder(String.valueOf(e.getMessage()));
		message.append(",Expression:").append(expr.getLocation().get().getText()).append(",");
		// A null row2 marks a single-row evaluation, so only row1 is printed. row1 must be
		// non-null, because its toString is called.
		if (row2 == null) {
			message.append("Row=").append(row1.toString());
		} else {
			message.append("Row1=").append(row1.toString()).append("Row2=").append(row2.toString());
		}

		return new AlgoException(message.toString(), e);
	}
}
