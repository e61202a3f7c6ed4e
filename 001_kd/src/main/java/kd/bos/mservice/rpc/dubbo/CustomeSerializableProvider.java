/*
 * Finds the CustomSerializable to use for a class name and caches each one it creates. The
 * serializer class name comes first from properties parsed when this class loads. A
 * CustomerSerializer annotation on the named class, when that class can be loaded, overrides it.
 * The serializer is then created by reflection through its no-arg constructor.
 */
package kd.bos.mservice.rpc.dubbo;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomeSerializableProvider {
    private final static Logger log = Logger.getLogger(CustomeSerializableProvider.class.getName());
    /**
     * p is declared before the static block that calls init(), so the Properties object already
     * exists when init() loads into it.
     */
    private static Properties p = new Properties();
    static {
        try {
            init();
        } catch (Exception e) {
            log.log(Level.FINE,e.toString(),e);
        }
    }

    private static Map<String, CustomSerializable> cacheSerializable;

    static {
        cacheSerializable = new ConcurrentHashMap<>();
    }


    public static CustomSerializable getCustomSerializableClassName(String className) {

        // Only successful lookups are cached, so a class with no serializer is resolved again on
        // every call.
        CustomSerializable cachedSer = cacheSerializable.get(className);
        if (cachedSer != null) return cachedSer;

        String customSerializableClassName = p.getProperty(className);
        try {
            Class c = Class.forName(className);
            if (c.isAnnotationPresent(CustomerSerializer.class)) {
                CustomerSerializer cs = (CustomerSerializer) c.getAnnotation(CustomerSerializer.class);
                customSerializableClassName = cs.className();
            }
        } catch (ClassNotFoundException e) {
            log.log(Level.FINE,e.toString(),e);
        }
        if(customSerializableClassName!=null){
            try {
                Class c = Class.forName(customSerializableClassName);
                // Any failure to load, instantiate or cast the serializer is logged at FINE and
                // yields null rather than an exception.
                CustomSerializable instance = (CustomSerializable) c.newInstance();
                // cache
                cacheSerializable.put(className, instance);

                return instance;
            } catch (Exception e) {
                log.log(Level.FINE,e.toString(),e);
                return null;

            }
        }else{
            return null;
        }

    }

    private static void init() throws IOException {

        // The property value is parsed as properties text mapping class names to serializer class
        // names; when it is unset the mapping stays empty.
        String pstr = System.getProperty("CustomSerializableProvider.config");
        if (pstr == null)
            return;
        p.load(new StringReader(pstr));


    }

}
