/*
 * Declares every tunable setting of the algo engine as a public static ConfigurationItem, each
 * pairing a lookup key, a typed default and a description. Callers read a setting through the
 * getter that matches its type parameter (getInt for Integer items, getBoolean for Boolean, and so
 * on), because the items cast the looked-up or default value to that wrapper type. Items built as
 * ImmutableConfigurationItem keep the first non-null value they read for the rest of the process.
 * MutableConfigurationItem entries look their key up again on every call, so they follow
 * configuration changes.
 */
package kd.bos.algo.config;

/**
 * Holds only constants. The key strings are what external configuration must match exactly, odd
 * spellings included. A constant can be renamed freely, but changing its key string detaches it
 * from existing settings.
 */
public class AlgoConfiguration {
	
    /**
     * The four parallel-input settings are immutable, so a new value for their keys is seen only
     * by a process that has not read them yet.
     */
    public static final ConfigurationItem<Integer> PARALLELINPUT_THREADPOOL_CORESIZE = new ImmutableConfigurationItem<>(
            "algo.input.parallel.threadpool.coresize", 0, "Input threadpool(cached) core size.");

    public static final ConfigurationItem<Integer> PARALLELINPUT_THREADPOOL_MAXSIZE = new ImmutableConfigurationItem<>(
            "algo.input.parallel.threadpool.maxsize", 1000, "Input threadpool(cached) max size.");

    public static final ConfigurationItem<Integer> PARALLELINPUT_PARRALLELISM = new ImmutableConfigurationItem<>(
            "algo.input.parallel.parrallelism", 32, "Input parrel parrallelism.");

    public static final ConfigurationItem<Integer> PARALLELINPUT_BUFFERSIZE = new ImmutableConfigurationItem<>(
            "algo.input.parallel.buffersize", 4000, "Input parrel buffersize.");

    /**
     * Mutable, unlike the pool settings above, so it is re-read on every getBoolean call and can
     * be switched while running.
     */
    public static final ConfigurationItem<Boolean> INPUT_RUNNABLE_WRAP = new MutableConfigurationItem<>(
            "algo.input.runnable.wrap", true, "If input runnable should be runnable.");

    public static final ConfigurationItem<Integer> SORT_THREADPOOL_CORESIZE = new ImmutableConfigurationItem<>(
            "algo.sort.threadpool.coresize", 3, "Sort threadpool(cached) core size.");

    public static final ConfigurationItem<Integer> SORT_THREADPOOL_MAXSIZE = new ImmutableConfigurationItem<>(
            "algo.sort.threadpool.maxsize", 1000, "Sort threadpool(cached) max size.");

    public static final ConfigurationItem<Boolean> SORT_RUNNABLE_WRAP = new MutableConfigurationItem<>(
            "algo.sort.runnable.wrap", true, "If sort runnable should be runnable.");

    /**
     * Row count per merge buffer. With the defaults, three buffers of 10,000 rows amount to 30,000
     * rows.
     */
    public static final ConfigurationItem<Integer> SORTMERGE_BUFFER_SIZE = new MutableConfigurationItem<>(
            "algo.sort.sortmerge.buffer.size", 10000, "Sort merge buffer size(row count).");

    public static final ConfigurationItem<Integer> SORTMERGE_BUFFER_NUMBER = new MutableConfigurationItem<>(
            "algo.sort.sortmerge.buffer.number", 3, "Sort merge buffer number.");

    public static final ConfigurationItem<Integer> SORTMERGE_MERGE_THRESHOLD = new MutableConfigurationItem<>(
            "algo.sort.sortmerge.merge.threshold", 100, "SortMerge merge threshold number.");

    public static final ConfigurationItem<Integer> SORTMERGE_MERGE_UNIT = new MutableConfigurationItem<>(
            "algo.sort.sortmerge.merge.unit", 10, "SortMerge merge unit.");

