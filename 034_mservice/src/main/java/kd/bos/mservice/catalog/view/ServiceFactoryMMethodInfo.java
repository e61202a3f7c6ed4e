package kd.bos.mservice.catalog.view;

/**
 * A public method of a ServiceFactory service; same shape as a defined method.
 */
public class ServiceFactoryMMethodInfo extends DefinedMMethodInfo {
}
