/*
 * The annotation definition type: reads the class names listed for the type annotation and returns
 * AnnotationScan's map of the defines built from them.
 */
package kd.bos.mservice.define.annotation;

import java.util.Map;

import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;

/*
 * annotation 服务定义: the listed @KService classes
 */
public class AnnotationMServiceDefine implements MServiceDefineSPI {

    @Override
    public String type() {
        return "annotation";
    }

    @Override
    public Map<String, MServiceDefineMeta> loadMetaDefine() {
        // Searches for the lists with this class's own loader, so only files visible to that
        // loader count.
        return AnnotationScan.scan(KServiceProviderLoader.loadKservice(type(), getClass().getClassLoader()));
    }
}
