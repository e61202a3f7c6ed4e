/*
 * Caches a stream of rows in a file system storage and reads row ranges back. Each cache gets a
 * random directory holding one serialized meta object and one file per page of rows. Rows are
 * written either through open, append and finish or in one call through save. In both paths rows
 * are grouped into pages of the hinted size; the first full page starts a background writer that
 * drains a small queue, while a cache smaller than one page is written on the caller's thread.
 * getList finds the page holding a start row and reads on across page files. Per-write state lives
 * in instance fields, so each instance serves one write.
 */
package kd.bos.algo.dataset.cache.fs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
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
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.SimpleMetaImpl;
import kd.bos.algo.exception.AlgoExceedAllowMaxRowsException;
import kd.bos.algo.serde.RowSerde;
import kd.bos.algo.storage.FileSystemStorage;
import kd.bos.algo.util.Tuple2;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class FSSpiImpl implements DataSetCacheSpi {

	/**
	 * Every url built below is a path inside this storage.
	 */
	private FileSystemStorage storage;

	/**
	 * Created from the first RowMeta seen and then reused for every later write and read on this
	 * instance.
	 */
	private RowSerde rowSerde;

	/**
	 * Each save or error is recorded twice, once in these global metrics and once in the copies
	 * below whose names end with the storage name.
	 */
	private Timer timer;
	private Meter meter;
	private Meter errorMeter;// 错误统计

	private Timer timerByName;
	private Meter meterByName;
	private Meter errorByName;// 错误统计

	private RowMeta rowMeta;
	private CacheHint hint;

	private String cacheId;
	private String baseUrl;
	/**
	 * Rows of the page being filled in streaming mode; a fresh list replaces it after each full
	 * page is handed off, because the writer thread now owns the old one.
	 */
	private ArrayList<Row> buffer = new ArrayList<>();

	private int pageSize;
	/**
	 * Rows accepted so far; rows refused by the row cap are not counted.
	 */
	private int rowCount;
	private int pageId;

	public FSSpiImpl(FileSystemStorage storage) {
		this.storage = storage;

		this.timer = MetricSystem.timer("kd.metrics.algo.cache.saveTimer");
		this.meter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter");
		this.errorMeter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error");

		this.timerByName = MetricSystem.timer("kd.metrics.algo.cache.saveTimer." + storage.getName());
		this.meterByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter." + storage.getName());
		this.errorByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error." + storage.getName());
	}

	/**
	 * Must run before append: it picks the cache id, creates its directory and fixes the page size
	 * used by append.
	 */
	public void open(RowMeta rowMeta, CacheHint hint) {
		this.rowMeta = rowMeta;
		this.hint = hint;
		if (this.rowSerde == null) {
			this.rowSerde = RowSerde.Factory.get(rowMeta);
		}

		try {
			Tuple2<String, String> strs = generateIdAndUrl(hint.getTimeout());
			this.cacheId = strs.t1;
			this.baseUrl = strs.t2;
			this.pageSize = hint.getPageSize();
		} catch (IOException e) {
			errorMeter.mark();
			errorByName.mark();

			throw new AlgoException("can't save dataset cache: " + e.getMessage(), e);
		}

	}

	/**
	 * Returns true once rowCount is already above the cap, so with a cap of 10 the eleventh row is
	 * still accepted and refusals start with the twelfth.
	 */
	private boolean isExceedAllowMaxRows() {
		if(rowCount > hint.getAllowMaxRows()) {
			//是否抛出异常
			if(hint.isThrowExceptionWhenExceedAllowMaxRows()) {
				AlgoExceedAllowMaxRowsException exception = new AlgoExceedAllowMaxRowsException("DataSetCache exceed allow max rows:[rowCount:" + rowCount + ",allowMaxRows:" + hint.getAllowMaxRows() + "]");
				// The exception is thrown only when a writer thread exists; cancelOnException
				// waits for that thread and deletes the whole cache directory first. Without a
				// thread the row is just refused.
				if(mainThread!=null) {
					mainThread.cancelOnException(exception);
					throw exception;
				}
			}
			//实际不写文件
			return true;
		}
		return false;
	}

	@Override
	public void append(Iterator<Row> iter) {
		while (iter.hasNext()) {
			append(iter.next());
		}
	}

	@Override
	public void append(Row row) {
		if(isExceedAllowMaxRows()) {
			return;
		}
		// The row must be an AbstractRow; its persisted form is what gets buffered.
		buffer.add(((AbstractRow) row).persist());
		rowCount++;
		// With pageSize 100, the 100th row closes page 0 and the 200th closes page 1; the writer
		// thread is created only on the first full page.
		if (rowCount % pageSize == 0) {
			Page page = new Page(pageId++, buffer);
			if (mainThread == null) {
				mainThread = new MainThread(cacheId, baseUrl, rowMeta, hint);
			}
			mainThread.addPage(page);
			buffer = new ArrayList<>();
		}
	}

	public int getRowCount() {
		return rowCount;
	}

	@Override
	public DataSetCacheMeta finish() {
		// The trailing partial page keeps the current pageId, so after two full pages it becomes
		// page 2.
		if (buffer.size() > 0) {
			Page page = new Page(pageId, buffer);
			if (mainThread != null) {
				mainThread.addPage(page);
			} else {
				writePage(baseUrl, rowMeta, page, hint);
			}
		}

		if (mainThread != null) {
			// end plus waitDone blocks until the writer has drained the queue or stopped on an
			// error, which is rethrown here.
			mainThread.end();
			mainThread.waitDone();
			if (mainThread.error != null) {
				throw mainThread.error;
			}
		}

		// append must not be called after this point.
		buffer = null;

		SimpleMetaImpl meta = new SimpleMetaImpl(cacheId, rowMeta, rowCount, hint.getPageSize(), hint.getStorageType());
		// The meta file is written last, after every page write has returned without error.
		writeMeta(baseUrl, meta, hint);
		return meta;
	}

	@Override
	public DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
		if (this.rowSerde == null) {
			this.rowSerde = RowSerde.Factory.get(rowMeta);
		}
		Timer.Context context = timer.time();
		Timer.Context contextByName = timerByName.time();

		try {
			Tuple2<String, String> strs = generateIdAndUrl(hint.getTimeout());
			String id = strs.t1;
			String baseUrl = strs.t2;
			int rowCount = writeRows(id, baseUrl, rowMeta, iter, hint);

			meter.mark(rowCount);
			meterByName.mark(rowCount);
			SimpleMetaImpl meta = new SimpleMetaImpl(id, rowMeta, rowCount, hint.getPageSize(), hint.getStorageType());
			writeMeta(baseUrl, meta, hint);
			return meta;
		} catch (IOException e) {
			errorMeter.mark();
			errorByName.mark();

			throw new AlgoException("can't save dataset cache: " + e.getMessage(), e);
		} finally {
			context.stop();
			contextByName.stop();
		}
	}

	/**
	 * The meta is stored with Java serialization; errors while closing the stream are ignored.
	 */
	private void writeMeta(String baseUrl, SimpleMetaImpl meta, CacheHint hint) {
		String url = getMetaUrl(baseUrl);

		OutputStream out = null;
		try {
			out = storage.create(url, hint.getTimeout());
			out = new BufferedOutputStream(out);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(meta);
			out.flush();
		} catch (IOException e) {
			throw new AlgoException("error when write dataset cache meta.", e);
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	/**
	 * Any failure, including an unknown meta class, is wrapped in an AlgoException.
	 */
	public DataSetCacheMeta getMeta(String id) {
		String baseUrl = getUrl(id);
		String url = getMetaUrl(baseUrl);

		InputStream in = null;
		try {
			in = storage.open(url);
			ObjectInputStream ois = new ObjectInputStream(in);
			DataSetCacheMeta meta = (DataSetCacheMeta) ois.readObject();
			return meta;
		} catch (Exception e) {
			throw new AlgoException("error when get dataset cache meta.", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	/**
	 * this.rowCount is updated before each check so isExceedAllowMaxRows sees the current count;
	 * refused rows are skipped but the iterator is still read to its end.
	 */
	private int writeRows(String cacheId, String baseUrl, RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
		int rowCount = 0;
		ArrayList<Row> list = new ArrayList<>();
		int pageSize = hint.getPageSize();
		this.hint = hint;

		int pageId = 0;
		while (iter.hasNext()) {
			Row row = iter.next();
			this.rowCount = rowCount;
			if(isExceedAllowMaxRows()) {
				continue;
			}
			// Taken before the increment, so with pageSize 100 the row at index 250 lands in page
			// 2, and a trailing partial page keeps that id.
			pageId = rowCount / pageSize;
			row = ((AbstractRow) row).persist();
			list.add(row);
			rowCount++;

			if (rowCount % pageSize == 0) {
				Page page = new Page(pageId, list);

				if (mainThread == null) {
					mainThread = new MainThread(cacheId, baseUrl, rowMeta, hint);
				}
				mainThread.addPage(page);

				list = new ArrayList<>();
			}
		}

		// A trailing page is queued only when a writer exists; otherwise it is written inline in
		// the else branch below.
		if (list.size() > 0) {
			Page page = new Page(pageId, list);
			if (mainThread != null) {
				mainThread.addPage(page);
			}
		}

		if (mainThread != null) {
			mainThread.end();
			mainThread.waitDone();
			if (mainThread.error != null) {
				throw mainThread.error;
			}
		} else {
			if (list.size() > 0) {
				Page page = new Page(pageId, list);

				writePage(baseUrl, rowMeta, page, hint);
			}
		}

		return rowCount;
	}

	/**
	 * Pairs a page number with its rows; once queued, the list is not touched by the producer
	 * again.
	 */
	private static class Page {
		private List<Row> list;
		private int pageId;

		Page(int pageId, List<Row> list) {
			this.pageId = pageId;
			this.list = list;
		}
	}

	private class MainThread extends Thread {
		/**
		 * Capacity 4 makes put block the producer while four pages wait, which bounds how many
		 * pages sit in memory.
		 */
		private LinkedBlockingQueue<Page> queue = new LinkedBlockingQueue<Page>(4);
		private boolean started = false;
		private boolean end = false;
		private CountDownLatch latch = new CountDownLatch(1);
		private RowMeta rowMeta;
		private CacheHint hint;
		private String cacheId;
		private String baseUrl;
		private AlgoException error;

		public MainThread(String cacheId, String baseUrl, RowMeta rowMeta, CacheHint hint) {
			this.cacheId = cacheId;
			this.baseUrl = baseUrl;
			this.rowMeta = rowMeta;
			this.hint = hint;
		}

		void end() {
			end = true;
		}

		/**
		 * After a failed write the stored error is rethrown to the producer, so appending stops at
		 * the next full page.
		 */
		void addPage(Page page) {
			if (error != null) {// 如果出错，则不处理
				latch.countDown();
				throw error;
			}

			try {
				queue.put(page);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			// The thread starts only after its first page is queued.
			if (!started) {
				start();
				started = true;
			}
		}

		public void run() {
			Page page = null;
			try {
				do {
					try {
						// The short poll timeout lets the loop notice the end flag without a page
						// arriving.
						page = queue.poll(10, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}

					if (page == null) {
						// Stops only after end is set and either the queue is empty or an error
						// has been recorded.
						if (end && (error != null || queue.isEmpty())) {
							break;
						}
					} else {
						if (error != null) {// 如果出错，则不处理
							break;
						}
						processOne(page);
					}
				} while (true);
			} finally {
				// Releasing the latch on every exit lets waitDone return even when a write failed.
				latch.countDown();
			}
		}

		/**
		 * Any failure is stored and end is set, so run stops and addPage or finish rethrows it.
		 */
		private void processOne(Page page) {
			try {
				writePage(baseUrl, rowMeta, page, hint);
			} catch (AlgoException e) {
				error = e;
				end = true;
			} catch (Exception e) {
				error = new AlgoException(e);
				end = true;
			}
		}

		/**
		 * Runs on the producer thread: it waits for the writer to exit, then deletes the cache
		 * directory.
		 */
		public void cancelOnException(AlgoException error) {
			this.error = error;
			end = true;
			waitDone();
			delete(cacheId);
		}

		public void waitDone() {
			try {
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private int writePage(String baseUrl, RowMeta rowMeta, Page page, CacheHint hint) {
		return writePage(baseUrl, page.pageId, rowMeta, page.list.iterator(), hint);
	}

	/**
	 * One file per page; at most pageSize rows are written even if the iterator holds more, and
	 * the serde is flushed after the rows.
	 */
	private int writePage(String baseUrl, int pageId, RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
		String url = getPageUrl(baseUrl, pageId);

		OutputStream out = null;
		try {
			out = storage.create(url, hint.getTimeout());
			out = new BufferedOutputStream(out);

			DataOutputStream dout = new DataOutputStream(out);
			int rowCount = 0;
			while (iter.hasNext() && rowCount < hint.getPageSize()) {
				rowCount++;
				Row row = iter.next();

				writeRow(rowMeta, row, dout);
			}
			rowSerde.flush(dout);
			return rowCount;
		} catch (IOException e) {
			throw new AlgoException("can't write page: " + e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	/**
	 * Null until the first full page; it is never reset, so one instance handles one write.
	 */
	private MainThread mainThread = null;

	private void writeRow(RowMeta rowMeta, Row row, DataOutputStream out) {
		rowSerde.write(rowMeta, row, out);
	}

	/**
	 * Creates the serde on first use for readers that never wrote through this instance.
	 */
	private Row readRow(RowMeta rowMeta, DataInputStream in) {
		if (this.rowSerde == null) {
			this.rowSerde = RowSerde.Factory.get(rowMeta);
		}
		return rowSerde.read(rowMeta, in);
	}

	@Override
	public void delete(DataSetCacheMeta meta) {
		String id = meta.getId();
		delete(id);
	}

	@Override
	public void delete(String id) {
		delete(id, true);
	}

	/**
	 * Removes the whole directory of the id; with throwOnException false the failure is swallowed.
	 */
	private void delete(String id, boolean throwOnException) {
		try {
			storage.delete(getUrl(id));
		} catch (Exception e) {
			if (throwOnException) {
				throw AlgoException.wrap(e);
			}
		}
	}

	@Override
	public List<Row> getList(DataSetCacheMeta meta, int begin, int length) {

		try (TraceSpan span = Tracer.create("DataSet", "Cache.FSSpi.getList")) {
			String id = meta.getId();
			span.addTag("id", id);
			span.addTag("begin", String.valueOf(begin));
			span.addTag("length", String.valueOf(length));

			String baseUrl = getUrl(id);

			RowMeta rowMeta = meta.getRowMeta();

			int rowCount = meta.getRowCount();
			// An empty cache returns an empty list without opening any file.
			if (rowCount == 0) {
				return Collections.emptyList();
			}

			int pageSize = meta.getPageSize();

			// With pageSize 100 and begin 250 this is page 2 at offset 50.
			int pageId = begin / pageSize;
			int offset = begin % pageSize;

			String url = getPageUrl(baseUrl, pageId);

			InputStream in = null;
			DataInputStream din = null;
			ArrayList<Row> result = new ArrayList<>();
			try {
				in = storage.open(url);
				din = new DataInputStream(in);

				int index = 0;
				int add = 0;
				// Continuing that example with length 120 and rowCount 400: 50 rows are skipped,
				// 50 added from page 2, then page 3 is opened and 70 more added.
				while (add < length && begin + add < rowCount) {
					Row row = readRow(rowMeta, din);
					if (index < offset) {
						index++;
						continue;
					}
					result.add(row);
					index++;
					add++;
					// index is not reset across pages, so the next switch happens at 200; the
					// rowCount check keeps a page past the last one from being opened.
					if (index % pageSize == 0 && begin + add < rowCount) {
						offset = 0;
						in.close();
						pageId++;
						url = getPageUrl(baseUrl, pageId);
						in = storage.open(url);
						din = new DataInputStream(in);
					}
				}

				return result;
			} catch (Exception e) {
				throw new AlgoException("error when get dataset cache iterator.", e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (din != null) {
						din.close();
					}
				} catch (IOException e) {
					;
				}
			}
		}
	}

	protected String generateId() {
		// A random UUID with its dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public String getUrl(String id) {
		return "datasetcache/" + id;
	}

	/**
	 * Loops with fresh ids until createDirectory reports that the directory was created.
	 */
	public Tuple2<String, String> generateIdAndUrl(long timeout) throws IOException {
		String id;
		String url;
		do {
			id = generateId();
			url = getUrl(id);
		} while (!storage.createDirectory(url, timeout));
		storage.createDirectory(url, timeout);
		return new Tuple2<>(id, url);
	}

	public String getMetaUrl(String baseUrl) {
		return baseUrl + "/meta";
	}

	public String getTimeoutUrl(String baseUrl) {
		return baseUrl + "/timeout";
	}

	/**
	 * Page files are named page0, page1 and so on inside the cache directory.
	 */
	public String getPageUrl(String baseUrl, int page) {
		return baseUrl + "/page" + page;
	}

}
