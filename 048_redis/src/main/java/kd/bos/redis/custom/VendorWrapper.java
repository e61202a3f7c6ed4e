/*
 * Chooses a client wrapper by vendor name: wrap looks up a VendorWrapper extension registered
 * under that name and hands it the client and url, otherwise it falls back to the standard
 * Wrapper.
 */
package kd.bos.redis.custom;

import kd.bos.extension.ExtensionFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.wrapper.Wrapper;

/**
 * Wraps clients for the Redis vendor named by the system property redis.vendor. A vendor's
 * wrapper is registered under its name in META-INF/kd/extensions/kd.bos.redis.custom.VendorWrapper;
 * a vendor without one gets the standard wrappers.
 */
public abstract class VendorWrapper {

	public static JedisClient wrap(Object jedis, String url, String vendor) {
		ExtensionFactory<VendorWrapper> factory = ExtensionFactory.getExtensionFacotry(VendorWrapper.class);
		if (factory.existsExtension(vendor)) {
			return factory.getExtension(vendor).wrap(jedis, url);
		}
		return Wrapper.wrap(jedis);
	}

	/**
	 * Subclasses turn a raw client into a JedisClient.
	 */
	protected abstract JedisClient wrap(Object jedis, String url);
}
