/*
 * Checks by reflection whether the object's toString is inherited from Object. It uses that
 * toString only when the class declares its own, and a null object gets the default name.
 */
package kd.bos.trace.core;

/**
 * Uses the task's own toString when its class declares one, else the default name.
 */
public class DefaultSpanNamer implements SpanNamer {

	@Override
	public String name(Object object, String defaultValue) {
		try {
			if (object != null && object.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
				return object.toString();
			}
		} catch (NoSuchMethodException e) {
			// every class has toString
		}
		return defaultValue;
	}
}
