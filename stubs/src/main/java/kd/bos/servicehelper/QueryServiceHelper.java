// Stand-in for the host platform: queries on the stored records.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return queryOne(entityName, null, filters) != null;
    }

    /**
     * This stub ignores selectFields and returns the first whole stored record, unlike the
     * platform, which returns only the selected fields.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] records = BusinessDataServiceHelper.load(entityName, selectFields, filters);
        return records.length == 0 ? null : records[0];
    }
}
