/*
 * Reads rows from several input executors on a shared thread pool and hands them to a single
 * consumer as batches. Worker threads take executors one at a time from a job queue. Each worker
 * reads up to bufferSize rows per batch and puts the batches on a small bounded queue. The
 * consumer drains those batches through _hasNext and _next. Workers and the consumer coordinate
 * through the shared error, closed and eof fields. The last worker to exit sets eof, and after
 * that the consumer drains what is left without waiting.
 */
package kd.bos.algo.dataset.input;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.AlgoException;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.util.concurrent.AlgoExecutors;
import kd.bos.thread.ThreadLifeCycleManager;

public class ParallelInputExecutorsRowIterator extends InnerRowIterator implements Closeable {

    private InputExecutor[] executors;


    /**
     * Executors not yet claimed by a worker; each is polled by exactly one worker.
     */
    private LinkedBlockingQueue<InputExecutor> jobs = new LinkedBlockingQueue<>();

    /**
     * The queue holds at most 4 batches, so workers block on offer when the consumer falls behind.
     */
    private LinkedBlockingQueue<List<Row>> rowQueue = new LinkedBlockingQueue<>(4);

    private Throwable error;
    private boolean eof;
    private boolean closed;
    private boolean started = false;
    /**
     * The number of workers still running; the worker that brings it to zero sets eof.
     */
    private AtomicInteger threadCount;

    /**
     * Counted down once by each worker when it starts; the consumer's first _hasNext waits on it.
     */
    private CountDownLatch startLatch;

    private int parallelism = AlgoConfiguration.PARALLELINPUT_PARRALLELISM.getInt();


    private int bufferSize = AlgoConfiguration.PARALLELINPUT_BUFFERSIZE.getInt();

    /**
     * A static pool shared by every instance, so concurrent iterators compete for the same
     * threads.
     */
    private static ExecutorService es = AlgoExecutors.newCachedThreadPool(
            AlgoConfiguration.PARALLELINPUT_THREADPOOL_CORESIZE.getInt(),
            AlgoConfiguration.PARALLELINPUT_THREADPOOL_MAXSIZE.getInt(),
            "Input");


    public ParallelInputExecutorsRowIterator(InputExecutor[] executors) {
        this.executors = executors;
        init();
    }


    private void init() {
        for (InputExecutor executor : executors) {
            this.jobs.add(executor);
        }
        // Worker count is min(executors, parallelism): with 3 executors and parallelism 8, 3
        // workers start; with 10 executors and parallelism 4, 4 workers start and each takes a new
        // executor when it finishes one.
        int parall = (this.executors.length > this.parallelism) ? this.parallelism : this.executors.length;
        this.threadCount = new AtomicInteger(parall);
        this.startLatch = new CountDownLatch(parall);
        int i = 0;
        while (i < parall) {
            Runnable r = new MyRunnable();
            if (AlgoConfiguration.INPUT_RUNNABLE_WRAP.getBoolean()) {
                r = ThreadLifeCycleManager.wrapRunnable(r);
            }
            try {
                es.execute(r);
                i++;
            } catch (RuntimeException e) {
                // The loop stops, so fewer workers start than the latch expects; the consumer's
                // first _hasNext throws this error before it would await the latch.
                error = new AlgoException(e, "Can't allocate enough threads in pool.");
                break;
            }
        }
    }

    private List<Row> rowList = null;
    private Iterator<Row> rowIterator = null;

