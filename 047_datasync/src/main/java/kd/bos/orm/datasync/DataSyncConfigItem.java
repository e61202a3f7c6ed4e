/*
 * A mutable holder for one sync rule row: id, entity number, field list, status and destination
 * rule, filled through setters.
 */
package kd.bos.orm.datasync;

/**
 * t_dts_datasyncconfig的一行同步规则
 */
public class DataSyncConfigItem {

    private long id;
    private String entityNumber;
    private String entityfields;
    private ConfigureItemStatus status;
    private DestinationTransRule destinationRule;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityfields() {
        return entityfields;
    }

    /**
     * Kept as the raw column text; nothing here splits it.
     */
    public void setEntityfields(String entityfields) {
        this.entityfields = entityfields;
    }

    public ConfigureItemStatus getStatus() {
        return status;
    }

    /**
     * Converts the stored status text. An unknown name leaves status null, so callers of getStatus
     * must handle null.
     */
    public void setStatus(String status) {
        this.status = ConfigureItemStatus.getType(status);
    }

    public DestinationTransRule getDestinationRule() {
        return destinationRule;
    }

    public void setDestinationRule(DestinationTransRule destinationRule) {
        this.destinationRule = destinationRule;
    }
}
