/*
 * Spills rows to a fresh temporary file through a RowSerde, then replays them through iterators
 * that each open their own file stream. Writing ends at writeEof, which the first iterator() call
 * also triggers. close shuts every open iterator and deletes the file.
 */
package kd.bos.algo.dataset.store.spill;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.serde.RowSerde;

import org.apache.commons.io.FilenameUtils;

public class SimpleSpillWriter implements SpillWriter {
	private final RowMeta rowMeta;
	private RowSerde rowSerde;
	private final int bufferSize;
	private File file;
	private DataOutputStream outputStream;
	private int size;
	private boolean writeFinished = false;

	/**
	 * Shared across writers, so successive files rotate over the temp directories. With dirs
	 * "a,b", the files go to a/fastspill, b/fastspill, then a/fastspill again.
	 */
	private static int index = 0;
	private static String[] tempDirs = AlgoConfiguration.IO_TMP_DIRS.getString().split(",");

	private static String getDirectory() {
		return tempDirs[index++ % tempDirs.length] + File.separator + "fastspill";
	}

	/**
	 * @param bufferSize file stream buffer, if not positive, no buffer.
	 */
	SimpleSpillWriter(RowMeta rowMeta, int bufferSize) {
		super();
		this.rowMeta = rowMeta;
		this.rowSerde = RowSerde.Factory.get(rowMeta);
		this.bufferSize = bufferSize;
		try {
			initFile();
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	private void initFile() throws IOException {
		String dir = FilenameUtils.normalize(getDirectory());

		File directory = new File(dir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// Retries with a new random name until createNewFile actually creates a file that did not
		// already exist.
		do {
			file = new File(dir + "/" + UUID.randomUUID().toString());
		} while (file.exists() || !file.createNewFile());

		// Lets the JVM remove the file at exit if close is never called.
		file.deleteOnExit();
		FileOutputStream fout = new FileOutputStream(file);
		// A positive bufferSize wraps the stream in a buffer of that size. Zero or a negative
		// value writes straight to the file.
		if (bufferSize > 0) {
			BufferedOutputStream bos = new BufferedOutputStream(fout, bufferSize);
			outputStream = new DataOutputStream(bos);
		} else {
			outputStream = new DataOutputStream(fout);
		}
	}

	public void writeRowIter(Iterator<Row> iter) {
		while (iter.hasNext()) {
			this.writeRow(iter.next());
		}
	}

	public void writeRow(Row row) {
		size++;
		rowSerde.write(rowMeta, row, outputStream);
	}

	@Override
	public void writeEof() {
		// Closing flushes any buffered bytes to the file before readers open it. After this the
		// output stream is gone, so all writes must come first.
		if (!writeFinished) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
				throw new AlgoException(e);
			}
			this.outputStream = null;
			this.writeFinished = true;
		}
	}

	private ArrayList<MyIterator> iterators = new ArrayList<SimpleSpillWriter.MyIterator>(1);

	public Iterator<Row> iterator() {
		// Readers need the complete file, so opening one ends writing.
		this.writeEof();
		MyIterator iterator = new MyIterator();
		this.iterators.add(iterator);
		return iterator;
	}

	public int size() {
		return this.size;
	}

	@Override
	public void close() {
		// iterate over a copy, closing an iterator removes it from the list
		for (MyIterator iter : new ArrayList<>(iterators)) {
			iter.close();
		}
		iterators.clear();
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * Holds its own file handle, so several iterators can read the same file independently.
	 */
	class MyIterator implements Iterator<Row> {
		private DataInputStream inputStream = null;
		private FileInputStream fin;
		private int index = 0;
		private boolean closed;

		public MyIterator() {
			try {
				fin = new FileInputStream(file);
				if (bufferSize > 0) {
					BufferedInputStream bin = new BufferedInputStream(fin, bufferSize);
					inputStream = new DataInputStream(bin);
				} else {
					inputStream = new DataInputStream(fin);
				}
			} catch (IOException e) {
				throw new AlgoException(e);
			}

		}

		@Override
		public boolean hasNext() {
			// Reaching size closes the streams and drops the iterator from the writer's list.
			boolean hasNext = index < size;
			if (!hasNext) {
				this.close();
			}
			return hasNext;
		}

		@Override
		public Row next() {
			index++;
			return rowSerde.read(rowMeta, inputStream);
		}

		void close() {
			if (closed) {
				return;
			}
			closed = true;
			// Removing itself from the list is why close() walks over a copy of that list.
			iterators.remove(this);
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
