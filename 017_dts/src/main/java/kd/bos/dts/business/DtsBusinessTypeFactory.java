/*
 * Maps business type codes to display names, loaded once at class initialization from each
 * DtsBusinessType that ServiceLoader finds.
 */
package kd.bos.dts.business;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.business.spi.DtsBusinessType;
import kd.bos.util.StringUtils;

public class DtsBusinessTypeFactory {

    private final static ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    static {
        ServiceLoader<DtsBusinessType> load = ServiceLoader.load(DtsBusinessType.class);
        for (DtsBusinessType dtsBusinessType : load) {
            // A later provider with the same code overwrites an earlier one.
            cache.put(dtsBusinessType.getBusinessTypeCode(), dtsBusinessType.getBusinessTypeName());
        }
    }

    public static String getName(String code) {
        // Null or empty codes are returned as given, and unknown codes yield null.
        if (StringUtils.isEmpty(code)) {
            return code;
        }
        return cache.get(code);
    }

    public static Map<String, String> getAll() {
        return cache;
    }

}
