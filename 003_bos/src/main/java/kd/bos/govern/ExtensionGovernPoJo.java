/*
 * GovernPoJo whose subclasses must also supply an index prefix.
 */
package kd.bos.govern;

public abstract class ExtensionGovernPoJo extends GovernPoJo{

    /**
     * 返回数据索引前缀
     * @return
     */
    public abstract String getIndexPrefix();

}
