package kd.bos.algo.util.io.disk;

import java.io.IOException;

import kd.bos.algo.util.io.disk.compress.CompressWriter;
import kd.bos.algo.util.memory.MemorySegment;

/**
 * Write request that copies one memory segment's contents to the file through a CompressWriter.
 */
final class SegmentWriteRequest implements WriteRequest {

	private final AsynchronousFileIOChannel<MemorySegment, WriteRequest> channel;

	private final MemorySegment segment;

	private final CompressWriter writer;

	/**
	 * Creates a new segment write request.
	 * 
	 * @param targetChannel
	 *            The channel to which the request is directed.
	 * @param _segment
	 *            The segment whose contents are to be written.
	 * @param _writer
	 *            The writer used to write the contents to the file.
	 */
	protected SegmentWriteRequest(AsynchronousFileIOChannel<MemorySegment, WriteRequest> targetChannel,
			MemorySegment _segment, CompressWriter _writer) {
		this.channel = targetChannel;
		this.segment = _segment;
		this.writer = _writer;
	}

	@Override
	public void write() throws IOException {
		try {
			// The writer decides the file format: gzip or plain bytes, as chosen by
			// CompressIOFactroy.
			this.segment.processAsByteBuffer(bb -> {
				this.writer.write(bb);
			});
		} catch (NullPointerException npex) {
			throw new IOException("Memory segment has been released.");
		}
	}

	@Override
	public void requestDone(IOException ioex) {
		this.channel.handleProcessedBuffer(this.segment, ioex);
	}
}
