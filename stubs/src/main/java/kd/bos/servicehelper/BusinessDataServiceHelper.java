// Stand-in for the host platform: the stored records, kept in memory per entity and pk.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORED = new HashMap<>();

    public static void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            STORED.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(String.valueOf(record.getPkValue()), record);
        }
    }

    /** The whole stored records that match every filter. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return STORED.getOrDefault(entityName, new HashMap<>()).values().stream()
                .filter(r -> Stream.of(filters).allMatch(f -> f.matches(r)))
                .toArray(DynamicObject[]::new);
    }
}
