/*
 * Maps Java classes to the JsonSerde used for them and falls back to a Jackson-based default for
 * classes with no entry. The static block loads internalJsonSerde.properties from this class's
 * package on the classpath and then sets the default. Each entry maps a target class name to an
 * implementation class name, which is created by reflection, and a bad entry makes class
 * initialization fail. register can add or replace entries at any time, and the ConcurrentHashMap
 * keeps lookups consistent while it does.
 */
package kd.bos.api.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.api.JsonSerde;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class JsonSerdeFactory {


    private static   JsonSerde defaultSerde = null;

    //基础类型的处理
    private static ConcurrentHashMap<Class<?>,JsonSerde> map = new ConcurrentHashMap<>();

    static {

        load();
        loadDefault();
    }


    private static void  load(){
        Properties properties = getInternalProperties();
        loadProperties(properties);

        properties = getPropertiesForConfig();
        loadProperties(properties);

    }

    private static Properties  getInternalProperties(){

        // If the resource is missing, null is returned and no built-in entries are registered.
        try(InputStream  in = JsonSerdeFactory.class.getResourceAsStream("internalJsonSerde.properties");){
            if(in == null){
                return null;
            }

            Properties properties = new Properties();
            properties.load(in);
            return properties;
        }catch(IOException ioException){
            throw new KDException(ioException,BosErrorCode.apiIO,"error parse internalJsonSerde.properties："+ioException.getMessage());
        }

    }

    private static Properties getPropertiesForConfig(){
        return null;
    }


    private static void loadProperties(Properties properties){
        if(properties == null || properties.isEmpty()){
            return;
        }

        Set<String> sets = properties.stringPropertyNames();
        for(String name : sets ){
            String value =  properties.getProperty(name);
            // The property key is the target class and the value is the serde class. Registering a
            // class again replaces its earlier serde.
            register(name,value);
        }

    }


    private static void loadDefault(){
        defaultSerde = createDefault();
    }


    public static void register(String className,String implClassName ){
        try {
            Class<?> clazz = Class.forName(className);
            Class<?> implClazz = Class.forName(implClassName);
            // The implementation needs a public no-argument constructor. A missing class, failed
            // instantiation or a class that is not a JsonSerde all surface as KDException
            // apiCommon.
            JsonSerde serde = (JsonSerde) implClazz.newInstance();
            register(clazz,serde);
        } catch (Exception e){
            throw new KDException(e,BosErrorCode.apiCommon,"can't register jsonSerde for "+className+":"+implClassName);
        }
    }

    public static <T> void register(Class<T> clazz, JsonSerde serde) {
        map.put(clazz, serde);

    }

    public static <T> JsonSerde getJsonSerde(Class<T> clazz) {

        // The lookup uses the exact class, so a subclass does not inherit its parent's
        // registration.
        JsonSerde serde = map.get(clazz);
        return serde == null ? defaultSerde : serde;

    }

    private static JsonSerde createDefault(){
        return new JacksonJsonSerde();
    }

}
