/*
 * One stateless instance whose seven allow methods all answer through notCustomer, so every kind
 * of check gives the same result for a given class.
 */
package kd.bos.security;

/**
 * The rules of KDSecurityManager: customer classes (see KDSecurityClassLoader) may not change
 * threads, create class loaders, exec, exit, load native libraries or suppress access checks; any
 * other class may. A null class (none found on the stack) is allowed.
 */
public final class KDSecurityConfig {

    private static final KDSecurityConfig INSTANCE = new KDSecurityConfig();

    public static KDSecurityConfig get() {
        return INSTANCE;
    }

    private KDSecurityConfig() {
    }

    /**
     * Negates KDSecurityManager's customer test, so changing that test changes all seven answers
     * at once.
     */
    private static boolean notCustomer(Class<?> cls) {
        return !KDSecurityManager.isCustomerClass(cls);
    }

    public boolean allowAccessThread(Class<?> cls) {
        return notCustomer(cls);
    }

    public boolean allowAccessThreadGroup(Class<?> cls) {
        return notCustomer(cls);
    }

    public boolean allowCreateClassLoader(Class<?> cls) {
        return notCustomer(cls);
    }

    public boolean allowExec(Class<?> cls) {
        return notCustomer(cls);
    }

    public boolean allowExit(Class<?> cls) {
        return notCustomer(cls);
    }

    public boolean allowLoadLibrary(Class<?> cls) {
        return notCustomer(cls);
    }

    public boolean allowSuppressAccess(Class<?> cls) {
        return notCustomer(cls);
    }
}
