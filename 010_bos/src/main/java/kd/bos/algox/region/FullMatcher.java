/*
 * Exact-match lookup from a name to a cluster region, built once from parsed mapping items into a
 * HashMap and only read afterwards.
 */
package kd.bos.algox.region;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FullMatcher implements RegionMatcher {
    private final Map<String, String> mapping = new HashMap<>(32);

    public FullMatcher(List<MappingParser.MappingItem> mappingItemList) {
        if (mappingItemList == null) {
            return;
        }
        for (MappingParser.MappingItem mappingItem : mappingItemList) {
            // Items with a null, empty or whitespace-only name or region are dropped; for
            // duplicate names the later item overwrites the earlier one.
            if (isNullOrEmpty(mappingItem.getName()) || isNullOrEmpty(
                    mappingItem.getClusterRegion())) {
                continue;
            }
            mapping.put(mappingItem.getName(), mappingItem.getClusterRegion());
        }
    }

    public FullMatcher() {

    }

    private boolean isNullOrEmpty(String val) {
        return val == null || val.length() == 0 || val.trim().length() == 0;
    }

    @Override
    public String match(String name) {
        if (mapping.isEmpty()) {
            return null;
        }
        if (name == null) {
            return null;
        }
        // Matching is exact and case-sensitive, e.g. "jobA" does not match "JobA"; an unknown name
        // gives null.
        return mapping.get(name);
    }
}
