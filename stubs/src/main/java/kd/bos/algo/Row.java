// Stand-in for the host platform: one row of a query, its columns found by label without case.
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String label) {
        return values.get(label);
    }

    public Long getLong(String label) {
        Object value = get(label);
        return value == null ? null : ((Number) value).longValue();
    }
}
