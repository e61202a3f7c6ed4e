/*
 * Creates the shared Nacos NamingService, reading the address from nacos.registry.address and
 * falling back to dubbo.registry.address.
 */
package kd.bos.mservice.rpc.dubbo.registry.registryService.nacos;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.naming.NamingService;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NacosRegistryService {

    private static final Log logger = LogFactory.getLog(NacosRegistryService.class);

    private static NamingService namingService;

    public static void init(){
        // Makes up to five attempts with no pause between them. If all fail, the field keeps its
        // earlier value, which is null on first use, so callers of getNamingService must handle
        // null.
        for(int i = 0; i<5; i++) {
            try {
                namingService = NacosFactory.createNamingService(System.getProperty("nacos.registry.address",
                        System.getProperty("dubbo.registry.address")));
            } catch (Exception exp) {
                logger.error("namingService init fail", exp);
                continue;
            }
            break;
        }
    }

    public static NamingService getNamingService(){
        return namingService;
    }
}