    public static final ConfigurationItem<Integer> TOPBY_ORDERTOP_THRESHOLD = new MutableConfigurationItem<>(
            "algo.sort.topby.ordertop.threshold", 100000, "TopBy use order-top threshold.");

    /**
     * The key keeps its own spelling. By the description, 5,000 rows of 40 fields give 200,000,
     * which is not below the default.
     */
    public static final ConfigurationItem<Integer> JOIN_NESTLOOP_TRESHOLD = new MutableConfigurationItem<>(
            "algo.join.nestloop.treshold", 200000,
            "Use IndexedNestLoop join operator when nest table size*fieldCount less then treshold value.");

    /**
     * String-valued, so callers must use getString; getInt on this item would fail when casting
     * the String default to Integer.
     */
    public static final ConfigurationItem<String> HASHJOIN_POLICY = new MutableConfigurationItem<>(
            "algo.hashjoin.policy", "smart", "hashjoin policy, smart or memory.");

    public static final ConfigurationItem<Integer> HASHJOIN_MAXMEMROWCOUNT = new MutableConfigurationItem<>(
            "algo.hashjoin.maxMemRowCount", 100000, "Hash join max memory row count when using smart policy.");

    public static final ConfigurationItem<Integer> GROUPBY_HASH_TRESHOLD = new MutableConfigurationItem<>(
            "algo.groupby.hash.treshold", 10000, "use hash groupby operator where hash size less then treshold value.");

    /**
     * Base for the derived memory-manager limits below. Changing this key also moves
     * MM_LIMIT_GLOBALMAXCELLS and MM_LIMIT_THREADMAXCELLS whenever their own keys are unset.
     */
    public static final ConfigurationItem<Integer> HEAPCACHE_MAXROWS_GLOBAL = new MutableConfigurationItem<>(
            "algo.heapcache.globalMaxRows", 1000000, "Heap cache max rows for global.");

    public static final ConfigurationItem<Integer> HEAPCACHE_MAXROWS_SORT = new MutableConfigurationItem<>(
            "algo.heapcache.sortMaxRows", 500000, "Heap cache max rows for sort.");

    public static final ConfigurationItem<Integer> HEAPCACHE_MAXROWS_MERGEJOIN = new MutableConfigurationItem<>(
            "algo.heapcache.mergejoinMaxRows", 500000, "Heap cache max rows for mergejoin.");

    public static final ConfigurationItem<Boolean> MM_ENABLE = new MutableConfigurationItem<>(
            "algo.mm.enable", true, "MemoryManager enable.");

    /**
     * The default is a Supplier evaluated on every lookup miss, so it tracks the current global
     * row limit: 1,000,000 rows × 25 = 25,000,000 cells. The product fits in int only while that
     * limit is at most 85,899,345.
     */
    public static final ConfigurationItem<Integer> MM_LIMIT_GLOBALMAXCELLS = new MutableConfigurationItem<>(
            "algo.mm.limit.globalMaxCells", () -> HEAPCACHE_MAXROWS_GLOBAL.getInt() * 25,
            "MemoryManager global max cells limit.");

    /**
     * Chained off the global cell limit, which may itself be derived. With all defaults,
     * 25,000,000 / 2 = 12,500,000 cells, and integer division drops any odd remainder.
     */
    public static final ConfigurationItem<Integer> MM_LIMIT_THREADMAXCELLS = new MutableConfigurationItem<>(
            "algo.mm.limit.threadMaxCells", () -> MM_LIMIT_GLOBALMAXCELLS.getInt() / 2,
            "MemoryManager thread max cells limit.");

    public static final ConfigurationItem<Integer> MM_LIMIT_STANDALONEMAXCELLS = new MutableConfigurationItem<>(
            "algo.mm.limit.standaloneMaxCells", 100000, "MemoryManager cache max cells per standalone store.");

