/*
 * Lazily creates and caches one Ehcache-backed JedisFake per region name. The no-argument overload
 * uses the region "default".
 */
package kd.bos.fake.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fake.redis.ehcache.JedisFakeEhcache;

public class JedisFackeFactory {
    private static Map<String,JedisFake> fakes= new ConcurrentHashMap<String,JedisFake>();

    public static JedisFake getFake(){
        return JedisFackeFactory.getFake("default");
    }

    public static JedisFake getFake(String region){
        // A null or empty region yields null instead of a fake, so callers must check the result.
        if(region == null || region.length() == 0){
            return null;
        }
        // The check is repeated under the class lock so that each region gets exactly one
        // instance, shared by all callers.
        if(!fakes.containsKey(region)){
            synchronized(JedisFackeFactory.class){
                if(!fakes.containsKey(region)){
                    fakes.put(region,new JedisFakeEhcache(region));
                }
            }
        }
        return fakes.get(region);
    }
}
