/*
 * Converts one registry entry, together with a source-side object, into a target registry's own
 * instance type.
 */
package kd.bos.mservice.discovery;

/**
 * Makes a service registry's own instance (T) for one registry entry, from the registering side's
 * settings (S). Implementations are the extensions "<source>-<target>" of this interface.
 */
public interface KRegistryInstanceTransform<S, T> {

	T transform(KRegistryInstance registryInstance, S source);
}
