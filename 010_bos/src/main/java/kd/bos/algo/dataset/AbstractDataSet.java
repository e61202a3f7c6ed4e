/*
 * Base class for the nodes of a lazily evaluated dataset graph. Each node records the input nodes
 * it reads from and the output nodes that read it. The constructor links a new node to its inputs
 * and registers it with the environment. Transform methods check that the node is still open and
 * wrap it in a new node. Rows are pulled once through iterator(), and using up that iterator
 * auto-closes the node. A node with several readers first writes its rows into a backing Store so
 * they can be replayed. close() waits until no outputs remain, unless forced, and then closes the
 * inputs as well.
 */
package kd.bos.algo.dataset;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.addfield.AddFieldDataSet;
import kd.bos.algo.dataset.addfield.AddFieldsDataSet;
import kd.bos.algo.dataset.addfield.AddNullFieldDataSet;
import kd.bos.algo.dataset.addfield.BalanceDataSet;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.cache.CachedDataSetImpl;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.DataSetCacheSpiFactory;
import kd.bos.algo.dataset.filter.FilterDataSet;
import kd.bos.algo.dataset.groupby.GroupbyDataSetBuilder;
import kd.bos.algo.dataset.hashjoin.HashJoinDataSetBuilder;
import kd.bos.algo.dataset.join.JoinDataSetBuilder;
import kd.bos.algo.dataset.map.MapDataSet;
import kd.bos.algo.dataset.order.OrderDataSet;
import kd.bos.algo.dataset.order.TopOrderDataSet;
import kd.bos.algo.dataset.range.RangeDataSet;
import kd.bos.algo.dataset.range.TopDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupWithCollectDataSet;
import kd.bos.algo.dataset.resolve.CheckAllClosedResolver;
import kd.bos.algo.dataset.resolve.Resolver;
import kd.bos.algo.dataset.select.DistinctDataSet;
import kd.bos.algo.dataset.select.RemoveFieldsDataSet;
import kd.bos.algo.dataset.select.SelectBuilder;
import kd.bos.algo.dataset.select.SelectBuilderWithDistinct;
import kd.bos.algo.dataset.split.byfilter.SplitByFilterDataSetBuilder;
import kd.bos.algo.dataset.split.bygroup.SplitByGroupDataSetBuilder;
import kd.bos.algo.dataset.sql.SqlDataSet;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.dataset.union.UnionDataSet;
import kd.bos.algo.dataset.union.UnionDataSetBatch;
import kd.bos.algo.dataset.updatefield.UpdateFieldDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.OutUtil;
import kd.bos.algo.util.resource.ResourceHolder;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.log4j.Logger;

/**
 * DataSet具体实现类
 *
 */
public abstract class AbstractDataSet extends ResourceHolder implements DataSet {

    /**
     * The logger is keyed on the concrete subclass, and failures during close are logged here
     * rather than thrown.
     */
    private Logger logger = Logger.getLogger(this.getClass());

    /**
     * Optional caller-assigned id. When it is null, getId falls back to the identity hash code and
     * toString prints an empty id.
     */
    private String id;

    protected String name;

    protected Environment environment;

    protected boolean closed = false;

    protected boolean autoClosed = false;

    /**
     * Built on first use by getRowMeta from createTargetRowMeta, then cached.
     */
    protected RowMeta rowMeta;

    /**
     * Listeners are told before and after the real close in close0. A failing afterClosed is
     * logged and does not stop the listeners after it.
     */
    protected ArrayList<Listener> listeners = new ArrayList<>();

    /**
     * The one cursor handed out for this node, shared by iterator, hasNext, next and isEmpty. Once
     * it has advanced, iterator, innerIterator and copy refuse to run.
     */
    private InnerRowIterator currentIterator = null;

    /**
     * Upstream nodes, filled by the constructor, which also adds this node to each input's
     * outputs.
     */
    private List<AbstractDataSet> inputs = new ArrayList<>();

