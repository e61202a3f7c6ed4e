/*
 * Declares a naming-service type that adds no members to the Nacos NamingService it extends.
 */
package kd.bos.nacos;

import com.alibaba.nacos.api.naming.NamingService;

public interface NacosNamingService extends NamingService {
}
