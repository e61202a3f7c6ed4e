/*
 * Turns aggregated cost maps into output forms. convert flattens each account's type map into a
 * list for JSON serialization. format renders one line per type with padded names and the count,
 * average, min, max and total.
 */
package kd.sdk.kingscript.monitor.stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.performance.CostData;

public final class StatFormatter {

    public static Map<String, List<CostData>> convert(Map<String, Map<String, CostData>> values) {
        Map<String, List<CostData>> map = new HashMap<>(values.size());
        for (Map.Entry<String, Map<String, CostData>> item : values.entrySet()) {
            map.put(item.getKey(), new ArrayList<>(item.getValue().values()));
        }
        return map;
    }

    public static String format(Map<String, CostData> dataMap, String name) {
        StringBuilder msg = new StringBuilder(1024);
        msg.append("\n----------------------------").append(name).append("----------------------------");
        // Names are padded to the longest type name, with at least 10 characters; for example "a"
        // and "engine_load_script" (18 characters) both pad to 18.
        int maxLen = 10;
        for (String type : dataMap.keySet()) {
            if (maxLen < type.length()) {
                maxLen = type.length();
            }
        }
        for (CostData cd : dataMap.values()) {
            String type = fillSpace(cd.getType(), maxLen);
            // The average uses integer division, so a total of 7 ms over 2 calls shows avg=3.
            msg.append('\n').append(type).append("\ttimes=").append(cd.getTimes()).append("\tavg=")
                    .append(cd.getTotalCost() / cd.getTimes())
                    .append("\tmin=").append(cd.getMinCost()).append("\tmax=").append(cd.getMaxCost())
                    .append("\ttotal=").append(cd.getTotalCost());
        }

        msg.append("\n------------------------------------------------------------------------------");
        return msg.toString();
    }

    /**
     * Appends spaces until the length reaches maxLen; a longer name is returned unchanged.
     */
    private static String fillSpace(String type, int maxLen) {
        StringBuilder sb = new StringBuilder(maxLen);
        sb.append(type);
        for (int i = type.length(); i < maxLen; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