    /**
     * Downstream readers. A nonzero count keeps close from releasing the node, and more than one
     * forces a backing store.
     */
    private List<AbstractDataSet> outputs = new ArrayList<>();

    /**
     * Cached answer of isEmpty. Null means it has not been computed yet.
     */
    private Boolean empty = null;
    /**
     * 数据对应的备份存储
     * 在数据集要输出不止一个时，如果不使用数据备份，则后续子节点执行时，父节点就算执行过一次，还需要从头开始执行。
     */
    protected Store store;

    /**
     * Source node with no inputs.
     */
    protected AbstractDataSet(String name, Environment env) {
        this(name, env, (List<AbstractDataSet>) null);
    }

    /**
     * Source node backed by an existing store, so innerIterator reads the store instead of calling
     * createIterator.
     */
    protected AbstractDataSet(String name, Environment env, Store store) {
        this(name, env, (List<AbstractDataSet>) null);
        this.store = store;
    }

    /**
     * Single-input node that reuses the child's environment.
     */
    protected AbstractDataSet(String name, AbstractDataSet child) {
        this(name, child.getEnvironment(), child);
    }

    protected AbstractDataSet(String name, Environment environment, AbstractDataSet child) {
        this(name, environment, java.util.Collections.singletonList(child));
    }

    /**
     * Checks the thread, then wires each input so that the input lists this node as an output.
     * That link is what later blocks direct iteration of the input and holds back its close.
     * Registration is paired with unregisterDataSet in close0.
     */
    protected AbstractDataSet(String name, Environment environment, List<AbstractDataSet> inputs) {
        checkThreadContext();
        this.name = name;
        this.environment = environment;
        if (inputs != null) {
            for (AbstractDataSet node : inputs) {
                node.addOutput(this);
                this.inputs.add(node);
            }
        }
        // register
        environment.registerDataSet(this);
    }

    private void checkThreadContext() {
        // The check runs when the property bos.checkThreadContext is unset or "true". In that
        // case, building a dataset outside a managed thread throws AlgoException.
        String str = System.getProperty("bos.checkThreadContext");
        if (str == null || "true".equals(str)) {
            if (!ManagedThreadFeature.isManaged()) {
                throw new AlgoException(
                    "Algo dataset must run in managed thread to avoid memory leak, please use ThreadPools.");
            }
        }

    }

    public Store getStore() {
        return store;
    }

    /**
     * Returns an immutable snapshot, so later changes to the graph are not reflected in it.
     */
    public List<AbstractDataSet> getOutputs() {
        return ImmutableList.copyOf(outputs);
    }

    public List<AbstractDataSet> getInputs() {
        return ImmutableList.copyOf(inputs);
    }

    /**
     * The index goes straight to the list, so an index out of range throws
     * IndexOutOfBoundsException.
     */
    public AbstractDataSet getOutput(int index) {
        return outputs.get(index);
    }

    public AbstractDataSet getInput(int index) {
        return inputs.get(index);
    }

    /**
     * There is no duplicate check, so adding the same node twice counts twice in getOutputCount.
     */
    public void addOutput(AbstractDataSet dataSet) {
        outputs.add(dataSet);
    }

    public void removeOutput(AbstractDataSet dataSet) {
        outputs.remove(dataSet);
    }

    public void removeInput(AbstractDataSet dataSet) {
        inputs.remove(dataSet);
    }

    public void clearInputs() {
        inputs.clear();
    }

    /**
     * Each input drops this node from its outputs before the optional close. Without that, the
     * input's close0 would still see this node as a reader and stay open.
     */
    public void detachInputs(boolean close) {
        for (int i = 0; i < inputs.size(); i++) {
            inputs.get(i).removeOutput(this);
            if (close)
                inputs.get(i).close();
        }
        inputs.clear();
    }

