/*
 * Decompresses a gzip file channel into memory segment buffers. Each read pulls decompressed bytes
 * one at a time until the buffer's remaining space is full or the stream ends. Once closed, reads
 * put nothing.
 */
package kd.bos.algo.util.io.disk.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import kd.bos.algo.util.memory.MemorySegment;

public class GzipReader implements CompressReader {

	private GZIPInputStream gis;

	private List<byte[]> bufferList = new ArrayList<>(1);

	private ByteArrayOutputStream bos;

	private boolean closed;

	public GzipReader(FileChannel fileChannel) {
		try {
			// The GZIPInputStream constructor reads the gzip header at once, so a channel that
			// does not start with one fails here and surfaces as a RuntimeException.
			gis = new GZIPInputStream(Channels.newInputStream(fileChannel));
			bos = new ByteArrayOutputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] read(ByteBuffer bb, MemorySegment segment) {
		try {
			int remaining = bb.remaining();

			int b;
			// count is the number of bytes read. With 4 bytes remaining and enough data, four reads
			// fill byteArray, count stops at 4, and the whole array is put.
			int count = 0;
			byte[] byteArray = new byte[remaining];
			while (!closed && (b = gis.read()) != -1) {
				byteArray[count] = (byte) b;
				count++;
				if (count >= remaining) {
					break;
				}
			}

			// With 4 bytes remaining but only 3 left in the stream, the loop ends on -1 and only
			// those 3 bytes are put, so the buffer position advances by 3.
			if (count >= remaining) {
				bb.put(byteArray);
			} else {
				bb.put(byteArray, 0, count);
			}
		} catch (Exception e) {
			throw new RuntimeException("read file error ", e);
		}
		return null;
	}

	@Override
	public void close() {
		try {
			if (bos != null) {
				bos.close();
			}
			if (gis != null) {
				gis.close();
			}
			bufferList.clear();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

}
