/*
 * Maps region names to RocketMQ client instance names and builds per-server connection settings
 * from system properties. Both results are cached in static concurrent maps for the life of the
 * class. getInstanceName spreads regions over a small set of numbered instance names by hash.
 * getRocketInfo returns a cached RocketInfo or, under a class-wide lock, parses the server key's
 * property as Properties text and stores the result. Configuration errors surface as KDException.
 */
package kd.bos.rocketmq;

import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

import org.apache.log4j.Logger;

public class RocketmqFactory {

    private static Logger logger = Logger.getLogger(RocketmqFactory.class);

    /**
     * Cache of parsed settings keyed by server key; entries are never removed here.
     */
    private static ConcurrentHashMap<String, RocketInfo> rocketInfoMap = new ConcurrentHashMap<>();
    /** key 区段名称,value  instancename*/
    private static ConcurrentHashMap<String, String> REGION_INSTANCENAME_MAP = new ConcurrentHashMap<>();

    private static final String ROCKETMQ_INSTANCENAME = "defaultInstanceName_";

    private static int maxInstanceNameSize = 2;

    static {
        Integer maxSize = Integer.getInteger("mq.rocketmq.instancename.max.size",maxInstanceNameSize);
        // The system property can only raise the bucket count, so a configured value of 1 still
        // leaves 2 buckets.
        maxInstanceNameSize = Math.max(maxSize,maxInstanceNameSize);
    }

    public static String getInstanceName(String region) {

        // The lookup and the later putIfAbsent are not atomic, but a region always yields the same
        // value, so a race only repeats the work.
        if(REGION_INSTANCENAME_MAP.containsKey(region)){
            return REGION_INSTANCENAME_MAP.get(region);
        }

        String key =  region;
        // When the flag is set, the schedule region gets a dedicated name instead of a shared
        // bucket.
        if (region.equals("schedule")&&Boolean.getBoolean("mq.rocketmq.schedule.instancename.alone.enable")) {
            key = "scheduleInstanceName";
        }

        // The remainder's magnitude is below the size, so abs gives 0..size-1; a hashCode of -7
        // with size 2 gives abs(-1) = 1, so the name is defaultInstanceName_1.
        int index = Math.abs(region.hashCode() % maxInstanceNameSize);

        String value = key.equals(region) ? ROCKETMQ_INSTANCENAME + index : key;

        REGION_INSTANCENAME_MAP.putIfAbsent(region, value);

        return value;
    }



    public static RocketInfo getRocketInfo(String serverKey) {
        RocketInfo rocketInfo = rocketInfoMap.get(serverKey);
        if (rocketInfo != null) {
            return rocketInfo;
        } else {
            synchronized(RocketmqFactory.class) {
                // Checked again inside the lock so that only one thread creates the entry for a
                // key.
                if (rocketInfoMap.containsKey(serverKey)) {
                    rocketInfo = rocketInfoMap.get(serverKey);
                    return rocketInfo;
                } else {
                    try {
                        // A failed creation is not cached, so the next call tries again.
                        rocketInfo = createRocketInfo(serverKey);
                        rocketInfoMap.put(serverKey, rocketInfo);
                        return rocketInfo;
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw new KDException(e, BosErrorCode.rocketmqConfiguration, new Object[]{e.getMessage()});
                    }
                }
            }
        }
    }

    private static RocketInfo createRocketInfo(String serverKey) {
        // The property value holds key=value lines; host and vhost must be present.
        String serverInfo = System.getProperty(serverKey);
        if (serverInfo == null) {
            logger.error("rocket server not config for " + serverKey);
            throw new KDException(BosErrorCode.mqServerConfiguration, new Object[]{"rocket server not config for " + serverKey});
        } else {
            Properties prop = new Properties();
            StringReader reader = new StringReader(serverInfo);

            try {
                prop.load(reader);
                RocketInfo rocketInfo = new RocketInfo();
                // A missing key throws NullPointerException with this message, which the catch
                // below turns into a KDException.
                String host = Objects.requireNonNull(prop.getProperty("host"),"rocket host can't be empty.");
                rocketInfo.setHost(host);
                String user = prop.getProperty("user");
                rocketInfo.setUsername(user);
                String password = prop.getProperty("password");
                password = Encrypters.decode(password);
                rocketInfo.setPassword(password);
                String vhost = Objects.requireNonNull(prop.getProperty("vhost"),"rocket vhost can't be empty." );
                rocketInfo.setVhost(vhost);

                String clustername = prop.getProperty("clustername");
                // A missing or empty clustername falls back to the global property, then to
                // DefaultCluster.
                if(StringUtils.isEmpty(clustername)){
                    clustername = System.getProperty("mq.rocketmq.clustername","DefaultCluster");
                }
                rocketInfo.setClustername(clustername);
                return rocketInfo;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new KDException(e, BosErrorCode.rocketmqConfiguration, new Object[]{e.getMessage()});
            }

        }
    }

}
