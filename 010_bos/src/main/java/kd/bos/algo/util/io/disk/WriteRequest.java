package kd.bos.algo.util.io.disk;

import java.io.IOException;

/**
 * Request whose write() runs on the asynchronous I/O worker thread.
 */
interface WriteRequest extends IORequest {

	/**
	 * This method does the actual writing. It is invoked by the
	 * worker thread that asynchronously executes requests.
	 * 
	 * @throws IOException
	 *             Thrown, when the writing caused an I/O error.
	 */
	void write() throws IOException;
}
