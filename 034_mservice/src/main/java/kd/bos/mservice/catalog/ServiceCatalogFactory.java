/*
 * Both getters delegate to ZookeeperServiceCatalog, one exposing it as a reader, one as the
 * center.
 */
package kd.bos.mservice.catalog;

public class ServiceCatalogFactory {

    public static ServiceCatalog getCatalog() {
        return ZookeeperServiceCatalog.getInstance();
    }

    public static ServiceCatalogCenter getCatalogCenter() {
        return ZookeeperServiceCatalog.getInstanceCenter();
    }
}
