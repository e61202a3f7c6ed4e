/*
 * Base for Algo implementations that carry an AlgoConfig. Each one registers itself with
 * ThreadContext on construction and removes itself through fireClosed. Subclasses track datasets
 * through registerDataSet and unregisterDataSet and supply close and toHashTable.
 */
package kd.bos.algo.env;

import java.io.Closeable;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoConfig;
import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.dataset.AbstractDataSet;

/**
 * An Algo bound to a configuration. It registers itself in the thread's context, so Algo.create
 * with the same name returns it until it is closed.
 */
public abstract class Environment extends Algo implements Closeable {

	protected final AlgoConfig config;

	protected Environment(AlgoConfig config) {
		this.config = config;
		// Registration happens here, before the subclass constructor body has run.
		ThreadContext.addEnvironment(this);
	}

	public AlgoConfig getConfig() {
		return config;
	}

	public abstract void registerDataSet(DataSet dataSet);

	public abstract void unregisterDataSet(DataSet dataSet);

	public abstract HashTable toHashTable(AbstractDataSet dataSet, String keyField);

	@Override
	public abstract void close();

	/**
	 * Called once everything is released: the thread context forgets this environment.
	 */
	protected void fireClosed() {
		ThreadContext.removeEnvironment(this);
	}
}
