/*
 * A parser symbol carrying its id, source span and value; the constructors that take child symbols
 * derive the span from them when a rule is reduced.
 */
package kd.bos.cup;

/**
 * 词法/语法符号: 符号编号、在输入中的起止位置及其值
 */
public class Symbol {

	/** 符号编号(终结符或非终结符) */
	public int sym;

	/** 在输入中的起止位置, 未知时为 -1 */
	public int left, right;

	public Object value;

	public Symbol(int id, int left, int right, Object value) {
		this.sym = id;
		this.left = left;
		this.right = right;
		this.value = value;
	}

	public Symbol(int id, Object value) {
		this(id, -1, -1, value);
	}

	public Symbol(int id) {
		this(id, -1, -1, null);
	}

	/**
	 * 产生式的符号, 从 left 的起点到 right 的终点
	 */
	public Symbol(int id, Symbol left, Symbol right, Object value) {
		// Example: left spans 3 to 5 and right spans 8 to 12, so the new symbol spans 3 to 12.
		this(id, left.left, right.right, value);
	}

	public Symbol(int id, Symbol left, Symbol right) {
		this(id, left, right, null);
	}

	/**
	 * 空产生式的符号, 位于 left 的终点
	 */
	public Symbol(int id, Symbol left, Object value) {
		// Start and end both equal left.right, giving an empty span at that point.
		this(id, left.right, left.right, value);
	}

	@Override
	public String toString() {
		return "#" + sym;
	}
}
