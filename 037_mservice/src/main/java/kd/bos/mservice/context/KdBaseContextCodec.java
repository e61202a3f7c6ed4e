/*
 * Turns a BaseContext into a string and back through a codec from BaseCodec. The codec is chosen
 * by the mservice.context.codec.type system property.
 */
package kd.bos.mservice.context;

import kd.bos.mservice.common.codec.BaseCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户上下文编解码器<br>
 * <br>
 * 1.编码<br>
 * 2.解码<br>
 */
public class KdBaseContextCodec {
	public final static String CODETYPEKEY = "mservice.context.codec.type";
	
	private static final Logger log = LoggerFactory.getLogger(KdBaseContextCodec.class);
	
	
	/**
	 * 上下文编码
	 * 
	 * @param kdInvokeContextObj
	 * @return 编码后的字符串
	 */
	public static String encode(BaseContext kdInvokeContextObj) {
        // The property is read on every call and defaults to "hex". Encoder and decoder must see
        // the same value, or the string cannot be read back.
        BaseCodec.Codec<BaseContext> codec = BaseCodec.getCodecer(System.getProperty(CODETYPEKEY, "hex"));
        return codec.encode(kdInvokeContextObj);
    }

    /**
     * 上下文解码
     * 
     * @param kdInvokeContext
     * @return BaseContext
     */
	public static BaseContext decode(String kdInvokeContext) {
        // A ClassNotFoundException is logged and rethrown unchecked, so callers do not need to
        // declare it.
        try {
            BaseCodec.Codec<BaseContext> codec = BaseCodec.getCodecer(System.getProperty(CODETYPEKEY, "hex"));
            return codec.decode(kdInvokeContext);
        } catch (ClassNotFoundException e) {
			log.error("KdBaseContextCodec反序列化上下文失败", e);
            throw new RuntimeException(e);
        } 
    }
}
