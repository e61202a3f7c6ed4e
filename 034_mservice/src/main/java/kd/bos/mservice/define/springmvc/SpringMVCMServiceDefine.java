/*
 * The springmvc definition type: for each class name listed for the type springmvc, the inherited
 * createMServiceDefineMeta builds a define, and the defines are returned keyed by their service
 * name.
 */
package kd.bos.mservice.define.springmvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;

/*
 * springmvc 服务定义: the listed Spring MVC handler classes (@Controller or @RequestMapping)
 */
public class SpringMVCMServiceDefine extends SpringMVCServiceMetaFactory implements MServiceDefineSPI {

    @Override
    public String type() {
        return "springmvc";
    }

    @Override
    public Map<String, MServiceDefineMeta> loadMetaDefine() {
        Map<String, MServiceDefineMeta> serviceDefineMap = new HashMap<>();
        for (String className : KServiceProviderLoader.loadKservice(type(), getClass().getClassLoader())) {
            MServiceDefineMeta define = createMServiceDefineMeta(className);
            // A class for which createMServiceDefineMeta returns null is skipped. When two classes
            // share a service name, the later one in the listing replaces the earlier in the map.
            if (define != null) {
                serviceDefineMap.put(define.getServiceName(), define);
            }
        }
        return serviceDefineMap;
    }
}
