/*
 * Request type the I/O worker treats as a read.
 */
package kd.bos.algo.util.io.disk;

import java.io.IOException;

/**
 * Request whose read() runs on the asynchronous I/O worker thread.
 */
interface ReadRequest extends IORequest {

	void read() throws IOException;
}
