/*
 * Records every entity it is asked about and grants permission from a fixed set, so tests can both
 * control and observe the preview filter's permission check.
 */
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test stand-in for the business layer's permission service, which the preview filter loads by name:
 * a user holds every item on the entities in GRANTED, and the calls are recorded.
 */
public class PermissionServiceHelper {

    public static final Set<String> GRANTED = new HashSet<>();

    public static final Set<String> ASKED = new HashSet<>();

    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNum, Set<String> permItems) {
        ASKED.add(entityNum);
        Map<String, Boolean> result = new HashMap<>();
        for (String item : permItems) {
            // Every item gets the same answer: true only for a non-zero user on a granted entity.
            // With no items the map is empty, but the entity is still recorded.
            result.put(item, userId != 0 && GRANTED.contains(entityNum));
        }
        return result;
    }
}
