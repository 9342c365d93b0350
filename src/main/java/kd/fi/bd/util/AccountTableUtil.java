/*
 * Helpers of the account-table checks: stored tables by id, the tables already referenced by
 * accounts, common-dimension rows as CommonAssist lists, and the licence of common dimensions.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.vo.CommonAssist;

/**
 * Stateless static helpers. Each call reads through a platform service, so it sees only what is
 * stored when it runs.
 */
public class AccountTableUtil {

    /**
     * 查询科目表，按id返回
     */
    public static Map<Long, DynamicObject> getAccountTableFromDB(Set<Long> accountTableIds, String selectProperties) {
        // Keys are the ids of the loaded records, so an id with no stored table is simply absent
        // from the map. The set must not be null, because its size is read first.
        Map<Long, DynamicObject> accountTableMap = new HashMap<>(accountTableIds.size());
        for (DynamicObject accountTable : BusinessDataServiceHelper.load("bd_accounttable", selectProperties,
                new QFilter("id", "in", accountTableIds).toArray())) {
            accountTableMap.put(accountTable.getLong("id"), accountTable);
        }
        return accountTableMap;
    }

    /**
     * 查询已被科目引用的科目表id
     */
    public static Set<Long> getUsedAccountTableId(Set<Long> accountTableIds) {
        Set<Long> usedIds = new HashSet<>(accountTableIds.size());
        // An empty set returns at once, because the query below would then end in "in ()", which
        // SQL rejects.
        if (accountTableIds.isEmpty()) {
            return usedIds;
        }
        // One placeholder per id, so three ids give "in (?,?,?)". Distinct makes each referenced
        // table appear once, however many accounts point at it.
        String sql = "select distinct faccounttableid from t_bd_account where faccounttableid in ("
                + String.join(",", Collections.nCopies(accountTableIds.size(), "?")) + ")";
        // Every placeholder gets one value from the set. The result is always a subset of the
        // input: only tables that at least one account row refers to.
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("fibd"), sql, accountTableIds.toArray())) {
            while (ds.hasNext()) {
                usedIds.add(ds.next().getLong("faccounttableid"));
            }
        }
        return usedIds;
    }

    /**
     * 公共维度分录转为CommonAssist，按行顺序
     */
    public static List<CommonAssist> createCommonAssist(DynamicObjectCollection comAssistEntry) {
        List<CommonAssist> comAssistList = new ArrayList<>(comAssistEntry.size());
        for (DynamicObject row : comAssistEntry) {
            String valueSourceType = row.getString("valuesourcetype");
            // Type "1" reads valuesource, type "2" reads assistantvaluesource, and any other type
            // gives null. For example, a type "2" row with only valuesource filled gets a null
            // value source. Only the pk is kept, so rows compare by the id they refer to.
            DynamicObject valueSource = "1".equals(valueSourceType) ? row.getDynamicObject("valuesource")
                    : "2".equals(valueSourceType) ? row.getDynamicObject("assistantvaluesource") : null;
            comAssistList.add(new CommonAssist(row.getString("comassistnumber"), row.getString("comassistname"),
                    valueSourceType, valueSource == null ? null : valueSource.getPkValue(),
                    row.getBoolean("isbalance"), row.getBoolean("isrequire")));
        }
        return comAssistList;
    }

    /**
     * Delegates with no caching, so each call asks the licence service again.
     */
    public static boolean getHasLicense() {
        return LicenseServiceHelper.hasLicense();
    }
}
