/*
 * Stores a dataset in one key-value storage entry as numbered pages plus a serialized meta record,
 * and reads ranges of rows back. Rows fill a Page until pageSize is reached. The first full page
 * starts a background MainThread, which takes pages from a small bounded queue and writes each
 * under its own key; a lone partial page is written on the calling thread instead. Writing runs
 * either in one call through save, or as open, then append calls, then finish, sharing state
 * through the Appender. After the pages come the meta, timeout and creation time and a flush; on
 * failure the entry is deleted.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.SimpleMetaImpl;
import kd.bos.algo.exception.AlgoExceedAllowMaxRowsException;
import kd.bos.algo.serde.RowSerde;
import kd.bos.algo.storage.KVStorage;
import kd.bos.algo.storage.ZipKVReader;
import kd.bos.algo.storage.ZipKVWriter;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 基于KV储存的SPI实现。
 *
 */
public class KVSpiImpl implements DataSetCacheSpi {

    private kd.bos.algo.storage.KVStorage storage;
    /**
     * Read once from a system property; "zip" wraps every writer in ZipKVWriter and is recorded in
     * the meta so readers can unwrap the same way.
     */
    private String compressor;
    /**
     * Built lazily from the first RowMeta seen by open, save or readRow, then reused for every
     * later page and read on this instance.
     */
    private RowSerde rowSerde;

    /**
     * Totals across all storages, while the three fields below carry the same metrics suffixed
     * with the storage name.
     */
    private Timer timer;// metric
    private Meter meter;
    private Meter errorMeter;

    private Timer timerByName;
    private Meter meterByName;
    private Meter errorByName;

    /**
     * State of the current open/append/finish write; each open replaces it.
     */
    private Appender appender;

    /**
     * Picks the page codec. It is not written into the meta, so getList decodes with this
     * instance's configured type, which must match the type used when the pages were written.
     */
    private String serializeType = AlgoConfiguration.DATASETCACHE_SERIALIZE_TYPE.getString();

    /**
     * Streaming write state: rowCount counts all accepted rows, pageId is the id of the page being
     * filled, and page buffers its rows.
     */
    class Appender {
        private RowMeta rowMeta;
        private CacheHint hint;
        private String cacheId;
        private KVStorage.KVWriter writer;
        private int pageSize;
        private int rowCount;
        private int pageId;
        private Page page;
    }

    public KVSpiImpl(KVStorage storage) {
        this.storage = storage;

        this.timer = MetricSystem.timer("kd.metrics.algo.cache.saveTimer");
        this.meter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter");
        this.errorMeter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error");

        this.timerByName = MetricSystem.timer("kd.metrics.algo.cache.saveTimer." + storage.getName());
        this.meterByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter." + storage.getName());
        this.errorByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error." + storage.getName());

        // Null when the property is unset, which means pages are written without compression.
        this.compressor = System.getProperty("algo.storage.compressor");// none,zip
    }

    private String getCacheId(CacheHint hint) {

        // Uses the caller's id when the hint gives one; otherwise a new random id.
        if (hint.getCacheId() != null) {
            return hint.getCacheId();
        }
        return generateId();
    }

