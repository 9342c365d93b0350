/*
 * Checks the account-table save validator end to end. Each test writes lenient JSON records,
 * optionally stores earlier versions and inserts accounts into the shared in-memory fibd database,
 * then saves a batch and compares each record's message list in batch order. Every test uses its
 * own id range, so stored tables and accounts from one test cannot match another. The licence stub
 * always refuses, so saves that add or change common-dimension rows expect the licence message
 * first.
 */
package kd.fi.bd.opplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

class AccountTableSaveValidatorTest {

    private static final String FORMAT = "科目级次格式不正确或级次超过十位。";
    private static final String LICENCE = "没有许可，不允许修改公共维度。";

    /** A valid account table without dimensions; the given fields replace the defaults. */
    private static String table(long id, String fields) {
        // Extra fields come after the defaults. Jackson keeps the last value of a repeated key, so
        // table(101, "accountlevel:''") replaces the '4-2-2' level.
        return "{id:" + id + ", accountlevel:'4-2-2', isinternational:false, comassistentry:[], " + fields + "}";
    }

    private static String entry(String... rows) {
        return "comassistentry:[" + String.join(",", rows) + "]";
    }

    /**
     * Every row uses value-source type '1'. isrequire is left out, so it reads as false.
     */
    private static String row(String number, String name, int source, boolean balance) {
        return "{comassistnumber:'" + number + "', comassistname:'" + name + "', valuesourcetype:'1', valuesource:{id:"
                + source + "}, isbalance:" + balance + "}";
    }

    private static List<List<String>> save(String... tables) {
        return Saves.save("bd_accounttable", tables);
    }

    @Test
    void levelFormatIsCheckedOnEveryRecordOfTheBatch() {
        // Every one of the seven records gets its own result, which shows that a failing record
        // does not stop the checks on the rest of the batch. Table 107 keeps the default level and
        // passes.
        assertEquals(asList(singletonList("级次不能设置为0。"), singletonList("级次超过十位。"), singletonList(FORMAT),
                singletonList(FORMAT), singletonList(FORMAT), singletonList(FORMAT), emptyList()),
                save(table(106, "accountlevel:'4-0-2'"), table(105, "accountlevel:'1-1-1-1-1-1-1-1-1-1-1'"),
                        table(101, "accountlevel:''"), table(102, "accountlevel:'4--2'"), table(103, "accountlevel:'4-2-'"),
                        table(104, "accountlevel:'4-22'"), table(107, "")));
    }

    @Test
    void internationalStandardsNeedASeparator() {
        String separator = "启用国际会计准则，请配置科目表分隔符。";
        // Table 202 passes between two failures, so a message stays with its own record and does
        // not spill onto the next one.
        assertEquals(asList(singletonList(separator), emptyList(), singletonList(separator)),
                save(table(201, "isinternational:true"), table(202, "isinternational:true, seperator:'.'"),
                        table(203, "isinternational:true")));
    }

    @Test
    void levelEditsKeepTheLevelsOfExistingAccounts() {
        // All four stored tables start at '4-2-2'. Table 301 has no accounts, so '4' passes. Table
        // 302 has a level-3 account, so cutting to two levels is refused. Table 303 has a level-1
        // account, so changing the first segment from 4 to 5 is refused. Table 304 changes only
        // its third segment and adds a fourth, while its accounts sit at levels 1 and 2, so it
        // passes.
        Saves.store("bd_accounttable", table(301, ""), table(302, ""), table(303, ""), table(304, ""));
        HostRun.addAccount(302, 3);
        HostRun.addAccount(303, 2);
        HostRun.addAccount(304, 1);
        HostRun.addAccount(304, 2);
        assertEquals(asList(emptyList(), singletonList("当前科目表已有第3级次的科目，无法删减科目表级次到3级以下。"),
                singletonList("当前科目表已有第1级次的科目，无法修改科目表级次的第1级。"), emptyList()),
                save(table(301, "accountlevel:'4'"), table(302, "accountlevel:'4-2'"),
                        table(303, "accountlevel:'5-2-2'"), table(304, "accountlevel:'4-2-3-2'")));
    }

    @Test
    void changedCommonDimensionsNeedALicence() {
        String one = entry(row("n1", "a1", 1, false));
        Saves.store("bd_accounttable", table(401, one), table(402, one));
        // Table 401 saves rows identical to the stored ones and gets no message. Table 402 changes
        // the value-source id from 1 to 2 and needs a licence.
        assertEquals(asList(emptyList(), singletonList(LICENCE)),
                save(table(401, one), table(402, entry(row("n1", "a1", 2, false)))));
    }

