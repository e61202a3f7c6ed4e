/*
 * Holds the first and second values as final fields set once in the constructor and read through
 * getters.
 */
package kd.bos.xdb.util;

/**
 * Three values handed back together; no caller reads the third, so it is not kept.
 */
public class Ternary<A, B, C> {

	private final A first;
	private final B second;

	public Ternary(A first, B second, C third) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
