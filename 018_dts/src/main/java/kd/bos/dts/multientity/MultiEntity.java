/*
 * Maps an entity number to its main entity and tells whether it is one.
 */
package kd.bos.dts.multientity;

public interface MultiEntity {

     String getMainEntityNumber(String entityNumber);

     boolean isMainEntity(String entityNumber);
}
