/*
 * Checks account tables before they are saved. validate first loads the stored copies of every
 * table in the batch and the set of tables already referenced. It then walks each entity through
 * level-format checks, a separator check, a check of level edits against existing accounts, and a
 * chain of common-dimension checks. getComAssistMap turns the stored copies into CommonAssist
 * lists, which the license and changed checks compare with lists built from the entity's
 * comassistentry rows. Each check adds at most one Error-level message per entity.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountTableUtil;
import kd.fi.bd.vo.CommonAssist;

public class AccountTableSaveValidator extends AbstractValidator {

    private static final String ACCOUNTLEVEL = "accountlevel";

    /**
     * Separator between levels in accountlevel, split on here and required at odd indices by
     * isCorrectFormat.
     */
    private static final String LEVELSPLIT = "-";

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Binds the validator to bd_accounttable, whose accountlevel, isinternational, seperator
        // and comassistentry fields the checks read.
        this.setEntityKey("bd_accounttable");
    }

    @Override
    public void validate() {
        // Ids are gathered first so the stored tables and the referenced-table set are each
        // fetched once for the whole batch rather than per entity.
        Set<Long> accountTableIdSet = new HashSet<>(dataEntities.length);

        //收集单据idSet
        for (ExtendedDataEntity dataEntity : dataEntities) {
            accountTableIdSet.add(dataEntity.getDataEntity().getLong("id"));
        }

        //查询所有单据信息
        String selectProperties = "id, comassistentry.seq, comassistnumber, comassistname, valuesourcetype, valuesource,"
                + " assistantvaluesource.id, isbalance, isrequire";
        // Stored copies keyed by table id. checkHasLicense falls back to an empty list for an id
        // missing from this map.
        Map<Long, DynamicObject> accountTableIdToDyoMap = AccountTableUtil.getAccountTableFromDB(accountTableIdSet, selectProperties);

        //查询科目已被引用的科目idSet
        Set<Long> usedAccountTableSet = AccountTableUtil.getUsedAccountTableId(accountTableIdSet);

        //业务校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String accountlevel = dataEntity.getValue(ACCOUNTLEVEL).toString();
            // Each level check below moves on to the next entity when it fails, so the later
            // entities of the batch are still checked.
            if (!isCorrectFormat(accountlevel)) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("科目级次格式不正确或级次超过十位。", "AccountTableSaveValidator_0", "fi-bd-opplugin"),
                        ErrorLevel.Error);
                continue;
            }
            // Rejects more than ten levels: eleven "1" parts joined by "-" split into 11 parts and
            // fail here, while ten parts pass.
            if (accountlevel.split(LEVELSPLIT).length > 10) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("级次超过十位。", "AccountTableSaveValidator_1", "fi-bd-opplugin"),
                        ErrorLevel.Error);
                continue;
            }
            // Any zero digit is rejected, for example "4-0-2".
            if (accountlevel.contains("0")) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("级次不能设置为0。", "AccountTableSaveValidator_2", "fi-bd-opplugin"),
                        ErrorLevel.Error);
                continue;
            }
            // 当需要启用国际准则时，则科目表分隔符必填
            if (checkCorrectConfig(dataEntity)) {
                this.addMessage(dataEntity, ResManager.loadKDString("启用国际会计准则，请配置科目表分隔符。", "AccountTableSaveValidator_17", "fi-bd-opplugin"),
                        ErrorLevel.Error);
                continue;
            }
            DynamicObject table = dataEntity.getDataEntity();
            // The level check against existing accounts runs only for tables whose state marks
            // them as read from the database; new tables skip it.
            if (table.getDataEntityState().getFromDatabase()) {
                queryAcctLevel(table, accountlevel, dataEntity);
            }

            // The map depends only on the stored tables, not on dataEntity, and is rebuilt from
            // accountTableIdToDyoMap on every pass of the loop.
            Map<Long, List<CommonAssist>> tableIdToComAssistsMap = getComAssistMap(accountTableIdToDyoMap);
            //公共维度许可校验
            checkHasLicense(dataEntity, tableIdToComAssistsMap);
            //公共维度必填校验
            checkComAssistMustInput(dataEntity);
            //公共维度唯一(编码或名称以及值来源或辅助值来源唯一)校验
            checkComAssistUnique(dataEntity);
            //公共维度数量校验
            checkComAssistCount(dataEntity);
            //平衡维度是否为第一行校验
            checkBalanceAssistIsFirst(dataEntity);
            //已引用公共维度的科目表是否新增、修改、删除公共维度校验
            checkComAssistChanged(dataEntity, tableIdToComAssistsMap, usedAccountTableSet);
        }
    }

    /**
     * True means the entity is invalid: international standards are switched on but the separator
     * is empty.
     */
    private boolean checkCorrectConfig(ExtendedDataEntity  accountTable){
        Boolean isinternational = (Boolean) accountTable.getValue("isinternational");
        String seperator = (String) accountTable.getValue("seperator");
        if (isinternational && StringUtils.isEmpty(seperator)){
            return true;
        }
        return false;
    }

    private void queryAcctLevel(DynamicObject table, String accountlevel, ExtendedDataEntity dataEntity) {
        // Finds the deepest level used by any account of this table. The pk is inserted into the
        // SQL with %d.
        try (DataSet dt = DB.queryDataSet("", DBRoute.of("fibd"), String.format("select max(flevel) l from t_bd_account where faccounttableid=%d", table.getPkValue()))) {
            while (dt.hasNext()) {
                Row row = dt.next();
                // A null maximum means no account rows exist for this table, so any level edit is
                // allowed.
                if (row.get("l") == null)
                    break;
                long maxLevel = row.getLong("l");
                if (maxLevel != 0) {
                    // Reads the stored accountlevel so the new value is compared with what was
                    // last saved, not with the edited entity.
                    DynamicObject tableInDB = QueryServiceHelper.queryOne("bd_accounttable", "accountlevel,maxlevel", new QFilter("id", "=", table.getPkValue()).toArray());
                    String accountlevelDB = tableInDB.getString("accountlevel");
                    String[] splitTableLevelDB = accountlevelDB.split(LEVELSPLIT);
                    String[] splitTableLevel = accountlevel.split(LEVELSPLIT);
                    // Shrink check: with accounts at level 3, a new value "4-2" has 2 parts, 2 <
                    // 3, so it is rejected.
                    if (splitTableLevel.length < maxLevel) {
                        this.addMessage(dataEntity,
                                String.format(ResManager.loadKDString("当前科目表已有第%1$d级次的科目，无法删减科目表级次到%2$d级以下。", "AccountTableSaveValidator_3", "fi-bd-opplugin"), maxLevel, maxLevel),
                                ErrorLevel.Error);
                        return;
                    }
                    // Only the first maxLevel segments must match. With accounts up to level 2, stored
                    // "4-2-2" may become "4-2-3" or "4-2-2-2", but "4-3-2" fails at i = 1 and
                    // reports level 2.
                    for (int i = 0; i < maxLevel; i++) {
                        String sDB = splitTableLevelDB[i];
                        String s = splitTableLevel[i];
                        if (!sDB.equals(s)) {
                            this.addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("当前科目表已有第%1$d级次的科目，无法修改科目表级次的第%2$d级。", "AccountTableSaveValidator_4", "fi-bd-opplugin"), i + 1, i + 1),
                                    ErrorLevel.Error);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires a digit at every even index, "-" at odd indices and a digit at the end. "4-2-2"
     * passes; "4--2" fails at index 2; "4-2-" fails on its last character; an empty value gives
     * false.
     */
    private Boolean isCorrectFormat(String value) {
        if (StringUtils.isEmpty(value)) {
            return Boolean.FALSE;
        }
        // 倒数第一位应为数字
        if (!isDigit(String.valueOf(value.charAt(value.length() - 1)))) {
            return Boolean.FALSE;
        }
        // 索引为偶数的字符必须是数字
        for (int i = 0; i < value.length(); i += 2) {
            if (!isDigit(String.valueOf(value.charAt(i)))) {
                return Boolean.FALSE;
            }
        }
        // 索引为奇数的字符必须是分隔符
        for (int j = 1; j < value.length(); j += 2) {
            if (!LEVELSPLIT.equals(String.valueOf(value.charAt(j)))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }


    /**
     * Callers pass single characters. An empty string returns true because the loop never runs.
     */
    private Boolean isDigit(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 公共维度必填校验
     * 1.值来源类型为1时，值来源不能为空；
     * 2.值来源类型为2时，辅助值来源不能为空。
     *
     * @param dataEntity 扩展的数据实体
     */
    private void checkComAssistMustInput(ExtendedDataEntity dataEntity) {
        // Only the first failing row is reported. Rows with any valuesourcetype other than "1" or
        // "2" are not checked.
        DynamicObjectCollection comAssistDyns = dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry");
        for (DynamicObject comAssistDyn : comAssistDyns) {
            if ("1".equals(comAssistDyn.getString("valuesourcetype"))
                    && Objects.isNull(comAssistDyn.get("valuesource"))) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("公共维度的值来源不能为空。", "AccountTableSaveValidator_15", "fi-bd-formplugin"),
                        ErrorLevel.Error);
                return;
            } else if ("2".equals(comAssistDyn.getString("valuesourcetype"))
                    && Objects.isNull(comAssistDyn.get("assistantvaluesource"))) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("公共维度的辅助值来源不能为空。", "AccountTableSaveValidator_16", "fi-bd-formplugin"),
                        ErrorLevel.Error);
                return;
            }
        }
    }

    /**
     * 公共维度编码或名字唯一、值来源或辅助值来源唯一
     */
    private void checkComAssistUnique(ExtendedDataEntity dataEntity) {
        // For each row the number is checked, then the name, then the value source. A row that
        // repeats both the number and the name is reported only as a number duplicate.
        List<CommonAssist> comAssistList = AccountTableUtil.createCommonAssist(dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry"));
        Set<String> comAssistNumberSet = new HashSet<>(8);
        Set<String> comAssistNameSet = new HashSet<>(8);
        Set<Object> comAssistValSourceSet = new HashSet<>(8);
        for (CommonAssist comAssist : comAssistList) {
            if (comAssistNumberSet.contains(comAssist.getNumber())) {
                this.addMessage(dataEntity, ResManager.loadKDString("公共维度编码不唯一。", "AccountTableSaveValidator_12", "fi-bd-formplugin"), ErrorLevel.Error);
                return;
            } else {
                comAssistNumberSet.add(comAssist.getNumber());
            }
            if (comAssistNameSet.contains(comAssist.getName())) {
                this.addMessage(dataEntity, ResManager.loadKDString("公共维度名称不唯一。", "AccountTableSaveValidator_13", "fi-bd-formplugin"), ErrorLevel.Error);
                return;
            } else {
                comAssistNameSet.add(comAssist.getName());
            }
            if (comAssistValSourceSet.contains(comAssist.getValueSource())) {
                this.addMessage(dataEntity, ResManager.loadKDString("公共维度值来源或辅助值来源不唯一。", "AccountTableSaveValidator_14", "fi-bd-formplugin"), ErrorLevel.Error);
                return;
            } else {
                comAssistValSourceSet.add(comAssist.getValueSource());
            }
        }
    }

    /**
     * 没有许可时，不允许修改公共维度
     */
    private void checkHasLicense(ExtendedDataEntity dataEntity, Map<Long, List<CommonAssist>> tableIdToComAssistsMap) {
        DynamicObject accountTable = dataEntity.getDataEntity();
        List<CommonAssist> curComAssistList = AccountTableUtil.createCommonAssist(accountTable.getDynamicObjectCollection("comassistentry"));
        List<CommonAssist> comAssistList = tableIdToComAssistsMap.getOrDefault(accountTable.getLong("id"), new ArrayList<>(8));
        // List equals compares element by element in order, so reordering rows counts as a change.
        // An entity with no rows and no stored entry matches the empty default and needs no
        // license.
        if (!curComAssistList.equals(comAssistList) && !AccountTableUtil.getHasLicense()) {
            this.addMessage(dataEntity,
                    ResManager.loadKDString("没有许可，不允许修改公共维度。", "AccountTableSaveValidator_10", "fi-bd-formplugin"),
                    ErrorLevel.Error);
        }
    }

    /**
     * 公共维度数量校验
     */
    private void checkComAssistCount(ExtendedDataEntity dataEntity) {
        // The limit comes from the JVM property fi.bd.accounttable.comAssistMaxCount and defaults
        // to 2, so three rows are rejected. A non-numeric property value makes parseInt throw.
        int comAssistMaxCount = Integer.parseInt(System.getProperty("fi.bd.accounttable.comAssistMaxCount", String.valueOf(2)));
        DynamicObject accountTable = dataEntity.getDataEntity();
        DynamicObjectCollection comAssistEntry = accountTable.getDynamicObjectCollection("comassistentry");
        if (CollectionUtils.isNotEmpty(comAssistEntry) && comAssistEntry.size() > comAssistMaxCount) {
            this.addMessage(dataEntity,
                    ResManager.loadKDString("公共维度最多设置%s个。", "AccountTableSaveValidator_5", "fi-bd-formplugin", comAssistMaxCount),
                    ErrorLevel.Error);
            return;
        }
        int balanceAssistMaxCount = Integer.parseInt(System.getProperty("fi.bd.accounttable.balanceAssistMaxCount", String.valueOf(1)));
        int balanceAssistCount = 0;
        for (DynamicObject comAssistDyo : comAssistEntry) {
            // The counter increments only on balance rows because && short-circuits. With the
            // default limit 1, the second balance row raises it to 2 and fails.
            if (comAssistDyo.getBoolean("isbalance") && ++balanceAssistCount > balanceAssistMaxCount) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("平衡公共维度只能设置%s个。", "AccountTableSaveValidator_6", "fi-bd-formplugin", balanceAssistMaxCount),
                        ErrorLevel.Error);
                return;
            }
        }
    }

    /**
     * 已引用公共维度的科目表，新增、修改、删除公共维度校验
     * 1.新增。
     * 2.修改。
     * 3.删除。
     */
    private void checkComAssistChanged(ExtendedDataEntity dataEntity, Map<Long, List<CommonAssist>> tableIdToComAssistsMap,
                                       Set<Long> usedAccountTableSet) {
        DynamicObject accountTableDyo = dataEntity.getDataEntity();
        // Only tables in usedAccountTableSet are compared. Unreferenced tables may change their
        // dimensions here, subject to the license check.
        List<CommonAssist> comAssistFromDBList = tableIdToComAssistsMap.get(accountTableDyo.getLong("id"));
        if (usedAccountTableSet.contains(accountTableDyo.getLong("id"))) {
            List<CommonAssist> curComAssistList = AccountTableUtil.createCommonAssist(accountTableDyo.getDynamicObjectCollection("comassistentry"));
            if (this.isChangedComAssist(curComAssistList, comAssistFromDBList)) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("科目表已被引用，不能新增、修改、删除公共维度。",
                                "AccountTableSaveValidator_7", "fi-bd-formplugin"),
                        ErrorLevel.Error);
            }
        }
    }

    /**
     * 比较公共维度是否有变化，包含一般维度和平衡维度
     */
    private boolean isChangedComAssist(List<CommonAssist> comAssistList, List<CommonAssist> otherComAssistList) {
        // Comparison is by position, so the same rows in another order count as changed.
        if (comAssistList.size() != otherComAssistList.size()) {
            return Boolean.TRUE;
        }
        for (int index = 0; index < comAssistList.size(); index++) {
            if (!comAssistList.get(index).equals(otherComAssistList.get(index))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 若启用了平衡公共维度，则平衡公共维度要设置在第一行
     */
    private void checkBalanceAssistIsFirst(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection comAssistEntry = dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry");
        // Stops at the first balance row: seq 1 passes and any other seq fails. Later balance rows
        // are left to checkComAssistCount.
        for (DynamicObject entryRow : comAssistEntry) {
            if (entryRow.getBoolean("isbalance") && entryRow.getInt("seq") != 1) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("平衡维度必须设置到第一行。", "AccountTableSaveValidator_9", "fi-bd-formplugin"),
                        ErrorLevel.Error);
                return;
            }
            if (entryRow.getBoolean("isbalance") && entryRow.getInt("seq") == 1) {
                return;
            }
        }
    }

    /**
     * 获取公共维度从数据库查询的集合
     */
    private Map<Long, List<CommonAssist>> getComAssistMap(Map<Long, DynamicObject> accountTableIdToDyoMap) {
        // Builds one CommonAssist list per stored table, keyed by its id, for checkHasLicense and
        // checkComAssistChanged to look up.
        Map<Long, List<CommonAssist>> comAssistMap = new HashMap<>(8);
        for (Map.Entry<Long, DynamicObject> accountTableIdToDyoEntry : accountTableIdToDyoMap.entrySet()) {
            Long accountTableId = accountTableIdToDyoEntry.getKey();
            DynamicObject accountTableDyo = accountTableIdToDyoEntry.getValue();
            DynamicObjectCollection comAssistEntry = accountTableDyo.getDynamicObjectCollection("comassistentry");
            comAssistMap.put(accountTableId, AccountTableUtil.createCommonAssist(comAssistEntry));
        }
        return comAssistMap;
    }

}
