package kd.bos.eye.api.flamegraphs.profiler.utils;

/**
 * Management view of a JVM inspection tool: forced GC, instance lookup, counts and sizes, and
 * loaded classes. The int overload of getInstances takes a limit.
 */
public interface VmToolMXBean {

    /**
     * force gc
     */
    void forceGc();

    /**
     * get instances
     * @param paramClass class
     * @return instances
     */
    <T> T[] getInstances(Class<T> paramClass);

    /**
     * get instances
     * @param paramClass class
     * @param paramInt limit
     * @return instances
     */
    <T> T[] getInstances(Class<T> paramClass, int paramInt);

    /**
     * sum instance size
     * @param paramClass class
     * @return total instance size
     */
    long sumInstanceSize(Class<?> paramClass);

    /**
     * get instance size
     * @param paramObject object
     * @return instance size
     */
    long getInstanceSize(Object paramObject);

    /**
     * count instance
     * @param paramClass class
     * @return instance count
     */
    long countInstances(Class<?> paramClass);

    /**
     * get all classes
     * @return all classes
     */
    Class<?>[] getAllLoadedClasses();
}
