// Stand-in for the host platform: a filter on stored records. A reference value is compared by
// its pk, other values by their text form.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Adds the filter to this one and returns this one. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject record) {
        String actual = text(record.get(property));
        Collection<?> values = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        boolean found = values.stream().anyMatch(v -> text(v).equals(actual));
        return found != "<>".equals(cp) && ands.stream().allMatch(f -> f.matches(record));
    }

    private static String text(Object value) {
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }
}
