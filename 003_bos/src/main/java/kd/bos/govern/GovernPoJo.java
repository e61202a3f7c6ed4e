/*
 * Base for reporter records; subclasses turn themselves into String-keyed maps.
 */
package kd.bos.govern;

import java.util.Map;

public abstract class GovernPoJo {
    /**
     * 转换pojo为map结构
     * @return
     */
    public abstract Map<String,Object> data2map();
}
