/*
 * Catalog view of a ServiceFactory service: the flag is true and the method list is typed as
 * ServiceFactoryMMethodInfo.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A service read from a ServiceFactory's serviceMap.
 */
public class ServiceFactoryMServiceInfo extends MServiceInfo {

    /**
     * Starts empty; the order follows the addMethod calls.
     */
    private List<ServiceFactoryMMethodInfo> methods = new ArrayList<>(2);

    public ServiceFactoryMServiceInfo() {
        super(true);
    }

    public List<ServiceFactoryMMethodInfo> getMethods() {
        return methods;
    }

    public void addMethod(ServiceFactoryMMethodInfo method) {
        methods.add(method);
    }
}