    @Test
    void valueSourceOfTheRowTypeIsRequired() {
        // Table 501 is type '1' but fills only assistantvaluesource, and table 502 is type '2'
        // with only valuesource. The second row of table 503 fills both, so only the licence
        // message remains.
        List<List<String>> messages = save(
                table(501, entry("{comassistnumber:'n1', comassistname:'a1', valuesourcetype:'1', assistantvaluesource:{id:1}}")),
                table(502, entry("{comassistnumber:'n1', comassistname:'a1', valuesourcetype:'2', valuesource:{id:1}}")),
                table(503, entry(row("n1", "a1", 1, false), "{comassistnumber:'n2', comassistname:'a2', valuesourcetype:'2',"
                        + " valuesource:{id:1}, assistantvaluesource:{id:2}}")));
        assertEquals(asList(asList(LICENCE, "公共维度的值来源不能为空。"), asList(LICENCE, "公共维度的辅助值来源不能为空。"),
                singletonList(LICENCE)), messages);
    }

    @Test
    void commonDimensionNumbersNamesAndValueSourcesAreUnique() {
        String first = row("n1", "a1", 1, false);
        // Each second row shares exactly one field with the first: the number for 601, the name
        // for 602, and value source 1 for 603.
        assertEquals(asList(asList(LICENCE, "公共维度编码不唯一。"), asList(LICENCE, "公共维度名称不唯一。"),
                asList(LICENCE, "公共维度值来源或辅助值来源不唯一。")),
                save(table(601, entry(first, row("n1", "b", 2, false))), table(602, entry(first, row("m", "a1", 2, false))),
                        table(603, entry(first, row("m", "b", 1, false)))));
    }

    @Test
    void commonDimensionCountsKeepToTheirLimits() {
        String three = entry(row("n1", "a1", 1, true), row("n2", "a2", 2, true), row("n3", "a3", 3, false));
        String four = entry(row("n1", "a1", 1, false), row("n2", "a2", 2, false), row("n3", "a3", 3, false),
                row("n4", "a4", 4, false));
        // With the default limits, three rows exceed the maximum of 2, and two balance rows exceed
        // the maximum of 1.
        assertEquals(asList(asList(LICENCE, "公共维度最多设置2个。"), asList(LICENCE, "平衡公共维度只能设置1个。")),
                save(table(701, three), table(702, entry(row("n1", "a1", 1, true), row("n2", "a2", 2, true)))));
        // The properties raise the limits to 3 rows and 2 balance rows, and the message text
        // follows them. The finally block clears both properties so that later tests see the
        // defaults again.
        System.setProperty("fi.bd.accounttable.comAssistMaxCount", "3");
        System.setProperty("fi.bd.accounttable.balanceAssistMaxCount", "2");
        try {
            assertEquals(asList(asList(LICENCE, "公共维度最多设置3个。"), singletonList(LICENCE)),
                    save(table(703, four), table(704, three)));
        } finally {
            System.clearProperty("fi.bd.accounttable.comAssistMaxCount");
            System.clearProperty("fi.bd.accounttable.balanceAssistMaxCount");
        }
    }

    @Test
    void balanceDimensionIsOnTheFirstRow() {
        // Table 801 puts its balance row second and is rejected. Table 802 puts it first and
        // passes.
        assertEquals(asList(asList(LICENCE, "平衡维度必须设置到第一行。"), singletonList(LICENCE)),
                save(table(801, entry(row("n1", "a1", 1, false), row("n2", "a2", 2, true))),
                        table(802, entry(row("n1", "a1", 1, true), row("n2", "a2", 2, false)))));
    }

    @Test
    void referencedTableKeepsItsCommonDimensions() {
        String one = entry(row("n1", "a1", 1, false));
        String two = entry(row("n1", "a1", 1, false), row("n2", "a2", 2, false));
        Saves.store("bd_accounttable", table(901, one), table(902, one), table(903, one));
        HostRun.addAccount(901, 1);
        HostRun.addAccount(902, 1);
        // Tables 901 and 902 have accounts. Adding a row to 901 is refused, and 902, unchanged,
        // passes with no licence message. Table 903 has no accounts, so adding a row there gets
        // only the licence message.
        assertEquals(asList(asList(LICENCE, "科目表已被引用，不能新增、修改、删除公共维度。"), emptyList(), singletonList(LICENCE)),
                save(table(901, two), table(902, one), table(903, two)));
    }
}
