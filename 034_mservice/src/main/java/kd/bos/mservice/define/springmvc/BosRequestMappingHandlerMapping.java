/*
 * Extends Spring MVC's RequestMappingHandlerMapping to collect, per handler class, its mapped
 * methods with every URI pattern, without a running web context. detectHandlerMethods registers
 * the class as a bean definition in a private factory, asks Spring for each method's
 * RequestMappingInfo, and stores one MserviceUriMethod per method and pattern under the class
 * name. getBosUriMethods reads that store, so it must come after detectHandlerMethods for the
 * class.
 */
package kd.bos.mservice.define.springmvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.MethodIntrospector;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Reads Spring MVC request mappings of handler classes outside an application context: the
 * handler methods of a class, each with the URI pattern it is mapped to. A handler is kept as a
 * bean definition named by its class, so its HandlerMethod names the class without creating it.
 */
public class BosRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    /**
     * HandlerMethod resolves its bean name through a bean factory; registering only the definition
     * lets it learn the type without ever creating the handler.
     */
    private final DefaultListableBeanFactory handlers = new DefaultListableBeanFactory();

    /**
     * Concurrent, so detection and reads from different threads can overlap; each entry is
     * replaced as a whole.
     */
    private final Map<String, List<MserviceUriMethod>> uriMethods = new ConcurrentHashMap<>();

    @Override
    protected boolean isHandler(Class<?> beanType) {
        return super.isHandler(beanType);
    }

    /**
     * @param handler the handler class (or an instance of it)
     */
    @Override
    protected void detectHandlerMethods(Object handler) {
        // Accepts either a Class or an instance; an instance is reduced to its runtime class.
        Class<?> handlerType = handler instanceof Class ? (Class<?>) handler : handler.getClass();
        String name = handlerType.getName();
        // The definition is registered once per class name, and detecting the class again reuses
        // it.
        if (!handlers.containsBeanDefinition(name)) {
            handlers.registerBeanDefinition(name, new RootBeanDefinition(handlerType));
        }
        // getMappingForMethod combines the class-level and method-level mappings and returns null
        // for unmapped methods, which selectMethods leaves out.
        Map<java.lang.reflect.Method, RequestMappingInfo> methods = MethodIntrospector.selectMethods(handlerType,
                (MethodIntrospector.MetadataLookup<RequestMappingInfo>) method -> getMappingForMethod(method, handlerType));
        List<MserviceUriMethod> list = new ArrayList<>(methods.size());
        methods.forEach((method, mapping) -> {
            HandlerMethod handlerMethod = new HandlerMethod(name, handlers, method);
            // A method mapped to several patterns gives one entry for each. Example:
            // @GetMapping({"/a", "/b"}) gives two entries that share one HandlerMethod.
            for (String uri : mapping.getPatternValues()) {
                list.add(new MserviceUriMethod(handlerMethod, uri));
            }
        });
        // Replaces any earlier list for the class, so detecting the same class again does not
        // duplicate entries.
        uriMethods.put(name, list);
    }

    /**
     * The mapped methods found by detectHandlerMethods for this handler class name.
     */
    public List<MserviceUriMethod> getBosUriMethods(String handlerClassName) {
        // An unknown class name gives an empty immutable list, never null.
        return uriMethods.getOrDefault(handlerClassName, Collections.emptyList());
    }

    public static class MserviceUriMethod {

        private final HandlerMethod handlerMethod;
        /**
         * The pattern as Spring's mapping holds it, already combined with any class-level prefix.
         */
        private final String originalUri;

        public MserviceUriMethod(HandlerMethod handlerMethod, String originalUri) {
            this.handlerMethod = handlerMethod;
            this.originalUri = originalUri;
        }

        public HandlerMethod getHandlerMethod() {
            return handlerMethod;
        }

        public String getOriginalUri() {
            return originalUri;
        }
    }
}
