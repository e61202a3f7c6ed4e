/*
 * Resolves an app id to the app group that calls look up, by asking the AppGroupStrategy
 * registered under the name gray.
 */
package kd.bos.framework.gray;

import kd.bos.mservice.common.rpc.appgroup.AppGroupStrategy;
import kd.bos.mservice.sdk.extension.SdkExtensionFactory;

/**
 * The app group that calls to an app look up: the {@code gray} AppGroupStrategy's (041 registers
 * GrayAppGroupStrategy, the group that the app registers in), so lookups and registrations agree.
 */
public class GrayStrategy {

	private static final SdkExtensionFactory<AppGroupStrategy> factory = SdkExtensionFactory
			.getExtensionFacotry(AppGroupStrategy.class);

	public static String getAppGroup(String appId) {
		// The factory is fetched once, when the class loads; the gray extension is looked up again
		// on every call.
		return factory.getExtension("gray").getAppGroup(appId);
	}
}
