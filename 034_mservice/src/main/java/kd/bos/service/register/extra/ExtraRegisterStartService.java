/*
 * Gives a start hook taking a service name and config text; start ignores both and returns at
 * once.
 */
package kd.bos.service.register.extra;

/**
 * Starts the extra registrations of a service registered by an RPC type. The tree names no extra
 * registry, so there is nothing to start.
 */
public class ExtraRegisterStartService {

	public static void start(String name, String config) {
		// no extra registry in this build
	}
}
