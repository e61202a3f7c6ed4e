/*
 * Memory-quota allocator that limits row storage per thread and in total, freeing memory by
 * spilling finished holders. Each thread gets a ThreadGod with its own quota queue. Units report
 * quota changes through MyQuoteListener, which updates the thread counter and the global counter,
 * plus the memory-only counter for memory-only units. When quota runs short, spillGlobal and
 * spillThreadGod pop finished holders oldest first and give them to the async spiller, falling
 * back to the sync one. Memory-only holders join only memoryOnlyQueue, which neither spill routine
 * reads.
 */
package kd.bos.algo.dataset.store.mm.allocator;

import java.util.function.Supplier;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.MultiValueMapStore;
import kd.bos.algo.dataset.store.mm.MMFactory;
import kd.bos.algo.dataset.store.mm.MMHashMapStore;
import kd.bos.algo.dataset.store.mm.MMMultiValueMapStore;
import kd.bos.algo.dataset.store.mm.MemUnit;
import kd.bos.algo.dataset.store.mm.MemoryAllocateException;
import kd.bos.algo.dataset.store.mm.QuoteCalculator;
import kd.bos.algo.dataset.store.mm.QuoteListener;
import kd.bos.algo.dataset.store.mm.SpillUnit;
import kd.bos.algo.dataset.store.mm.Spiller;
import kd.bos.algo.dataset.store.mm.StoreUnitAllocator;
import kd.bos.algo.dataset.store.mm.StoreUnitHolder;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

public class StoreUnitAllocatorByQueue implements StoreUnitAllocator {
    /**
     * globalQuote counts every memory unit and map store made here; memoryOnlyQuote counts only
     * memory-only units.
     */
    private final AtomicQuoteValue globalQuote =new AtomicQuoteValue();
    private final AtomicQuoteValue memoryOnlyQuote =new AtomicQuoteValue();
    private final AtomicQuoteValue bigQuote =new AtomicQuoteValue();

    private final SharedStoreUnitHolderLinkedQueue globalQueue;
    private final SharedStoreUnitHolderLinkedQueue memoryOnlyQueue;
    private final SharedStoreUnitHolderLinkedQueue bigQueue;
    private final CommonLinkedQueue<ThreadGod> threadGodQueue = new CommonLinkedQueue<>();

    private final QuoteCalculator quoteCalculator;
    private final Spiller syncSpiller = MMFactory.getSyncSpiller();
    private final Spiller asyncSpiller = MMFactory.getAsyncSpiller();

    private Logger logger = Logger.getLogger(getClass());


    /**
     * Each thread creates its own ThreadGod on first use, which also registers it in
     * threadGodQueue.
     */
    private final ThreadLocal<ThreadGod> threadLocals = ThreadLocals.create(()->createThreadGod());

    public StoreUnitAllocatorByQueue () {
        globalQueue = new SharedStoreUnitHolderLinkedQueue(globalQuote);
        memoryOnlyQueue = new SharedStoreUnitHolderLinkedQueue(globalQuote, memoryOnlyQuote);
        memoryOnlyQueue.addAdditionalQuoteHolder(()->threadLocals.get().holderQueue.getCurrentQuote());
        bigQueue = new SharedStoreUnitHolderLinkedQueue(bigQuote);
        quoteCalculator=MMFactory.getQuoteCalculator();
    }

    // 1、线程配额够时分配内存单元，并放入整体队列；整体配额不够时先溢出整体队列
    // 2、线程配额不够时，溢出线程队列，并分配只溢出的单元
    @Override
    public StoreUnitHolder allocateTransferable(RowMeta rowMeta, boolean isStandalone) {
        // With at least one thread quote free, the global budget is checked and one quote's worth
        // is spilled if it is short. Otherwise the thread's own finished holders are spilled and
        // this call returns a spill-only holder.
        ThreadGod tg = threadLocals.get();
        if (tg.holderQueue.quoteAvailable()>=1){
            // 整体是否可以
            if(globalQuoteAvailable()<1){
                spillGlobal(asyncSpiller,1);
            }
            int oneQuoteRows = quoteCalculator.calcOneQuoteRows(rowMeta);
            int capacity = quoteCalculator.calcBlockRows(rowMeta);
            MyQuoteListener listener = new MyQuoteListener(
                    tg.holderQueue, ()->tg.holderQueue.getCurrentQuote(), ()->globalQuote);
            MemUnit unit = new MemUnit(rowMeta, capacity, oneQuoteRows, listener);
            StoreUnitHolder holder = new StoreUnitHolder(unit);
            // Standalone holders stay out of the thread queue, so only the global queue can pick
            // them for spilling; their listener still charges the thread quota.
            if(!isStandalone) {
                tg.holderQueue.add(holder);
            }
            globalQueue.add(holder);
            return holder;
        }else{
            spillThreadGod(asyncSpiller, 1, tg.holderQueue);
        }
        return allocateSpillOnly(rowMeta);
    }

