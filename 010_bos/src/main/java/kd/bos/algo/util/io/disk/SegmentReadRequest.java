package kd.bos.algo.util.io.disk;

import java.io.IOException;
import java.nio.channels.FileChannel;

import kd.bos.algo.util.io.disk.compress.CompressReader;
import kd.bos.algo.util.memory.MemorySegment;

/**
 * file to memory segment read request.
 * 
 */
final class SegmentReadRequest implements ReadRequest {

	private final AsynchronousFileIOChannel<MemorySegment, ReadRequest> channel;

	private final MemorySegment segment;
	private CompressReader reader;

	/**
	 * Creates a new segment read request.
	 * 
	 * @param targetChannel
	 *            The channel to which the request is directed.
	 * @param _segment
	 *            The segment to fill with the data read from the file.
	 * @param _reader
	 *            The reader used to read the data from the file.
	 */
	protected SegmentReadRequest(AsynchronousFileIOChannel<MemorySegment, ReadRequest> targetChannel, MemorySegment _segment,
			CompressReader _reader) {
		// A null segment is rejected here, so read() and requestDone() can use it without
		// checking.
		if (_segment == null) {
			throw new NullPointerException("Illegal read request with null memory segment.");
		}

		this.channel = targetChannel;
		this.segment = _segment;
		this.reader = _reader;
	}

	@Override
	public void read() throws IOException {
		FileChannel c = this.channel.fileChannel;

		// Reads only while the channel position is before the end of the file; at end of file the
		// segment is handed back unchanged.
		if (c.size() - c.position() > 0) {
			try {
				this.segment.processAsByteBuffer((bb) -> {
					this.reader.read(bb, this.segment);
				});
			} catch (NullPointerException npex) {
				throw new IOException("Memory segment has been released.");
			}
		}
	}

	@Override
	public void requestDone(IOException ioex) {
		// Returns the segment to the channel together with the given error.
		this.channel.handleProcessedBuffer(this.segment, ioex);
	}
}
