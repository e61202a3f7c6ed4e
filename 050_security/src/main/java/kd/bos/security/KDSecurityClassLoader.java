/*
 * Loads classes child-first for one folder: loadClass tries findClass before delegating whenever
 * the folder or its jars hold the class file. Those classes get this loader as their defining
 * loader, which is how isCustomerClass(Class) recognises them. Until initialize() runs, the URL
 * list is empty and every name goes to the parent.
 */
package kd.bos.security;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The system class loader under security (-Djava.system.class.loader=kd.bos.security.KDSecurityClassLoader).
 * initialize() adds the customer folder (setting permission.check.cus.path, default
 * /mservice/lib/cus/) and its jars; classes found there are defined by this loader, even when the
 * class path holds them too, and are the customer classes. All other classes go to the parent.
 */
public class KDSecurityClassLoader extends URLClassLoader {

    static {
        // Lets loadClass lock per class name through getClassLoadingLock instead of locking the
        // whole loader.
        ClassLoader.registerAsParallelCapable();
    }

    public KDSecurityClassLoader(ClassLoader parent) {
        // A public constructor taking the parent is what the JVM uses to create a custom system
        // class loader.
        super(new URL[0], parent);
    }

    void initialize() throws IOException {
        File folder = new File(System.getProperty(PermissionManager.CUS_PATH_KEY, PermissionManager.CUS_PATH_DEFAULT));
        addURL(folder.toURI().toURL());
        // listFiles is null when the folder is missing or not a directory; the folder's URL has
        // already been added either way.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".jar")) {
                    addURL(file.toURI().toURL());
                }
            }
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            // A class this loader already defined is returned first, so no name is defined twice.
            Class<?> c = findLoadedClass(name);
            if (c == null && isCustomerClass(name)) {
                c = findClass(name);
            }
            if (c == null) {
                // Every other name follows normal parent delegation, including resolution.
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    boolean isCustomerClass(Class<?> cls) {
        return cls != null && cls.getClassLoader() == this;
    }

    boolean isCustomerClass(String className) {
        // The test is whether the .class file exists in this loader's own URLs; a nested class
        // keeps its '$' and maps to its own file.
        return className != null && findResource(className.replace('.', '/') + ".class") != null;
    }
}