    @Override
    public StoreUnitHolder allocateMemoryOnly(RowMeta rowMeta) {
        // Spills as allocateTransferable does when quota is short, but always returns a memory
        // unit, which no spill routine can pick because it sits only in memoryOnlyQueue.
        ThreadGod tg = threadLocals.get();
        int remainQuote=0;
        if (tg.holderQueue.quoteAvailable()>=1){
            // 整体是否可以
            if(globalQuoteAvailable()<1){
                spillGlobal(asyncSpiller,1);
            }
        }else{
            spillThreadGod(asyncSpiller,1, tg.holderQueue);
        }
        int oneQuoteRows = quoteCalculator.calcOneQuoteRows(rowMeta);
        MyQuoteListener listener = new MyQuoteListener(
                tg.holderQueue, ()->tg.holderQueue.getCurrentQuote(), ()->globalQuote, ()->memoryOnlyQuote);
        MemUnit unit = new MemUnit(rowMeta, oneQuoteRows, listener);
        StoreUnitHolder holder = new StoreUnitHolder(unit);
        memoryOnlyQueue.add(holder);
        return holder;
    }

    @Override
    public <K, V> MMHashMapStore<K, V> allocateHashMapStore(int fieldCount) {
        // Map stores charge the thread and global quota through the listener but join no queue, so
        // they can push other holders to spill but are never spilled themselves.
        ThreadGod tg = threadLocals.get();
        MyQuoteListener listener = new MyQuoteListener(
                tg.holderQueue, ()->tg.holderQueue.getCurrentQuote(), ()->globalQuote);
        return new MMHashMapStore<>(fieldCount, listener);
    }

    @Override
    public <K, V> MultiValueMapStore<K, V> allocateMultiValueMapStore(int fieldCount) {
        ThreadGod tg = threadLocals.get();
        MyQuoteListener listener = new MyQuoteListener(
                tg.holderQueue, ()->tg.holderQueue.getCurrentQuote(), ()->globalQuote);
        return new MMMultiValueMapStore<>(fieldCount, listener);
    }

    private class MyQuoteListener implements QuoteListener {
        private final SimpleStoreUnitHolderLinkedQueue threadHolderQueue;
        private final Supplier<AtomicQuoteValue>[] quoteValueSuppliers;

        public MyQuoteListener(SimpleStoreUnitHolderLinkedQueue threadHolderQueue, Supplier<AtomicQuoteValue>...quoteValueSuppliers) {

            this.threadHolderQueue=threadHolderQueue;
            this.quoteValueSuppliers =quoteValueSuppliers;
        }


        @Override
        public void quoteInc(int quote) {
            for (Supplier<AtomicQuoteValue> quoteValue : quoteValueSuppliers) {
                quoteValue.get().inc(quote);
            }
            // 检查内存最大值
            // 不会去限制 memoryOnlyQuote
            int threadQuoteAvailable = threadHolderQueue.quoteAvailable();
            // With enough thread quota, only the global limit applies, and a global shortfall is
            // spilled without failing the call.
            if (threadQuoteAvailable>=quote){
                if(globalQuoteAvailable()<quote) spillGlobal(asyncSpiller,quote);
            }else{
                int remainQuote = spillThreadGod(asyncSpiller,quote, threadHolderQueue);
                if (remainQuote>0){
                   remainQuote = spillGlobal(asyncSpiller,remainQuote);
                }
                // 依然内存不足
                if(remainQuote>0 ){
                    logger.warn("MemoryAllocateException, threadQuoteAvailable:"+threadQuoteAvailable+",stats:"+stats());
                    throw new MemoryAllocateException("Can't allocate memory unit.");
                }
            }
        }

