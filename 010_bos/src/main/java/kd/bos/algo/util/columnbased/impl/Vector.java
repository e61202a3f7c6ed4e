/*
 * Contract for one column's row storage: append, random get and set, distinct-value count, and
 * finishAppend to end the append phase.
 */
package kd.bos.algo.util.columnbased.impl;

import java.util.Iterator;

public interface Vector {
	Object get(int row);

	void append(Object o);

	void set(int index, Object o);

	Iterator<Object> iterator();

	int getCardinality();

	int getSize();

	double getFactor();

	void finishAppend();
}
