/*
 * Extends a sync config entry with what a comparison of config entries needs: the operation to
 * apply to it and a new field list. The copy constructor takes the base fields from another entry.
 * getDestinationEntityConfig turns the entry into a DestinationRuleConfig directly from its own
 * fields, without consulting any cache.
 */
package kd.bos.dts.syncconfig;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;

public class SyncConfigCompareInfo extends SyncConfigInfo {
    private static final long serialVersionUID = 4947096043867073339L;
    private OperationType operationStates;
    private String newConfiggedEntityFileds;

    /**
     * Copies destination type, configured fields, entity number, mapping rule, region, fid, timing
     * sequence field and business type. Status, dynamic fields and the new field list are not
     * copied, and the operation is kept only when the source is itself a compare entry.
     */
    public SyncConfigCompareInfo(SyncConfigInfo scinfo) {
        this.setDestinationtype(scinfo.getDestinationtype());
        this.setConfiggedEntityfields((scinfo.getConfiggedEntityfields()));
        this.setEntitynumber(scinfo.getEntitynumber());
        this.setMappingrule(scinfo.getMappingrule());
        this.setRegion(scinfo.getRegion());
        this.setFid(scinfo.getFid());
        this.setTimingSequenceField(scinfo.getTimingSequenceField());
        this.setBusinessType(scinfo.getBusinessType());
        if (scinfo instanceof SyncConfigCompareInfo) {
            SyncConfigCompareInfo scci = (SyncConfigCompareInfo) scinfo;
            operationStates = scci.getOperationStates();
        }

    }

    public OperationType getOperationStates() {
        return operationStates;
    }

    public void setOperationStates(OperationType states) {
        this.operationStates = states;
    }

    public String getConfiggedNewEntityFileds() {
        return newConfiggedEntityFileds;
    }

    public void setConfiggedNewEntityFileds(String newEntityFileds) {
        this.newConfiggedEntityFileds = newEntityFileds;
    }

    /**
     * As in isAllFields, "*" or "" means all fields, while null does not.
     */
    public boolean isNewAllFields() {
        return "*".equals(this.newConfiggedEntityFileds) || "".equals(this.newConfiggedEntityFileds);
    }


    public String toString() {
       StringBuilder sb = new StringBuilder();
       // operationStates must be set before this is called, as its name is read without a null
       // check.
       sb.append("DTSConfig operationStates:").append(operationStates.getName());
       if(this.newConfiggedEntityFileds != null) {
           sb.append(",newConfiggedEntityFileds:").append(newConfiggedEntityFileds);
       }
       sb.append(";");
       return sb.toString()+super.toString();
    }

	public DestinationRuleConfig getDestinationEntityConfig() {
		DestinationTransRule ruleType = new DestinationTransRule();
		ruleType.setType(DestinationType.getType(this.getDestinationtype()));
		ruleType.setMappingrule(this.getMappingrule());
		ruleType.setRegion(this.getRegion());
		ruleType.setBusinessType(this.getBusinessType());
		DestinationRuleConfig destinationConfig = DestinationRuleConfig.get(this.getEntitynumber(),ruleType);
		return destinationConfig;
	}
}