        @Override
        public void quoteDec(int quote) {
            for (Supplier<AtomicQuoteValue> quoteValue : quoteValueSuppliers) {
                quoteValue.get().dec(quote);
            }
        }
    }

    private int globalQuoteAvailable() {
        return quoteCalculator.globalAvailable(globalQuote);
    }

    private Object spillLock =new Object();
    // 整体溢出
    private int spillGlobal(Spiller spiller, int quote) {
        synchronized (spillLock){
            StoreUnitHolder holder = null;
            while (quote>0 && (holder = globalQueue.popAddFinished())!=null) {
                if(holder.isMemory()) {
                    quote-=holder.getQuote();
                    // If the async spiller refuses the holder, the sync spiller writes it in the
                    // calling thread.
                    if(!spiller.write(holder)) syncSpiller.write(holder);
                }
            }
            return quote;
        }
    }

    /**
     * Same loop as spillGlobal over one thread's queue, serialised with it by spillLock.
     */
    private int spillThreadGod(Spiller spiller, int quote, SimpleStoreUnitHolderLinkedQueue threadHolderQueue) {
        synchronized (spillLock){
            StoreUnitHolder holder = null;

            while(quote>0 && (holder = threadHolderQueue.popAddFinished())!=null) {
                if(holder.isMemory()) {
                    quote-=holder.getQuote();
                    if(!spiller.write(holder)) syncSpiller.write(holder);
                }
            }
            return quote;
        }
    }

    @Override
    public StoreUnitHolder allocateSpillOnly(RowMeta rowMeta) {
        // Spill-only holders join no queue and report no quote.
        SpillUnit unit = new SpillUnit(rowMeta);
        StoreUnitHolder holder = new StoreUnitHolder(unit);
        return holder;
    }

    private StoreUnitHolder allocateSpill(RowMeta rowMeta, int size){
        SpillUnit unit = new SpillUnit(rowMeta);
        StoreUnitHolder holder = new StoreUnitHolder(unit);
        return holder;
    }

    private ThreadGod createThreadGod() {
        return new ThreadGod();
    }


    // 每个线程一个，同时登记在 threadGodQueue 中
    class ThreadGod implements AutoCloseable{
        private final CommonLinkedQueue.Node node;
        private final SimpleStoreUnitHolderLinkedQueue holderQueue;

        public ThreadGod(){
            node = threadGodQueue.add(this);
            holderQueue = new SimpleStoreUnitHolderLinkedQueue(quoteCalculator.getThreadMaxQuote());
        }

        @Override
        public void close() {
            // Unregisters from threadGodQueue, then closes every holder still queued for this
            // thread.
            node.released();
            holderQueue.release();
        }
    }

    @Override
    public String stats(){
        // Builds one line of limits, counters, queue sizes and each thread's current quote with
        // their total; any exception is logged and the partial text is returned.
        StringBuilder sb= new StringBuilder();
        try {
            sb.append("globalMaxQuote:")
                    .append(quoteCalculator.getGlobalMaxQuote())
                    .append(",globalQuote:").append(globalQuote.getValue())
                    .append(",memoryOnlyQuote:").append(memoryOnlyQuote.getValue())
                    .append(",bigQuote:").append(bigQuote.getValue())
                    .append(",globalQueue:").append(globalQueue.size())
                    .append(",memoryOnlyQueue:").append(memoryOnlyQueue.size())
                    .append(",bigQueue:").append(bigQueue.size())
                    .append(",threadGods:").append(threadGodQueue.size())
                    .append(",threadQuotes:");
            int total = 0;
            // 这里 会出现 锁等待
            for (ThreadGod tg : threadGodQueue) {
                if(tg==null || tg.holderQueue==null || tg.holderQueue.getCurrentQuote()==null) continue;
                int v = tg.holderQueue.getCurrentQuote().getValue();
                sb.append(v).append(",");
                total += v;
            }
            sb.append("total:").append(total);
        }catch (Exception e){
            logger.warn("get stats info error.",e);
        }
        return sb.toString();
    }
}