    public static final ConfigurationItem<Integer> MM_LIMIT_MAPMAXCELLS = new MutableConfigurationItem<>(
            "algo.mm.limit.mapMaxCells", 5000000, "MemoryManager map index(used by hashjoin,groupby,nestloop join) max cells limit.");

    /**
     * Immutable, unlike MM_ALLOCATE_ONEBLOCKCELLS below, so the per-quote count is fixed after its
     * first read. With the defaults, one block of 1,000,000 cells equals 1,000 quotes.
     */
    public static final ConfigurationItem<Integer> MM_ALLOCATE_ONEQUOTECELLS = new ImmutableConfigurationItem<>(
            "algo.mm.allocate.oneQuoteCells", 1000, "MemoryManger allocate cells per quote.");

    public static final ConfigurationItem<Integer> MM_ALLOCATE_ONEBLOCKCELLS = new MutableConfigurationItem<>(
            "algo.mm.allocate.oneBlockCells", 1000000, "MemoryManger allocate cells per block.");

    public static final ConfigurationItem<Integer> MM_ALLOCATE_HUBEROWFIELDS = new ImmutableConfigurationItem<>(
            "algo.mm.allocate.hugeRowFields", 200, "MemoryManger quote huge row fields.");

    public static final ConfigurationItem<Integer> MM_SPILL_ASYNC_THREADPOOL_SIZE = new ImmutableConfigurationItem<>(
            "algo.mm.spill.async.threadpool.size", 2, "MemoryManager async spill threadpool size.");

    public static final ConfigurationItem<Integer> MM_SPILL_ASYNC_QUEUESIZE = new ImmutableConfigurationItem<>(
            "algo.mm.spill.async.queuesize", 2, "MemoryManager async spill threadpool size.");

    /**
     * 16,384 is the 16k of the description. The sort and join buffer defaults of 8,388,608 are 512
     * times it, and the spill default of 65,536 is 4 times it.
     */
    public static final ConfigurationItem<Integer> MEMORY_BUFFER_PAGESIZE = new MutableConfigurationItem<>(
            "algo.memory.buffer.pagesize", 16384, "Memory buffer page size, default 16k.");

    public static final ConfigurationItem<Integer> MEMORY_SORT_BUFFER_SIZE = new MutableConfigurationItem<>(
            "algo.memory.sort.buffer.size", 8388608, "Memory buffer size for sort.");

    public static final ConfigurationItem<Integer> MEMORY_SPILL_BUFFER_SIZE = new MutableConfigurationItem<>(
            "algo.memory.spill.buffer.size", 65536, "Memory buffer size for spill.");

    public static final ConfigurationItem<Integer> MEMORY_SPILL_ASYN_MAXINSTANCE = new MutableConfigurationItem<>(
            "algo.memory.spill.asyn.maxinstance", 4096, "AsynSpill max instances.");

    public static final ConfigurationItem<Integer> MEMORY_JOIN_BUFFER_SIZE = new MutableConfigurationItem<>(
            "algo.memory.join.buffer.size", 8388608, "Memory buffer size for join.");

    /**
     * Olap pool sizes are immutable like the other pool settings. Their default max of 16 is far
     * below the 1000 used by the input and sort pools.
     */
    public static final ConfigurationItem<Integer> OLAP_THREADPOOL_CORESIZE = new ImmutableConfigurationItem<>(
            "algo.olap.threadpool.coresize", 2, "Olap threadpool(cached) core size.");
    
    public static final ConfigurationItem<Integer> OLAP_THREADPOOL_MAXSIZE = new ImmutableConfigurationItem<>(
            "algo.olap.threadpool.maxsize", 16, "Olap threadpool(cached) max size.");
    
    public static final ConfigurationItem<Boolean> INPUT_ASYNC = new MutableConfigurationItem<>(
            "algo.input.async", Boolean.TRUE, "Execute input in async thread.");
    
    public static final ConfigurationItem<Boolean> SMART_UNION = new MutableConfigurationItem<>(
            "algo.union.smart", Boolean.TRUE, "Conbine multiple unions together.");
    
