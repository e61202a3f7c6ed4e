/*
 * Holds the settings a Nacos registration uses: weight, cluster name, enabled flag, ephemeral flag
 * and a metadata map. All of them are computed once, during class initialization, from Instance
 * and system properties. Callers read them through static getters, and getMetadata hands out a
 * fresh copy so the shared defaults stay unchanged.
 */
package kd.bos.mservice.rpc.dubbo.registry.registryService.nacos;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.instance.Instance;
import kd.bos.util.SafeLogUtils;
import kd.bos.util.StringUtils;

public class NacosRegistryConfig {

    private static float weight = 1.0f;
    private static String clusterName = genClusterName();
    private static boolean instanceEnabled = true;

    private static Map<String, String> metadata = new HashMap<String, String>() {{
        put("preserved.heart.beat.interval", System.getProperty("nacos.provider.heart.beat.interval", "5000"));
        put("preserved.heart.beat.timeout", System.getProperty("nacos.provider.heart.beat.timeout", "15000"));
        put("preserved.ip.delete.timeout", System.getProperty("nacos.provider.ip.delete.timeout", "30000"));
        put("protocol", "nacos");
    }};

    /**
     * The body is empty, but calling it still triggers class initialization, so every static field
     * in the class is computed at that point.
     */
    public static void init() {

    }

    /**
     * Strips every character outside ASCII letters and digits, so "prod-01" becomes "prod01", and
     * an empty result falls back to "DEFAULT". An exception during the strip is logged, and the
     * unmodified name then goes to the empty check.
     */
    private static String genClusterName() {
        String cn = Instance.getClusterName();
        try {
            String regex = "[^a-zA-Z0-9]";
            cn = cn.replaceAll(regex, "");
            SafeLogUtils.info(NacosRegistryConfig.class, "nacosregistry config,cluserName is " + cn);
        } catch (Exception e) {
            SafeLogUtils.error(NacosRegistryConfig.class, "cn", e);
        }
        return StringUtils.isEmpty(cn) ? "DEFAULT": cn;
    }

    private static boolean ephemeral = Boolean.parseBoolean(System.getProperty("ephemeral", "true"));


    public static float getWeight() {
        return weight;
    }

    public static String getClusterName() {
        return clusterName;
    }

    public static boolean isInstanceEnabled() {
        return instanceEnabled;
    }

    /**
     * Copies the entries into a new HashMap on each call; the merge function never runs because
     * the source keys are already unique.
     */
    public static Map<String, String> getMetadata(){
        return metadata.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                (a, b) -> a, HashMap::new));
    }

    public static boolean isEphemeral() {
        return ephemeral;
    }
}
