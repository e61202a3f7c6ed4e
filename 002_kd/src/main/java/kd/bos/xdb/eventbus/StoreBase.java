/*
 * Gives stores a shared key scheme and value codec: each key gets the store's keyPrefix before
 * conversion to bytes, and values are written as Hessian2 objects inside a GZIP stream. decode
 * reverses encode, and null travels as an empty byte array in both directions.
 */
package kd.bos.xdb.eventbus;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.eventbus.redis.NullValue;
import kd.bos.xdb.exception.ExceptionUtil;

public abstract class StoreBase implements Store,XDBLogable{
	public final static String REDIS_CACHE_URL_KEY="redis.serversForCache";
	protected static final int msetSplitMinSize = 1024*1024;
	private static final byte[] EMPTY_BS = new byte[0];
	private final String keyPrefix;
	private final int keyPrefixLen;
	protected StoreBase(String keyPrefix) {
		this.keyPrefix = keyPrefix;
		this.keyPrefixLen = keyPrefix.length();
	}
	protected final byte[] encodeKey(String key) {
		return toBytes(keyPrefix + key);
	}
	/**
	 * Strips the prefix by character count, so with prefix "xdb:" the bytes of "xdb:a" decode to
	 * "a"; bytes shorter than the prefix make substring throw. Both directions use the platform
	 * default charset.
	 */
	protected final String decodeKey(byte[] bs) {
		return new String(bs).substring(keyPrefixLen);
	}
	

	protected final byte[] toBytes(String key) {
		return key.getBytes();
	}
	protected final byte[] encode(Object object) {
		if(object == null) {
			return EMPTY_BS;
		}
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);){
			byte[] bs;
			try(GZIPOutputStream gos = new GZIPOutputStream(bos);){
				Hessian2Output output = new Hessian2Output(gos);
				output.writeObject(object);
				// The Hessian output is flushed and closed and the GZIP stream finished before bos
				// is read, otherwise buffered data and the GZIP trailer would be missing and
				// decode would fail.
				output.getBytesOutputStream().flush();
				output.close();
				gos.finish();
				bs = bos.toByteArray();
			}
			return bs;
		}catch(IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	protected final Object decode(byte[] bs){
		if(bs == null || bs.length == 0) {
			return null;
		}
		
		try(InputStream is = new ByteArrayInputStream(bs);){
			try(GZIPInputStream gis = new GZIPInputStream(is);){
				Hessian2Input input = new Hessian2Input(gis);
				Object ret = input.readObject();
				input.close();
				// a stored NullValue marker stands for null
				if(ret instanceof NullValue) {
					return null;
				}
				return ret;
			}
		}catch(Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
}
