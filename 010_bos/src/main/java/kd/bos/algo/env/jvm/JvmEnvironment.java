/*
 * Runs datasets inside the JVM. The createDataSet overloads wrap collections, iterators, JDBC
 * result sets or inputs in dataset objects bound to this environment, while registerDataSet and
 * unregisterDataSet track which datasets are open. Registrations are counted per thread and across
 * the process: passing the per-thread limit throws, while passing the global limit only delays the
 * caller. close releases hash tables and tracked datasets in stages and force-closes any dataset
 * left open.
 */
package kd.bos.algo.env.jvm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.algo.AlgoConfig;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.HashTable;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.builder.StoreDataSetBuilder;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.hashjoin.HashTableFactory;
import kd.bos.algo.dataset.input.InputDataSet;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.dataset.streamsource.IteratorDataSet;
import kd.bos.algo.dataset.streamsource.ResultSetDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.exception.AlgoExceedAllowMaxDataSetsException;
import kd.bos.algo.util.resource.ResourceHolder;
import kd.bos.util.ThreadLocals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmEnvironment extends Environment {
	private static Logger logger = LoggerFactory.getLogger(JvmEnvironment.class);
	/**
	 * Open datasets, kept so they can be released on close; unregisterDataSet removes entries.
	 */
	private HashSet<AbstractDataSet> dataSets = new HashSet<>();
	private HashSet<HashTable> hashtables = new HashSet<>();
	/**
	 * Per-thread count of registered datasets, shared by every JvmEnvironment on that thread and
	 * checked against THREAD_MAX_DATASETCOUNT.
	 */
	private static final ThreadLocal<Integer> threadDataSetCount = ThreadLocals.create(()->0);
	/**
	 * Process-wide count across all threads and environments, checked against
	 * GLOBAL_MAX_DATASETCOUNT.
	 */
	private static final AtomicInteger globalDataSetCount = new AtomicInteger(0);
	
	public JvmEnvironment(AlgoConfig config) {
		super(config);
	}

	@Override
	public DataSet createDataSet(Collection<Object[]> rowList, RowMeta rowMeta) {
		return new CollectionDataSet(this,rowList, rowMeta);
	}

	@Override
	public DataSet createDataSet(Iterable<Object[]> iterable, RowMeta rowMeta) {
		// The iterator is taken from the iterable once, when the dataset is created.
		return new IteratorDataSet(this,iterable.iterator(), rowMeta);
	}

	@Override
	public DataSet createDataSet(Iterator<Object[]> iterator, RowMeta rowMeta) {
		return new IteratorDataSet(this,iterator, rowMeta);
	}

	@Override
	public DataSet createDataSet(ResultSet rs) {
		return new ResultSetDataSet(this,rs);
	}

	@Override
	public DataSet createDataSet(ResultSet rs, RowMeta rowMeta) {
		return new ResultSetDataSet(this,rs, rowMeta);
	}

	@Override
	public DataSet createDataSet(Input...inputs) {
		if(inputs.length == 0)
			throw new IllegalArgumentException("Illegal input length 0");
		InputDataSet dataSet = new InputDataSet(this,inputs);
		return dataSet;
	}

	@Override
	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new StoreDataSetBuilder(this,rowMeta);
	}


	@Override
	public void execute() {
		
	}

	@Override
	public HashTable toHashTable(AbstractDataSet dataSet, String keyField) {
		RowMeta rowMeta = dataSet.getRowMeta();
		int index = rowMeta.getFieldIndex(keyField);
		return HashTableFactory.createHashTable(dataSet, index);
	}

	@Override
	public void close() {
		autoRelease();
	}
	
	/**
	 * Release runs in stages. It closes every hash table, then closes the datasets whose output
	 * count is 0, then frees resources and then sub-resources of both kinds, calls fireClosed, and
	 * finally force-closes anything still open.
	 */
	private void autoRelease() {
		for(HashTable h : hashtables)
			h.close();
		// Iterates over a copy, so a dataset that unregisters itself while closing does not
		// disturb the loop.
		ArrayList<AbstractDataSet> toCloseDataSets = new ArrayList<>();
		toCloseDataSets.addAll(dataSets);
		for(AbstractDataSet dataSet : toCloseDataSets) {
			if(dataSet.getOutputCount() == 0)
				dataSet.close();
		}
		for(HashTable h : hashtables) {
			if(h instanceof ResourceHolder) {
				((ResourceHolder)h).closeAllResources();
			}
		}
		for(AbstractDataSet dataSet : toCloseDataSets) {
			dataSet.closeAllResources();
		}
		for(HashTable h : hashtables) {
			if(h instanceof ResourceHolder) {
				((ResourceHolder)h).closeAllSubResources();
			}
		}
		for(AbstractDataSet dataSet : toCloseDataSets) {
			dataSet.closeAllSubResources();
		}
		this.fireClosed();
		checkAllClosed(toCloseDataSets);
	}

	private void checkAllClosed(ArrayList<AbstractDataSet> toCloseDataSets) {
		// Datasets the earlier stages left open, such as those with a non-zero output count, are
		// force-closed here.
		for(AbstractDataSet dataset : toCloseDataSets) {
			if(!dataset.isClosed())
				dataset.forceClose();
		}
	}
	
	@Override
	public void registerDataSet(DataSet dataSet) {
		incrDataSetCount();
		dataSets.add((AbstractDataSet)dataSet);
	}

	@Override
	public void unregisterDataSet(DataSet dataSet) {
		// The counts drop only when the dataset was actually in the set, so a second unregister
		// leaves them unchanged.
		if(dataSets.remove((AbstractDataSet)dataSet)) {
			decrDataSetCount();
		}
		
	}

	@Override
	public CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta,CacheHint hint) {
		return new CachedDataSetBuilder(rowMeta,hint, null);
	}
	
	private void incrDataSetCount() {

		// The global counter is atomic. The thread counter needs no locking because each thread
		// has its own.
		int globalCount = globalDataSetCount.addAndGet(1);
		int threadCount = threadDataSetCount.get() + 1;
		threadDataSetCount.set(threadCount);
		
		int threadMaxDataSetCount = AlgoConfiguration.THREAD_MAX_DATASETCOUNT.getInt();
		
		// Example with a limit of 100: the 101st registration sees 101 > 100, puts both counters
		// back to their earlier values and throws.
		if(threadCount > threadMaxDataSetCount) {
			globalDataSetCount.addAndGet(-1);
			threadDataSetCount.set(threadCount - 1);
			throw new AlgoExceedAllowMaxDataSetsException("Exceed dataset count limit per thread: " + threadMaxDataSetCount + ", please close dataset asap.",threadCount,threadMaxDataSetCount);
		}
		
		// slow the caller down for a second while the global limit is exceeded
		if(globalCount > AlgoConfiguration.GLOBAL_MAX_DATASETCOUNT.getInt()) {
			// The global count is not rolled back, so after the wait the registration still goes
			// through.
			LockSupport.parkNanos(1_000_000_000L);
			logger.warn("Exceed global dataset count limit, global dataset count:[" + globalCount + "]!");
		}
	}
	
	private void decrDataSetCount() {
		// Negative counts are reset to 0 with a warning. The global check uses the value after the
		// decrement; the thread check uses the value read before it.
		int globalCount = globalDataSetCount.addAndGet(-1);
		int threadCount = threadDataSetCount.get();
		threadDataSetCount.set(threadCount - 1);
		
		if(threadCount < 0 )
		{
			threadDataSetCount.set(0);
			logger.warn("current thread dataset count:[" + threadCount + "]!");
		}
		
		if(globalCount < 0)
		{
			globalDataSetCount.set(0);
			logger.warn("global dataset count:[" + globalCount + "]!");
		}
	}
}