    public int getOutputCount() {
        return outputs.size();
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * Final, so every subclass caches the same way. createTargetRowMeta runs again only if it
     * returned null.
     */
    @Override
    public final RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = createTargetRowMeta();
        }
        return rowMeta;
    }

    /**
     * 构造新的RowMeta
     *
     * @return 新的RowMeta
     */
    protected  abstract RowMeta createTargetRowMeta();

    @Override
    public final InnerRowIterator iterator() {
        // A cursor that has not yet advanced is returned again, so callers share one pass. After
        // it has advanced, a second call fails.
        if (currentIterator != null) {
            if (currentIterator.hasItered()) {
                throw AlgoException.create("DataSet has bean iterated, can't iterated twice, detail: %s", this.toString());
            }
            return currentIterator;
        }
        // Direct iteration is allowed only when every reader is a CopiedDataSet2. Example: with
        // two outputs, one of them a CopiedDataSet2 and copyChildCount 1, the difference 1 is
        // greater than 0. The loop then finds the other output and throws.
        if (this.getOutputCount() - copyChildCount > 0) {
            for (AbstractDataSet output : outputs) {
                if (!(output instanceof CopiedDataSet2)) {
                    throw AlgoException.create("Can't not iterator dataset: %s, which has been used in another dataset: %s.", this.toString(),
                        outputs.get(0).toString());
                }
            }
        }
        // innerIterator either reads from the store or builds and remembers a fresh iterator.
        currentIterator = innerIterator();
        // An AutoCloseIterator already carries its closer, so it is returned unchanged.
        if (currentIterator instanceof AutoCloseIterator) {
            return currentIterator;
        }
        if (currentIterator instanceof InnerRowIterator) {
            // Using up the iterator calls autoClose, which closes this node and marks it as
            // auto-closed.
            currentIterator.setCloser(() -> {
                autoClose();
            });
        } else {
            currentIterator = new AutoCloseIterator(() -> {
                autoClose();
            }, currentIterator);
        }

        return currentIterator;
    }

    /**
     * Used internally, for example by count and cache. Unlike iterator it does not check outputs.
     * When a store exists, each call returns a new wrapper over the store instead of the
     * remembered cursor.
     */
    public final InnerRowIterator innerIterator() {
        if (currentIterator != null) {
            if (currentIterator.hasItered()) {
                throw AlgoException.create("DataSet has bean iterated, can't iterate twice, detail: %s",
                    this.toString());
            }
            return currentIterator;
        }
        // Several readers, or any CopiedDataSet2 child, means the rows must be replayable, so they
        // are written to the store first. Example: a node feeding two joins has two outputs, and
        // each join reads its own store iterator instead of rerunning the upstream nodes.
        if (getOutputCount() > 1 || copyChildCount > 0) {
            ensureStore();
        }
        if (this.store != null) {
            return InnerRowIterator.wrapper(store.getRowIterator());
        } else {
            // Without a store, the subclass iterator is remembered so that a second call either
            // returns it or fails.
            currentIterator = createIterator();
            if (currentIterator instanceof AutoCloseIterator) {
                return currentIterator;
            }
            if (currentIterator instanceof InnerRowIterator) {
                currentIterator.setCloser(() -> {
                    autoClose();
                });
            }

        }
        return currentIterator;
    }

    /**
     * 当该数据集多次迭代时，需要保证数据转为到备份存储中
     */
    public void ensureStore() {
        // An iterator that was handed out but not advanced has its auto-close switched off before
        // being drained. Draining it therefore does not close this node. It is then dropped so
        // later reads go to the store.
        if (this.store == null) {
            if (currentIterator != null) {
                currentIterator.setAutoClose(false);
                createStore(currentIterator);
                currentIterator = null;
            } else {
                // Nothing was handed out yet, so a new iterator from createIterator is drained
                // straight into the store.
                InnerRowIterator iter = createIterator();
                createStore(iter);
            }
        }
    }

    /**
     * All rows are written before the old store is closed and replaced, so this.store changes only
     * after the write completes.
     */
    protected void createStore(Iterator<Row> iter) {
        Store oldStore = store;
        Store newStore =  StoreFactory.createDataSetBackStore(getRowMeta());
        // write data to store
        newStore.write(iter);
        if (oldStore != null) {
            oldStore.close();
        }
        this.store = newStore;
    }

    /**
     * The first hasNext, next or isEmpty goes through iterator(), so it gets the same output
     * checks and auto-close wiring.
     */
    private InnerRowIterator getCurrentIterator() {
        if (currentIterator == null) {
            currentIterator = iterator();
        }
        return currentIterator;
    }

    @Override
    public boolean hasNext() {
        return getCurrentIterator().hasNext();
    }

    @Override
    public boolean isEmpty() {
        // Once computed, the cached answer is returned without checkClosed, even after the node
        // has closed.
        if (empty != null) {
            return empty;
        }
        checkClosed();
        // invoke iterator
        empty = getCurrentIterator().isEmpty();
        return empty;
    }

    @Override
    public Row next() {
        return getCurrentIterator().next();
    }

    /**
     * Subclasses produce their rows here. This class either wraps the result with auto-close or
     * drains it into the store.
     */
    protected abstract InnerRowIterator createIterator();

    @Override
    public JoinDataSet join(DataSet rightDataSet) {
        return join(rightDataSet, JoinType.INNER);
    }

    @Override
    public HashTable toHashTable(String keyField) {
        checkClosed();
        // Delegated to the environment, which receives this node itself.
        return environment.toHashTable(this, keyField);
    }

    private void closeInputs() {
        // Removing this node from the child's outputs first lets the child's close0 see zero
        // outputs when this was its last reader.
        for (AbstractDataSet child : inputs) {
            child.removeOutput(this);
            if (shouldCloseChild())
                child.close();
        }
    }

    /**
     * 关闭本数据集时是否一起关闭子数据集
     * @return true - 需要一起关闭，false 不需要关闭
     */
    protected boolean shouldCloseChild() {
        // Unlinking in closeInputs happens whatever this returns. Only the call to child.close
        // depends on it.
        return true;
    }

    @Override
    public void close() {
        // Never throws, because failures are logged. A node that still has outputs stays open,
        // since close0 skips it.
        try {
            close0(false);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
    }

    public void forceClose() {
        // Closes even while outputs remain. Errors are logged as in close.
        try {
            close0(true);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
    }

    private void close0(boolean force) {
        // The closed flag makes repeated closes do nothing. Otherwise the order is: beforeClosed,
        // unregister, realClose, mark closed, then store, inputs, cursor and held resources.
        // afterClosed runs in the finally block even if a step throws.
        if (closed) {
            return;
        }
        int parentSize = getOutputCount();
        // Example: a node read by two outputs stays open on close() until both readers have closed
        // and removed themselves, leaving parentSize at 0.
        if (force || parentSize == 0) {
            for (Listener l : listeners) {
                l.beforeClosed();
            }
            try {
                environment.unregisterDataSet(this);
                realClose();
                closed = true;
                // Reset here because autoClose sets it again after close returns, so checkClosed
                // can report the auto-close message.
                autoClosed = false;
                if (store != null) {
                    // A store failure is logged so the inputs and the cursor are still released.
                    try {
                        store.close();
                    } catch (Throwable t) {
                        logger.error(t.getMessage(), t);
                    }
                }
                closeInputs();
                clearInputs();
                if (currentIterator != null) {
                    currentIterator.close();
                }
                closeAllResources();
            } finally {
                for (Listener l : listeners) {
                    try {
                        l.afterClosed();
                    } catch (Throwable t) {
                        logger.error(t.getMessage(), t);
                    }
                }
            }
        }
    }

    @Override
    public DataSet select(String... exprs) {
        checkClosed();
        return SelectBuilder.build(this, exprs);
    }

    @Override
    public DataSet select(boolean isDistinct, String... exprs) {
        // False falls back to the plain select, so no distinct step is added.
        if(!isDistinct){
            return select(exprs);
        }
        checkClosed();
        return SelectBuilderWithDistinct.build(this, exprs);
    }

    @Override
    public DataSet select(String expr) {
        checkClosed();
        return SelectBuilder.build(this, expr);
    }

    @Override
    public DataSet addBalanceField(String expr, String alias) {
        checkClosed();
        return new BalanceDataSet(this, expr, alias);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        checkClosed();
        return new AddFieldDataSet(this, expr, alias);
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        checkClosed();
        return new AddFieldsDataSet(this, exprs, aliases);
    }
    
    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        checkClosed();
        return new UpdateFieldDataSet(this, fields, exprs);
    }

    @Override
    public DataSet addNullField(String alias) {
        checkClosed();
        return new AddNullFieldDataSet(this, alias);
    }

    @Override
    public DataSet addNullField(String... aliases) {
        checkClosed();
        return new AddNullFieldDataSet(this, aliases);
    }

    @Override
    public DataSet removeFields(String... fieldNames) {
        checkClosed();
        return new RemoveFieldsDataSet(this, fieldNames);
    }

    /**
     * This overload takes an already parsed expression and is not marked as overriding the
     * interface.
     */
    public DataSet filter(Expr expr) {
        checkClosed();
        return new FilterDataSet(this, expr);
    }

    @Override
    public DataSet filter(String expr) {
        // Passes a null parameter map to the params overload.
        return filter(expr, null);
    }

    @Override
    public DataSet filter(FilterFunction func) {
        checkClosed();
        return new FilterDataSet(this, func);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        checkClosed();
        return new FilterDataSet(this, expr, params);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields) {
        checkClosed();
        // This overload passes includeNoExist as false.
        return new HashJoinDataSetBuilder(this, hashTable, leftJoinKeyField, hashTableSelectFields, false);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields,
        boolean includeNoExist) {
        checkClosed();
        return new HashJoinDataSetBuilder(this, hashTable, leftJoinKeyField, hashTableSelectFields, includeNoExist);
    }

    @Override
    public GroupbyDataSet groupBy() {
        checkClosed();
        // The group fields are passed as null.
        return new GroupbyDataSetBuilder(this, null);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        checkClosed();
        return new GroupbyDataSetBuilder(this, groupFields);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields, boolean[] orderByDescs) {
        checkClosed();
        return new GroupbyDataSetBuilder(this, groupFields, orderByDescs);
    }

    @Override
    public DataSet[] splitByGroup(String[] groupFields) {
        checkClosed();
        // The builder produces several dataset nodes at once from this one.
        return new SplitByGroupDataSetBuilder(this, groupFields).split();
    }

    @Override
    public DataSet[] splitByFilter(String[] filterExprs, boolean includeOthers) {
        checkClosed();
        return new SplitByFilterDataSetBuilder(this, filterExprs, includeOthers).split();
    }

    @Override
    public DataSet orderBy(String[] exprs) {
        checkClosed();
        return new OrderDataSet(this, exprs);
    }

    @Override
    public JoinDataSet join(DataSet rightDataSet, JoinType type) {
        // The join overloads all funnel into the three-argument form, defaulting the type to INNER
        // and the hint to a new JoinHint.
        return join(rightDataSet, type, new JoinHint());
    }

    @Override
    public JoinDataSet join(DataSet rightDataSet, JoinHint hint) {
        return join(rightDataSet, JoinType.INNER, hint);
    }

    @Override
    public JoinDataSet join(DataSet rightDataSet, JoinType type, JoinHint hint) {
        checkClosed();
        // A null hint is replaced, so the builder always receives one.
        if (hint == null) {
            hint = new JoinHint();
        }
        // The right side must be an AbstractDataSet, otherwise the cast throws ClassCastException.
        return new JoinDataSetBuilder(this, (AbstractDataSet) rightDataSet, type, hint);
    }

    @Override
    public DataSet union(DataSet dataSet) {
        checkClosed();
        return new UnionDataSet(this, (AbstractDataSet) dataSet);
    }

    @Override
    public DataSet union(DataSet... dataSets) {
        checkClosed();
        return new UnionDataSetBatch(this, dataSets);
    }

    @Override
    public DataSet top(int length) {
        checkClosed();
        // A negative length is rejected. Zero is passed on.
        if (length < 0) {
            throw new AlgoException("Illegal length %d", length);
        }
        return new TopDataSet(this, length);
    }

    @Override
    public DataSet range(int start, int length) {
        checkClosed();
        // Only length is validated here. start is passed to RangeDataSet unchecked.
        if (length < 0) {
            throw new AlgoException("Illegal length %d", length);
        }
        return new RangeDataSet(this, start, length);
    }

    /**
     * Starts false. While it stays false, copy writes the rows into a store. When true, it hands
     * out CopiedDataSet2 children instead.
     */
    private boolean useNewCopy = false;
    /**
     * Number of CopiedDataSet2 children. iterator subtracts it from the output count, and
     * innerIterator builds the store when it is nonzero.
     */
    private int copyChildCount = 0;

    @Override
    public final DataSet copy() {
        checkClosed();
        // The rows must still be unread to be copied.
        if (currentIterator != null && currentIterator.hasItered()) {
            throw AlgoException.create("DataSet has bean iterated, can't copy, detail: %s", this.toString());
        }
        // The CopiedDataSet gets its own copy of the store and is not added to outputs. Example:
        // after ds.copy(), ds.join(other) and the copy both read the rows.
        if (store != null) {
            Store copyStore = store.copy();
            return new CopiedDataSet(environment, getRowMeta(), copyStore);
        } else {
            if (useNewCopy) {
                copyChildCount++;
                return new CopiedDataSet2(this);
            } else {
                // Writes the rows into the store first so that this node and the copy can each
                // read them.
                ensureStore();
                Store copyStore = store.copy();
                return new CopiedDataSet(environment, getRowMeta(), copyStore);
            }
        }
    }

    /**
     * Forces the rows into the store and gives the caller a copy, leaving this node's own store to
     * its readers.
     */
    public Store getCopyStore() {
        ensureStore();
        Store copyStore = store.copy();
        return copyStore;
    }

    /**
     * Subclass hook called from close0 after unregistering and before the store and inputs are
     * released.
     */
    public abstract void realClose();

    public boolean isClosed() {
        return closed;
    }

    public void checkClosed() {
        // autoClosed is tested first so a node closed by using up its iterator gets the more
        // specific message.
        if (autoClosed)
            throw new AlgoException("%s has been auto closed because iterator cursor over.", this.toString());
        if (closed)
            throw new AlgoException("%s has been closed.", this.toString());
    }

    @Override
    public DataSet executeSql(String sql) {
        return executeSql(sql, SqlHint.DEFAULT);
    }

    @Override
    public DataSet executeSql(String sql, SqlHint hint) {
        checkClosed();
        return new SqlDataSet(this, sql, hint);
    }

    /**
     * Consumes this node's rows through innerIterator and counts only non-null values of field.
     * Example: values A, null, A, B give 3 without distinct and 2 with it, because the HashSet
     * keeps A and B.
     */
    @Override
    public int count(String field, boolean distinct) {
        checkClosed();
        Iterator<Row> iter = innerIterator();
        if (distinct) {
            HashSet<Object> unique = new HashSet<>();
            while (iter.hasNext()) {
                Row row = iter.next();
                Object o = row.get(field);
                if (o != null) {
                    unique.add(o);
                }
            }
            return unique.size();
        } else {
            int count = 0;
            while (iter.hasNext()) {
                Row row = iter.next();
                Object o = row.get(field);
                if (o != null) {
                    count++;
                }
            }
            return count;
        }
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        checkClosed();
        // The span is tagged with the node name and the number of saved rows.
        TraceSpan span = Tracer.create("DataSet", "cache");
        Throwable error = null;
        try {
            DataSetCacheSpi spi = DataSetCacheSpiFactory.getSpi();
            // Streams the rows into the cache SPI. This node is then closed, and only the returned
            // handle gives access to the data.
            DataSetCacheMeta meta = spi.save(getRowMeta(), innerIterator(), hint);
            span.addTag("type", getSpanTag(), true);
            span.addTag("size", String.valueOf(meta.getRowCount()), true);
            this.close();
            return new CachedDataSetImpl(spi, meta);
        } catch (Throwable t) {
            // Recorded so the finally block keeps this failure as the primary exception.
            error = t;
            throw t;
        } finally {
            if (span != null) {
                if (error != null) {
                    // keep the original failure, attach the close failure to it
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }

    }

    @Override
    public CachedDataSet.Builder cacheBuilder(CacheHint hint) {
        // Reads no rows and leaves this node open. Only its row meta and span tag seed the
        // builder.
        return new CachedDataSetBuilder(getRowMeta(), hint, getSpanTag());
    }

    @Override
    public void print(boolean copy) {
        // With copy true the rows printed come from a copy, so this node stays readable. With
        // false this node's own rows are consumed.
        DataSet ds = copy ? copy() : this;
        RowMeta rowMeta = getRowMeta();
        int cols = rowMeta.getFieldCount();
        for (int i = 0; i < cols; i++) {
            OutUtil.getSystemOut().print(rowMeta.getFieldAlias(i) + "\t");
        }
        OutUtil.getSystemOut().println();

        Iterator<Row> iter = ds.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            for (int i = 0; i < cols; i++) {
                Object obj = row.get(i);
                // Concatenation prints null values as "null". Columns are separated by tabs under
                // a header of field aliases.
                OutUtil.getSystemOut().print("" + obj + "\t");
            }
            OutUtil.getSystemOut().println();
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public AbstractDataSet resolve(Resolver... resolvers) {
        // Each resolver receives the previous result. With no resolvers this node is returned.
        AbstractDataSet expr = this;
        for (Resolver resolver : resolvers)
            expr = resolver.resolve(expr);
        return expr;
    }

    public void checkAllClosed() {
        resolve(new CheckAllClosedResolver());
    }

    protected void autoClose() {
        // Installed as the iterator's closer. close may leave the node open while it still has
        // outputs, but autoClosed is set anyway, so checkClosed then rejects further transforms.
        close();
        this.autoClosed = true;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getSpanTag() {
        return this.name;
    }


    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        // Falls back to the identity hash code, so an unset id is stable for the object's
        // lifetime.
        return id != null ? id : String.valueOf(System.identityHashCode(this));
    }

    @Override
    public String toString() {
        // Calls getRowMeta, so printing a node may build its row meta.
        return String.format("DataSet '%s[%s]',%s", getName(), id!=null? id: "",
            getRowMeta() == null ? "" : getRowMeta().toString());
    }

    @Override
    public DataSet map(MapFunction fun) {
        checkClosed();
        // The function is handed to a new MapDataSet, which is built on top of this node.
        return new MapDataSet(this, fun);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction fun){
        checkClosed();
        // The two reduceGroup overloads choose the node type by the function interface.
        return new ReduceGroupDataSet(this, fun);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector fun){
        checkClosed();
        return new ReduceGroupWithCollectDataSet(this, fun);
    }

    /**
     * 去除重复行。
     * @return 去重后的数据集
     */
    @Override
    public DataSet distinct() {
        // Builds a new node on this one after the open check, like the other transforms.
        checkClosed();
        return new DistinctDataSet(this);
    }

    @Override
    public DataSet topBy(int top, String[] orderBy) {
        // Unlike top, this method does not check the count before building the node.
        checkClosed();
        return new TopOrderDataSet(this, top, orderBy);
    }
}
