/*
 * Stores a column as a plain list of row values, keeping a map of distinct values alongside while
 * writing so the distinct count is known. finishAppend records the count and drops the map, and
 * ensureMap rebuilds it from the list when a later write needs it. Serialization writes the row
 * count, the distinct count and each value; reading restores the list and leaves the map absent.
 */
package kd.bos.algo.util.columnbased.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ShareObjectVector implements Vector, Serializable {

	private static final long serialVersionUID = -5820267740365678694L;
	/**
	 * Both are transient and the constructor does not run on deserialization, so readObject
	 * rebuilds values while map stays null until ensureMap.
	 */
	private transient ArrayList<Object> values = new ArrayList<Object>();
	private transient OnlyKeyMap<Object> map = new OnlyKeyMap<Object>();
	/**
	 * Distinct count saved when the map is dropped; it is the figure reported while map is null.
	 */
	private int cardinality;

	public ShareObjectVector() {

	}

	public ShareObjectVector(Object[] rows) {
		for (int i = 0; i < rows.length; i++) {
			append(rows[i]);
		}
	}

	public ShareObjectVector(Iterator<Object> iter) {
		while (iter.hasNext()) {
			append(iter.next());
		}
	}

	public ShareObjectVector(Collection<Object> collection) {
		Iterator<Object> iter = collection.iterator();
		while (iter.hasNext()) {
			append(iter.next());
		}
	}

	@Override
	public int getSize() {
		return values.size();
	}

	@Override
	public Object get(int row) {
		return values.get(row);
	}

	@Override
	public void append(Object o) {
		ensureMap();
		map.putKey(o);
		values.add(o);
	}

	/**
	 * When an equal value is already known, the row stores what map.getKey(o) returns instead of
	 * o.
	 */
	@Override
	public void set(int index, Object o) {
		ensureMap();
		if (map.containsKey(o)) {
			values.set(index, map.getKey(o));
		} else {
			map.putKey(o);
			values.set(index, o);
		}
	}

	/**
	 * Refreshes the cached count from the live map when one exists, otherwise reports the count
	 * saved by finishAppend or read back on deserialization.
	 */
	@Override
	public int getCardinality() {
		if (map != null) {
			cardinality = map.size;
		}
		return cardinality;
	}

	/**
	 * Distinct values per row; an empty vector computes 0.0 / 0, which is NaN.
	 */
	@Override
	public double getFactor() {
		if (map != null) {
			cardinality = map.size;
		}
		return 1.0d * cardinality / values.size();
	}

	@Override
	public void finishAppend() {
		if (map != null) {
			cardinality = map.size;
			map = null;
		}
	}

	/**
	 * Sizes the new map from the last saved count plus one, then re-adds every stored row value.
	 */
	public void ensureMap() {
		if (map == null) {
			map = new OnlyKeyMap<Object>(cardinality + 1);
			Iterator<Object> iter = values.iterator();
			while (iter.hasNext()) {
				map.putKey(iter.next());
			}
		}
	}

	/**
	 * Calls finishAppend first so cardinality is current and the map is released; only the two
	 * counts and the values reach the stream.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		finishAppend();
		int size = values.size();
		s.writeInt(size);
		s.writeInt(cardinality);
		for (int i = 0; i < size; i++) {
			s.writeObject(values.get(i));
		}
	}

	/**
	 * Reads back in the order writeObject wrote, row count, distinct count, then values, and
	 * leaves map null so the next append or set rebuilds it.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		int size = s.readInt();
		cardinality = s.readInt();
		values = new ArrayList<Object>(size);
		for (int i = 0; i < size; i++) {
			Object o = s.readObject();
			values.add(o);
		}
	}

	@Override
	public Iterator<Object> iterator() {
		return new MyIterator();
	}

	private class MyIterator implements Iterator<Object> {
		int pos = 0;

		@Override
		public boolean hasNext() {
			return pos < values.size();
		}

		@Override
		public Object next() {
			Object t = values.get(pos);
			pos++;
			return t;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

}
