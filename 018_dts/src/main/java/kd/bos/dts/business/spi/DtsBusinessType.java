/*
 * Contract giving a business type's code, display name and description.
 */
package kd.bos.dts.business.spi;

public interface DtsBusinessType {
    public String getBusinessTypeCode();
    public String getBusinessTypeName();
    /**
     * Falls back to the implementing class's fully qualified name.
     */
    default  String getDecription(){
        return getClass().getName();
    }
}
