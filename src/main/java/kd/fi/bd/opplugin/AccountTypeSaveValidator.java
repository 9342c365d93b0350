/*
 * Checks account-type records before save against others in the same account table. The name must
 * be unique, and a record whose parent_id is "0" must not share both accounttype and level with
 * another record. A record with a parent must carry the same accounttype as the parent, which is
 * loaded through BusinessDataReader. Errors go through addErrorMessage, so one record can collect
 * several.
 */
package kd.fi.bd.opplugin;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目属性保存校验器
 */
public class AccountTypeSaveValidator extends AbstractValidator {

	private static final String ENTITY_NAME = "bd_accounttype";
	
	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		this.setEntityKey(ENTITY_NAME);
	}
	
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			Object accounttype = dataEntity.getValue("accounttype");
			Object parentId = dataEntity.getValue("parent_id");
			MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
			String name = dataEntity.getValue("name").toString();
			DynamicObject accounttable = dataEntity.getDataEntity().getDynamicObject("accounttableid");
			// A record without an account table is skipped, and the records after it are still
			// checked.
			if(accounttable == null){
				continue;
			}
			QFilter qf = new QFilter("accounttableid", "=", accounttable.getPkValue());
			Object id = dataEntity.getBillPkId();
			// When getBillPkId does not equal the string "0", the record itself is excluded, so
			// re-saving it is not counted as a duplicate of its own stored row.
			if(!id.equals("0")){
				qf.and(new QFilter("id", "<>", id));
			}
			QFilter queryName = new QFilter("name", "=", name).and(qf);
			String errorMess = QueryServiceHelper.exists(ENTITY_NAME, queryName.toArray()) ?
					ResManager.loadKDString("该科目表下名称已存在。", "AccountTypeSaveValidator_0", "fi-bd-opplugin") : "";
			if (!StringUtils.isBlank(errorMess)){
				addErrorMessage(dataEntity, errorMess);
			}

			// parent_id "0" marks a top-level record, which gets the type-uniqueness check instead
			// of the parent comparison.
			if(!"0".equals(parentId.toString())){
				DynamicObject accountType = BusinessDataReader.loadSingle(parentId, type);
				String parentAccountType = accountType.getString("accounttype");
				// A null accounttype skips the parent comparison.
				if(accounttype != null && !accounttype.toString().equals(parentAccountType)){
					errorMess = ResManager.loadKDString("科目属性与上级不符。", "AccountTypeSaveValidator_1", "fi-bd-opplugin");
					addErrorMessage(dataEntity, errorMess);
				}
			} else {
				int level = Integer.parseInt(String.valueOf(dataEntity.getValue("level")));
				// Top-level uniqueness combines the same table filter, including the
				// self-exclusion, with equal accounttype and equal level.
				QFilter queryType = new QFilter("accounttype", "=", accounttype).and(qf).and(new QFilter("level","=",level));
				errorMess = QueryServiceHelper.exists(ENTITY_NAME, queryType.toArray()) ?
						ResManager.loadKDString("该科目表下科目属性已存在", "AccountTypeSaveValidator_2", "fi-bd-opplugin") : "";
				if (!StringUtils.isBlank(errorMess)){
					addErrorMessage(dataEntity, errorMess);
				}
			}

		}
	}

}
