/*
 * Begin/end gid window for one entity, with its changed fields and operation name.
 */
package kd.bos.dts.caution;

public interface GidCaution {

    long begin();

    long end();

    CautionType compare(long gid);

    boolean isInitializing();

    String getChangeFields();

    void setChangeFields(String entityfields);

    void setOperationType(String name);

    String getOperationType();

    void clearAll();

}