    protected boolean _hasNext() {
        if (this.error != null) {
            throw AlgoException.wrap(this.error);
        }
        // The consumer waits only on the first call, until every started worker has begun running.
        if (!this.started) {
            try {
                this.startLatch.await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();//还原中断状态
            }
            this.started = true;
        }
        // The current batch is drained before the queue is touched again.
        if (this.rowIterator != null) {
            if (this.rowIterator.hasNext()) {
                return true;
            }
            this.rowIterator = null;
        }

        while (true) {
            if (error != null) {
                throw AlgoException.wrap(error);
            }
            if (this.closed) {
                return false;
            }

            // After eof no worker adds batches, so a single non-blocking poll decides; an empty
            // queue ends the iteration.
            if (this.eof == true) {
                this.rowList = this.rowQueue.poll();
                if (this.rowList != null) {
                    // Batches are only queued when non-empty, so a polled list always yields at
                    // least one row.
                    this.rowIterator = this.rowList.iterator();
                }
                return this.rowIterator != null;
            }
            try {
                // The 1 ms timeout keeps the loop rechecking error, closed and eof while waiting
                // for a batch.
                this.rowList = this.rowQueue.poll(1, TimeUnit.MILLISECONDS);
                if (this.rowList != null) {
                    this.rowIterator = this.rowList.iterator();
                    return true;
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();//还原中断状态
                throw AlgoException.wrap(ex);
            }
        }
    }

    /**
     * This relies on a preceding _hasNext having set rowIterator to a batch with a remaining row.
     */
    protected Row _next() {
        if (this.error != null) {
            throw AlgoException.wrap(this.error);
        }
        return this.rowIterator.next();
    }


    class MyRunnable implements Runnable {


        public MyRunnable() {
        }


        // 从任务队列取执行器，分批读取行放入rowQueue；最后一个退出的线程标记eof
        public void run() {
            ParallelInputExecutorsRowIterator.this.startLatch.countDown();
            while (true) {
                // A worker stops picking up executors once the iterator is closed, every worker
                // has finished, or any thread has recorded an error.
                if (ParallelInputExecutorsRowIterator.this.closed ||
                        ParallelInputExecutorsRowIterator.this.eof ||
                        ParallelInputExecutorsRowIterator.this.error != null) {
                    break;
                }
                // A non-blocking poll; null means no executors are left, and the loop ends at the
                // break below.
                InputExecutor executor = ParallelInputExecutorsRowIterator.this.jobs.poll();
                if (executor != null) {
                    try {
                        executor.open();
                        while (true) {
                            if (ParallelInputExecutorsRowIterator.this.closed || ParallelInputExecutorsRowIterator.this.error != null || Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            int i = 0;
                            ArrayList<Row> buffer = new ArrayList<>();
                            // Reads up to bufferSize rows: with bufferSize 1000 and an executor of
                            // 2500 rows, the batches hold 1000, 1000 and 500 rows, and the next
                            // empty buffer ends this executor.
                            while (i++ < ParallelInputExecutorsRowIterator.this.bufferSize && executor.hasNext()) {
                                buffer.add(executor.next());
                            }
                            try {
                                if (buffer.size() > 0) {
                                    // The offer is retried in 5-second waits, so a worker blocked
                                    // on a full queue still notices close, an error or an
                                    // interrupt.
                                    while ((!ParallelInputExecutorsRowIterator.this.closed &&
                                            ParallelInputExecutorsRowIterator.this.error == null &&
                                            !Thread.currentThread().isInterrupted()) && !ParallelInputExecutorsRowIterator.this.rowQueue.offer(buffer, 5, TimeUnit.SECONDS)) {

                                    }
                                    continue;
                                }
                                // An empty buffer means the executor is exhausted.
                                break;
                            } catch (InterruptedException ex) {
                                // The flag stays set, so the next check stops reading this
                                // executor, and the error is passed to the consumer.
                                Thread.currentThread().interrupt();//还原中断状态
                                ParallelInputExecutorsRowIterator.this.error = ex;
                                continue;
                            }
                        }
                    } catch (Throwable t) {
                        // A failure from any executor is stored for the consumer, and the other
                        // workers stop at their next check.
                        ParallelInputExecutorsRowIterator.this.error = t;
                    } finally {
                        try {
                            // Each executor is closed after reading, even after a failure; errors
                            // from close are ignored.
                            executor.close();
                        } catch (Throwable throwable) {
                        }
                    }
                    continue;
                }
                break;
            }
            // Runs on every exit path of the worker, including after an error or close.
            int count = ParallelInputExecutorsRowIterator.this.threadCount.decrementAndGet();
            if (count == 0) {
                ParallelInputExecutorsRowIterator.this.eof = true;
            }
        }
    }


    /**
     * This only sets a flag; workers notice it at their next check and close their executors
     * themselves, and _hasNext then returns false.
     */
    public void close() {
        this.closed = true;
    }

}
