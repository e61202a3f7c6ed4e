/*
 * Calls kd.bos.servicehelper.FullTextMatchPropertiesHelper.getMatchProperties by reflection. The
 * class and method are resolved once in a static block, and class loading fails with a KDException
 * if the helper is absent. Each call runs inside a DtsExcludeSyncContext that try-with-resources
 * closes. A failure thrown by the helper is taken out of its InvocationTargetException and
 * rethrown as a KDException.
 */
package kd.bos.dts.impl.fulltext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.MatchProperty;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

/**
 * 反射优化，获取不同服务主载部署包的jar包中对应类的FullTextMatchPropertiesHelper
 * 
 *
 */

public class FullTextMatchProperties {

	private static Class<?> fullTextMatchPropertiesHelperClass;

	private static Method getMatchPropertiesMethod;

	static {
		try {
			fullTextMatchPropertiesHelperClass = Class.forName("kd.bos.servicehelper.FullTextMatchPropertiesHelper");
			getMatchPropertiesMethod = fullTextMatchPropertiesHelperClass.getDeclaredMethod("getMatchProperties",
					List.class, String.class, Collection.class, String.class, String.class);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.systemError, "get kd.bos.dts.DtsMsgSender method error");
		}
	}

	private static class MessagerSenderHolder {
		private static FullTextMatchProperties instance = new FullTextMatchProperties();
	}

	public static FullTextMatchProperties get() {
		return MessagerSenderHolder.instance;
	}

	public static List<MatchProperty> getMatchProperties(List<String> dynFieldReturn, String entityNumber,
			Collection<String> properties, String configgedFiledsStr, String specFieldsStr) {
		// The context stays open only for the helper call and is closed even when the call throws.
		try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
			List<MatchProperty> matchProperites;
			if (getMatchPropertiesMethod != null) {

				try {
					// The Class object is passed as the receiver; reflection ignores the receiver
					// for a static method.
					matchProperites = (List<MatchProperty>) getMatchPropertiesMethod
							.invoke(fullTextMatchPropertiesHelperClass, dynFieldReturn, entityNumber, properties,
									configgedFiledsStr, specFieldsStr);
				} catch (Throwable e) {
					if (e instanceof InvocationTargetException) {
						e = ((InvocationTargetException) e).getTargetException();
					}
					throw new KDException(e, BosErrorCode.systemError, " getMatchProperties error");
				}

			} else {
				matchProperites = Collections.emptyList();
			}

			return matchProperites;
		}
	}
}
