/*
 * Processes each message at once, on the calling thread, through ConsumeExecutor.
 */
package kd.bos.dts.consume.impl;

import java.util.Map;

import kd.bos.dts.consume.Consumer;

public class DirectConsumer implements Consumer {

	@Override
	public void consum(Map<String, Object> m) {
		ConsumeExecutor.consume(m);
	}

}
