/*
 * Returns a new StorageConsumer when the system property dts.data.consumer.fastmode.enable, read
 * once at class load, is "true", and a new DirectConsumer otherwise.
 */
package kd.bos.dts.consume;

import kd.bos.dts.consume.impl.DirectConsumer;
import kd.bos.dts.consume.impl.StorageConsumer;

public class ConsumerFactory {

	private static boolean isConsumFastMode = Boolean
			.parseBoolean(System.getProperty("dts.data.consumer.fastmode.enable", "false"));

	public static Consumer getConsumer() {
		if (isConsumFastMode)
			return new StorageConsumer();
		return new DirectConsumer();
	}

}
