/*
 * Checks the account-type save validator. Each test stores types, then saves a batch and compares
 * each record's messages in batch order. Records are built as lenient JSON, and the table
 * reference is a nested record with an id.
 */
package kd.fi.bd.opplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AccountTypeSaveValidatorTest {

	/** An account type of a table; parent 0 marks a top-level one. */
	private static String type(long id, String name, String accountType, long parent, int level, long table) {
		return "{id:" + id + ", name:'" + name + "', accounttype:'" + accountType + "', parent_id:" + parent
				+ ", level:" + level + ", accounttableid:{id:" + table + "}}";
	}

	private static List<List<String>> save(String... types) {
		return Saves.save("bd_accounttype", types);
	}

	@Test
	void nameIsUniqueAmongTheOtherTypesOfTheTable() {
		// Table 1001 re-saving itself passes, because its own stored copy is not a clash. Table
		// 1003 reuses "Assets" in table 1000 and is rejected. Table 1004 passes, because the
		// stored "Cash" belongs to table 1099.
		Saves.store("bd_accounttype", type(1001, "Assets", "1", 0, 1, 1000), type(1002, "Cash", "1", 0, 1, 1099));
		assertEquals(asList(emptyList(), singletonList("该科目表下名称已存在。"), emptyList()),
				save(type(1001, "Assets", "1", 0, 1, 1000), type(1003, "Assets", "2", 0, 1, 1000),
						type(1004, "Cash", "3", 0, 1, 1000)));
	}

	@Test
	void childTypeEqualsItsParentsOnEveryRecordOfTheBatch() {
		Saves.store("bd_accounttype", type(1101, "Assets", "1", 0, 1, 1100));
		// Record 1102 has no table reference and still passes. Record 1103 is type '2' under a
		// type '1' parent and fails. Record 1104 matches its parent.
		assertEquals(asList(emptyList(), singletonList("科目属性与上级不符。"), emptyList()),
				save("{id:1102, name:'Loose', accounttype:'1', parent_id:1101, level:2}",
						type(1103, "Cash", "2", 1101, 2, 1100), type(1104, "Bank", "1", 1101, 2, 1100)));
	}

	@Test
	void topLevelTypeAndLevelAreUniqueInTheTable() {
		Saves.store("bd_accounttype", type(1201, "Assets", "1", 0, 1, 1200));
		// Record 1202 repeats the stored top-level type '1' at level 1. Record 1203 uses the same
		// type at level 2 and passes, and record 1204 uses another type and also passes.
		assertEquals(asList(singletonList("该科目表下科目属性已存在"), emptyList(), emptyList()),
				save(type(1202, "Liabilities", "1", 0, 1, 1200), type(1203, "Equity", "1", 0, 2, 1200),
						type(1204, "Costs", "2", 0, 1, 1200)));
	}
}
