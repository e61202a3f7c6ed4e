/*
 * Reads the allowed transfer size once at class load. It lets callers check a length against that
 * size and measure an object's size when written by Java serialization.
 */
package kd.bos.mservice.common.limit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class KServiceLimitUtil {

	private static long limitSize;
	
	static {
		// An unset or empty mservice.transfer.size falls back to dubbo.protocol.payload, whose
		// default 52428800 is 50 × 1024 × 1024 bytes. A non-numeric value makes Long.parseLong
		// fail during class initialization.
		String val=System.getProperty("mservice.transfer.size");
		if ((val == null) || ("".equals(val))) {
			val=System.getProperty("dubbo.protocol.payload", "52428800");
		}
		limitSize=Long.parseLong(val);
	}
		
	public static long getLimitSize(){
		return limitSize;
	}
	
	/**
	 * 对象大小是否超出限制
	 */
	public static boolean overLimit(long len) {
		// The comparison is strict, so a length exactly equal to the limit is allowed.
		if (len > limitSize) {
			return true;
		}
		return false;
	}

	/**
	 * The count includes the serialization stream header and class descriptors, so it exceeds the
	 * raw field data. Objects that aren't Serializable throw NotSerializableException.
	 */
	public static int getObjectSize(Object obj) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(obj);
		oos.flush();
		oos.close();
		return baos.toByteArray().length;
	}
}
