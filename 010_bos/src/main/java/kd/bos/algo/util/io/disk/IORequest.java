/*
 * Common contract for requests the I/O workers run.
 */
package kd.bos.algo.util.io.disk;

import java.io.IOException;

/**
 * A request run by an I/O worker thread; requestDone is called after it, with the error if any.
 */
interface IORequest {

	void requestDone(IOException ioex);
}
