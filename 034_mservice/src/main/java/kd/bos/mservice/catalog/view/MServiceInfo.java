/*
 * Base of the catalog view beans, holding the fields that every service view shares. Each subclass
 * fixes fromServiceFactory through the constructor and adds its own typed method list.
 */
package kd.bos.mservice.catalog.view;

/**
 * The browsable view of one service, written as JSON under /runtime/serviceviewcatalog. The
 * fromServiceFactory flag tells the reader which subclass the JSON was written from.
 */
public abstract class MServiceInfo {

    private String serviceName;
    private String cloud;
    private String appId;
    private String pkg;
    private String desc;
    /**
     * Set only by the constructor and never changed afterwards: ServiceFactoryMServiceInfo passes
     * true and DefinedMServiceInfo passes false.
     */
    private boolean fromServiceFactory;

    /**
     * Protected, so instances come only from subclasses, each of which passes its own fixed flag.
     */
    protected MServiceInfo(boolean fromServiceFactory) {
        this.fromServiceFactory = fromServiceFactory;
    }

    /**
     * There is no setter, so the flag always matches the subclass that built the object.
     */
    public boolean isFromServiceFactory() {
        return fromServiceFactory;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
