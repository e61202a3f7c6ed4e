/*
 * Catalog view of a service declared through a define, holding its methods in the order they were
 * added.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A service declared through a define (resource, jaxrs, annotation, springmvc).
 */
public class DefinedMServiceInfo extends MServiceInfo {

    private List<DefinedMMethodInfo> methods = new ArrayList<>(2);

    public DefinedMServiceInfo() {
        // false marks this view as not coming from a ServiceFactory, which is how readers of
        // MServiceInfo tell this subclass apart.
        super(false);
    }

    public List<DefinedMMethodInfo> getMethods() {
        return methods;
    }

    public void addMethod(DefinedMMethodInfo method) {
        methods.add(method);
    }
}
