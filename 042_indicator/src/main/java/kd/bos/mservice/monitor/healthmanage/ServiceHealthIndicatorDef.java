/*
 * A plain immutable value object: ServiceHealthIndicatorConfig builds its instances, and callers
 * only read them through the getters.
 */
package kd.bos.mservice.monitor.healthmanage;

/**
 * One JMX value measured by a ConfigurationIndicator: the MBean, its attribute (and the item path
 * inside a composite attribute), and the value that counts as 100%.
 */
public class ServiceHealthIndicatorDef {

    private final String objectName;
    private final String attributeName;
    /**
     * Null when the attribute is a plain value, as with ProcessCpuLoad. A name such as used picks
     * one item of a composite such as HeapMemoryUsage.
     */
    private final String path;
    /**
     * Boxed, so it may be null. The shipped config gives 1 for the CPU load and the maximum heap
     * in bytes for memory.
     */
    private final Long highlevelline;
    private final boolean onlymservice;

    public ServiceHealthIndicatorDef(String objectName, String attributeName, String path, Long highlevelline,
            boolean onlymservice) {
        this.objectName = objectName;
        this.attributeName = attributeName;
        this.path = path;
        this.highlevelline = highlevelline;
        this.onlymservice = onlymservice;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getPath() {
        return path;
    }

    public Long getHighlevelline() {
        return highlevelline;
    }

    public boolean isOnlymservice() {
        return onlymservice;
    }
}