    /**
     * The default path is built once during class initialization from the java.io.tmpdir system
     * property. Later changes to that property do not alter it, because the value constructor
     * stores the result in a constant supplier.
     */
    public static final ConfigurationItem<String> IO_TMP_DIRS = new MutableConfigurationItem<>(
            "algo.io.tmp.dirs", System.getProperty("java.io.tmpdir")+"/algo", "algo/algox io tmp dirs.");

    /**
     * Read with getString. The key lacks the tmp segment used by IO_TMP_DIRS, so it must be
     * configured under its own exact name.
     */
    public static final ConfigurationItem<String> IO_TMP_DIRS_COMPRESS = new MutableConfigurationItem<>(
    		"algo.io.dirs.compress", "normal", "use gzip compress the file");
    
    public static final ConfigurationItem<Integer> DATASET_FETCHSIZE = new MutableConfigurationItem<>(
            "algo.dataset.fetchsize", 1000, "dataset fetch size");
    
    public static final ConfigurationItem<Integer> SPLIT_BYGROUP_MAXSIZE = new MutableConfigurationItem<>(
    		"algo.split.bygroup.maxsize", 10000, "split bygroup maxsize");
    
    public static final ConfigurationItem<Integer> SPLIT_BYFILTER_MAXSIZE = new MutableConfigurationItem<>(
    		"algo.split.byfilter.maxsize", 1000, "split byfilter maxsize");
   
    public static final ConfigurationItem<Integer> COUNTDISTINCT_TRIE_MAXSIZE = new MutableConfigurationItem<>(
    		"algo.countdistinct.trie.maxsize", 500000, "countdistinct trie maxsize");
     
    public static final ConfigurationItem<String> COUNTDISTINCT_POLICY = new MutableConfigurationItem<>(
    		"algo.countdistinct.policy", "limited_first", "countdistinct policy");

    public static final ConfigurationItem<Integer> IO_PARALLEL = new MutableConfigurationItem<>(
            "algo.io.parallel", 2, "IO write/read parallel.");

    public static final ConfigurationItem<Boolean> JOIN_OPT_ENABLE = new MutableConfigurationItem<>(
            "algo.join.opt.enable", false, "algo join opt enable");


    public static final ConfigurationItem<Integer> DATASETCACHE_MAXROWS = new MutableConfigurationItem<>(
	        "algo.datasetcache.maxrows", 15000000, "DataSet cache allow max rows.");

    public static final ConfigurationItem<Integer> DATASET_SPILL_MAXROWS = new MutableConfigurationItem<>(
	        "algo.dataset.spill.maxrows", 50000000, "DataSet allowed max rows for spilling to disk.");

    /**
     * The only Long item, so it must be read with getLong. Reading it with getInt would fail when
     * casting the Long default to Integer.
     */
    public static final ConfigurationItem<Long> DATASETCACHE_TIMEOUT = new MutableConfigurationItem<>(
	        "algo.datasetcache.timeout", 3600000L, "DataSet cache timeout.");

    public static final ConfigurationItem<String> DATASETCACHE_SERIALIZE_TYPE = new MutableConfigurationItem<>(
	        "algo.datasetcache.serialize.type", "row", "DataSet cache serialize type.");

    /**
     * The thread default is half the global one, but both are fixed numbers, unlike the derived
     * memory-manager cell limits, so changing the global key does not move it.
     */
    public static final ConfigurationItem<Integer> THREAD_MAX_DATASETCOUNT = new MutableConfigurationItem<>(
	        "algo.limit.threadMaxDatasetCount", 5000, "current thread dataset max count");

    public static final ConfigurationItem<Integer> GLOBAL_MAX_DATASETCOUNT = new MutableConfigurationItem<>(
	        "algo.limit.globalMaxDatasetCount", 10000, "global dataset max count");
}