    private String generateId() {

        // For example "datasetcache-" followed by the 32 hex digits of a random UUID with its
        // dashes removed.
        return "datasetcache" + '-' + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Page 0 is "page0" and page 12 is "page12". getList depends on ids running consecutively from
     * 0.
     */
    public String getPageKey(int pageId) {
        return "page" + pageId;
    }

    //////////////////////// 输出部分实现 ////////////////////////


    @Override
    public void open(RowMeta rowMeta, CacheHint hint) {
        // rowSerde must exist before the first Page is built, because Page hands it to its
        // serializer.
        if (rowSerde == null) {
            rowSerde = RowSerde.Factory.get(rowMeta);
        }
        this.appender = new Appender();
        this.appender.rowMeta = rowMeta;
        this.appender.hint = hint;
        this.appender.cacheId = getCacheId(hint);
        // Must be positive, since append divides the row count by it.
        this.appender.pageSize = hint.getPageSize();
        try {
            // A failure to create the entry is counted in both error meters and rethrown wrapped.
            appender.writer = createWriter(appender.cacheId, hint.getTimeout());
        } catch (IOException e) {
            errorMeter.mark();
            errorByName.mark();
            throw new AlgoException("can't write page: " + e.getMessage(), e);
        }
        appender.page = new Page(0);
    }

    /**
     * Called with the count of rows already stored, before the next row is added. Returns true
     * once that count passes the hint's limit, or throws instead when the hint asks for an
     * exception.
     */
    private boolean isExceedAllowMaxRows(int rowCount, CacheHint hint) {
        if (rowCount > hint.getAllowMaxRows()) {
            if (hint.isThrowExceptionWhenExceedAllowMaxRows()) {
                throw new AlgoExceedAllowMaxRowsException("DataSetCache exceed allow max rows:"
                    + "[rowCount:" + rowCount
                    + ",allowMaxRows:" + hint.getAllowMaxRows() + "]");
            } else {
                // TODO: 打印日志
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates row by row, so the row limit and paging apply to each row.
     */
    @Override
    public void append(Iterator<Row> iter) {
        while (iter.hasNext()) {
            append(iter.next());
        }
    }

    @Override
    public void append(Row row) {
        // 多线程写出异常后，将不再接收数据。
        try {
            // With a non-throwing limit, extra rows are dropped silently and the caller is not
            // told.
            if (isExceedAllowMaxRows(appender.rowCount, appender.hint)) {
                return;
            }

            appender.page.addRow(appender.rowMeta, row);
            appender.rowCount++;
            // With pageSize 1000, the 1000th row hands page0 to the writer thread and starts
            // page1; the 2000th row hands over page1.
            if (appender.rowCount % appender.pageSize == 0) {
                // Only the first full page creates the writer thread. Before that point nothing
                // has been stored.
                if (mainThread == null) {
                    mainThread = new MainThread(appender.writer, appender.cacheId, appender.rowMeta, appender.hint);
                }
                mainThread.addPage(appender.page);
                // A fresh Page is required, because the queued one now belongs to the writer
                // thread.
                appender.page = new Page(++appender.pageId);// 旧的快照已经没有引用，可GC
            }
        } catch (Exception e) {
            AlgoException error = e instanceof AlgoException ? (AlgoException) e : new AlgoException("Save error",  e);
            // cancelOnException waits for the writer thread and deletes what it flushed. Without a
            // thread no page was handed off, so a direct delete is enough.
            if (mainThread != null) {
                mainThread.cancelOnException(error);
            } else {
                // 单线程，异常直接删
                delete(appender.cacheId, false);
            }
            throw error;
        }
    }

    @Override
    public DataSetCacheMeta finish() {
        // Sends out the rows left over: 2500 rows with pageSize 1000 leave 500 in page2. An empty
        // page, from zero rows or an exact multiple, is skipped.
        if (appender.page.rowCount > 0) {
            if (mainThread != null) {
                mainThread.addPage(appender.page);
            } else {  //单线程写session
                try {
                    writePage(appender.writer, appender.rowMeta, appender.page, appender.hint);
                } catch (Exception e) {
                    errorMeter.mark();
                    errorByName.mark();
                    // 单线程异常直接删 key。
                    AlgoException error = e instanceof AlgoException ? (AlgoException) e : new AlgoException("Save error", e);
                    delete(appender.cacheId, false);
                    throw error;
                }
            }
        }
        try {
            if (mainThread != null) {
                // end must be set before waitDone. run only leaves its loop once end is set, so
                // otherwise the latch is never released and finish blocks forever.
                mainThread.end();
                mainThread.waitDone();
                // A writer-thread failure stops finish before the meta is written, and the catch
                // below deletes the entry.
                if (mainThread.error != null) {
                    throw mainThread.error;
                }
            }
            // The row count and page size recorded here are what getList uses to find pages.
            SimpleMetaImpl meta = new SimpleMetaImpl(appender.cacheId, appender.rowMeta, appender.rowCount, appender.hint.getPageSize(), appender.hint.getStorageType());
            meta.setCompressor(compressor);

            // Meta, timeout and creation time go in after all pages, followed by one flush.
            writeMeta(appender.writer, meta);
            writeTimeout(appender.writer, appender.hint);
            appender.writer.flush();

            return meta;
        } catch (Exception e) {
            errorMeter.mark();
            errorByName.mark();
            // 多线程异常根据appendeder 标识，也只需要表层删除一次。
            AlgoException error = e instanceof AlgoException ? (AlgoException) e : new AlgoException("Save error", e);
            // The non-throwing delete keeps the original error as the one the caller receives.
            delete(appender.cacheId, false);
            throw error;
        }
    }

    //////////////////////// 输出部分实现 ////////////////////////

    @Override
    public DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
        // Same lazy setup as open, since writeRows builds Pages that need rowSerde.
        if (rowSerde == null) {
            rowSerde = RowSerde.Factory.get(rowMeta);
        }
        // Both timers are stopped in finally, so failed saves are timed too.
        Timer.Context context = timer.time();
        Timer.Context contextByName = timerByName.time();
        String cacheId = getCacheId(hint);

        KVStorage.KVWriter writer = null;
        try {
            writer = createWriter(cacheId, hint.getTimeout());

            TraceSpan span = Tracer.getCurrentSpan();
            int rowCount = writeRows(span, writer, cacheId, rowMeta, iter, hint);
            // The meters count stored rows, not calls.
            meter.mark(rowCount);
            meterByName.mark(rowCount);
            SimpleMetaImpl meta = new SimpleMetaImpl(cacheId, rowMeta, rowCount, hint.getPageSize(), hint.getStorageType());
            meta.setCompressor(compressor);

            writeMeta(writer, meta);
            writeTimeout(writer, hint);
            writer.flush();

            return meta;
        } catch (Exception e) {
            errorMeter.mark();
            errorByName.mark();
            AlgoException error = e instanceof AlgoException ? (AlgoException) e : new AlgoException("Save error", e);
            // If a writer thread exists, it is cancelled, which waits for it and then deletes if
            // anything was flushed; otherwise the entry is deleted directly.
            if (mainThread != null) {
                mainThread.cancelOnException(error);
            } else {
                delete(cacheId, false);
            }
            throw error;
        } finally {
            context.stop();
            contextByName.stop();
        }

    }

    /**
     * Both values are stored as decimal text in UTF-8; a timeout of 3600 is stored as the bytes of
     * "3600". createTime is the clock time when the meta is written.
     */
    private void writeTimeout(KVStorage.KVWriter writer, CacheHint hint) throws IOException {
        long timeout = hint.getTimeout();
        long createTime = System.currentTimeMillis();
        writer.putMeta("timeout", ("" + timeout).getBytes(StandardCharsets.UTF_8));
        writer.putMeta("createTime", ("" + createTime).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Java-serializes the meta under the key "meta", where getMeta reads it back.
     */
    private void writeMeta(KVStorage.KVWriter writer, SimpleMetaImpl meta) throws IOException {
        String metaKey = "meta";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(meta);
        out.flush();
        writer.putMeta(metaKey, out.toByteArray());
    }

    /**
     * One page buffer. Each Page gets its own serializer of the configured type, because toByte
     * closes that serializer's streams.
     */
    private class Page{
        private int pageId;
        private int rowCount;
        private KVSerializer serializer;

        Page(int pageId) {
            this.pageId = pageId;
            this.serializer = KVSerializerFactory.getKVSerializer(serializeType, rowSerde);
        }

        public void addRow(RowMeta rowMeta, Row row) {
            serializer.serialize(row, rowMeta);
            rowCount++;
        }

        public byte[] toByteArray() throws IOException {
            return serializer.toByte();
        }
    }

    private MainThread mainThread = null;

    /**
     * Same paging as append, done in one pass; returns the number of rows stored. For 2500 rows
     * and pageSize 1000, page0 and page1 go to the thread inside the loop and the 500-row page2
     * after it.
     */
    private int writeRows(TraceSpan span, KVStorage.KVWriter writer, String cacheId, RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) throws IOException {
        long t0 = System.currentTimeMillis();
        int rowCount = 0;
        int pageSize = hint.getPageSize();
        int pageId = 0;
        Page page = new Page(pageId);

        while (iter.hasNext()) {
            Row row = iter.next();
            // Rows past the limit are skipped, but the iterator is still read to its end.
            if (isExceedAllowMaxRows(rowCount, hint)) {
                continue;
            }
            page.addRow(rowMeta, row);
            rowCount++;
            if (rowCount % pageSize == 0) {
                if (mainThread == null) {
                    mainThread = new MainThread(writer, cacheId, rowMeta, hint);
                }
                mainThread.addPage(page);
                page = new Page(++pageId);// 旧的快照已经没有引用，可GC
            }
        }
        // The trailing partial page goes to the thread only if a thread exists. With no thread, it
        // is handled in the else branch below.
        if (rowCount % pageSize > 0 && mainThread != null) {
            mainThread.addPage(page);
        }
        // Signals end, waits for the queue to drain, then rethrows any error the thread recorded.
        if (mainThread != null) {
            mainThread.end();
            mainThread.waitDone();
            if (mainThread.error != null) {
                throw mainThread.error;
            }
        } else {
            // No thread means fewer rows than one page. Zero rows writes no page at all.
            if (rowCount % pageSize > 0) {
                writePage(writer, rowMeta, page, hint);
            }
        }
        return rowCount;
    }

    /**
     * Serializes the whole page once and stores it under its key. Called both on the caller's
     * thread and from MainThread.processOne.
     */
    private void writePage(KVStorage.KVWriter writer, RowMeta rowMeta, Page page, CacheHint hint) throws IOException {
        String pageKey = getPageKey(page.pageId);

        byte[] bytes = page.toByteArray();
        writer.put(pageKey, bytes);
    }

    private void writeRow(RowMeta rowMeta, Row row, DataOutputStream out) {
        rowSerde.write(rowMeta, row, out);
    }

    private Row readRow(RowMeta rowMeta, DataInputStream in) {
        if(rowSerde == null) {
            rowSerde = RowSerde.Factory.get(rowMeta);
        }
        return rowSerde.read(rowMeta, in);
    }

    @Override
    public DataSetCacheMeta getMeta(String id) {
        // A null id throws immediately instead of reaching the storage.
        if (id == null) {
            throw new NullPointerException("id is null");
        }
        KVStorage.KVReader reader = null;
        try {

            // Opened with no compressor, so the meta is read without the zip wrapper.
            reader = createReader(id, null);
            // A missing entry or a missing meta key gives null rather than an error.
            if (reader == null) {
                return null;
            }
            byte[] bytes = reader.getMeta("meta");
            if (bytes == null) {
                return null;
            }
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return (DataSetCacheMeta) ois.readObject();
        } catch (Exception e) {
            // Read or class-loading failures are wrapped with their message.
            throw new AlgoException("can't getMeta: " + e.getMessage(), e);
        }
    }

    @Override
    public void delete(DataSetCacheMeta meta) {
        delete(meta.getId());
    }

    @Override
    public void delete(String id) {
        delete(id, true);
    }

    /**
     * Cleanup paths pass false so a failing delete cannot hide the error that caused it; the
     * public delete passes true.
     */
    private void delete(String id, boolean throwOnException) {
        try {
            storage.delete(id);
        } catch (Exception e) {
            if (throwOnException) {
                throw new AlgoException(e, "error delete: " + e.getMessage());
            }
        }
    }

    @Override
    public List<Row> getList(DataSetCacheMeta meta, int begin, int length) {
        // Returns up to length rows starting at row begin, within a trace span tagged with the id
        // and range.
        try (TraceSpan span = Tracer.create("DataSet", "Cache.KVSpi.getList")) {

            String id = meta.getId();
            span.addTag("id", id);
            span.addTag("begin", String.valueOf(begin));
            span.addTag("length", String.valueOf(length));
            KVStorage.KVReader reader = null;
            try {
                reader = createReader(id, meta.getCompressor());

                RowMeta rowMeta = meta.getRowMeta();
                int rowCount = meta.getRowCount();
                if (rowCount == 0) {
                    return Collections.emptyList();
                }
                // Clips the range to the stored rows: rowCount 270, begin 250, length 30 gives
                // length 20. A begin at or past rowCount gives an empty list.
                if (rowCount < begin + length) {
                    length = rowCount - begin;
                    if (length <= 0) {
                        return Collections.emptyList();
                    }
                }
                // With pageSize 100 and begin 250, reading starts in page2 at offset 50.
                int pageSize = meta.getPageSize();
                int pageId = begin / pageSize;
                int offset = begin % pageSize;

                // 打开page
                String pageKey = getPageKey(pageId);
                byte[] bytes = reader.get(pageKey);
                // A missing first page is reported with the id and page number.
                if (bytes == null) {
                    throw AlgoException.create("kv cache not exists for id:%s,pageId:%d", id, pageId);
                }
                KVDeserializer kvDeserializer = KVSerializerFactory.getKVDeserializer(serializeType, rowMeta, rowSerde, bytes);
                ArrayList<Row> result = new ArrayList<>();

                int index = 0;
                int add = 0;
                while (add < length && begin + add < rowCount) {
                    // 序号相对于当前页
                    Row row = (Row)kvDeserializer.deserialize(index % pageSize);
                    if (index < offset) {
                        index++;
                        continue;
                    }
                    result.add(row);
                    index++;
                    add++;
                    // When index reaches a page boundary and rows remain, the next page is opened.
                    // offset becomes 0 so nothing is skipped on later pages.
                    if (index % pageSize == 0 && begin + add < rowCount) {
                        offset = 0;//后续页填充offset = 0;
                        kvDeserializer.close();

                        pageId++;
                        pageKey = getPageKey(pageId);
                        bytes = reader.get(pageKey);
                        // TODO 检查是否读正确了？
                        kvDeserializer = KVSerializerFactory.getKVDeserializer(serializeType, rowMeta, rowSerde, bytes);
                    }
                }
                return result;
            } catch (IOException e) {
                // I/O errors from the reader are wrapped.
                throw new AlgoException("error when get dataset cache iterator.", e);
            }
        }
    }

    //////////////////////////////////////////

    private KVStorage.KVWriter createWriter(String cacheId, long timeout) throws IOException {
        KVStorage.KVWriter writer = storage.create(cacheId, timeout);
        if ("zip".equals(compressor)) {
            writer = new ZipKVWriter(writer);
        }
        return writer;
    }

    /**
     * compressor comes from the caller, usually the meta; null or any value other than "zip" reads
     * the entry unwrapped.
     */
    private KVStorage.KVReader createReader(String cacheId, String compressor) throws IOException {
        KVStorage.KVReader reader = storage.open(cacheId);
        if ("zip".equals(compressor)) {
            reader = new ZipKVReader(reader);
        }
        return reader;
    }

    /**
     * Background page writer. The caller thread fills pages and the storage writes happen here, so
     * building and storing overlap.
     */
    private  class MainThread extends Thread {
        /**
         * Capacity 4: addPage blocks while four pages are waiting, which bounds how many filled
         * pages are held in memory.
         */
        private LinkedBlockingQueue<Page> queue = new LinkedBlockingQueue<>(4);
        private boolean started = false;
        private boolean end = false;
        /**
         * Released once when run ends, or by addPage when it finds an error; waitDone waits on it.
         */
        private CountDownLatch latch = new CountDownLatch(1);
        private long cost = 0;
        private KVStorage.KVWriter writer;
        private String cacheId;
        private RowMeta rowMeta;
        private CacheHint hint;

        //TODO AlgoException -> 应该改成自定义的异常类。
        private AlgoException error;

        public MainThread(KVStorage.KVWriter writer, String cacheId, RowMeta rowMeta, CacheHint hint) {
            this.writer = writer;
            this.cacheId = cacheId;
            this.rowMeta = rowMeta;
            this.hint = hint;
        }

        void end() {
            this.end = true;
        }

        /**
         * An error from an earlier page is thrown here, on the caller's thread, before the page is
         * queued. The thread is started on the first page only.
         */
        void addPage(Page pagePageSnapshot) {
            if (error != null) {
                latch.countDown();
                throw error;
            }
            try {
                queue.put(pagePageSnapshot);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
            }

            if (!started) {
                this.start();
                started = true;
            }
        }

        @Override
        public void run() {

            Page pageSession = null;
            try {
                for (;;) {
                    try {
                        // Polling with a 10 ms timeout lets the loop notice end even when no page
                        // arrives.
                        pageSession = queue.poll(10, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (pageSession == null) {
                        // Exits once end is set and either an error was recorded or the queue is
                        // empty. After an error, the pages still queued are never written.
                        if (end && (error != null || queue.isEmpty())) {
                            break;
                        }
                    } else {
                        // A page taken after an error has been recorded is not written.
                        if (error != null) {
                            break;
                        }
                        long t1 = System.currentTimeMillis();
                        processOne(pageSession);
                        cost += (System.currentTimeMillis() - t1);
                    }
                }
            } finally {
                // Releases waiters however the loop ends.
                latch.countDown();
            }
        }

        /**
         * Failures are recorded rather than thrown, so the thread ends normally and the caller
         * rethrows the recorded error.
         */
        private void processOne(Page pageSession) {
            try {
                writePage(writer, rowMeta, pageSession, hint);
            } catch (AlgoException e) {
                error = e;
                end = true;
            } catch (Exception e) {
                error = new AlgoException(e);
                end = true;
            }
        }

        /**
         * Sets error and end so run leaves its loop, waits for it, then deletes the entry only
         * when the writer reports it has flushed.
         */
        public void cancelOnException(AlgoException error) {
            this.error = error;
            end = true;
            waitDone();
            if (writer.hasFlushed()) {
                delete(cacheId, false);
            }
        }

        /**
         * Returns once the latch is released, or on interrupt with the flag restored.
         */
        public void waitDone() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
