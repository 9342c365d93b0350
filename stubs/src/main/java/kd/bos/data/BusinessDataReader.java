// Stand-in for the host platform: reads one stored record by its pk.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return QueryServiceHelper.queryOne(type.getName(), null, new QFilter("id", "=", pk).toArray());
    }
}
