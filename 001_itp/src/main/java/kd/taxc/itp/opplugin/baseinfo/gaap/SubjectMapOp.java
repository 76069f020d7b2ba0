/*
 * Checks the mapping rows of each bill before the operation runs. One validator scans the
 * entryentity rows of every data entity on its own. It enforces two rules per bill: all rows for
 * one group subject must name the same compare form and field, and each pair of group subject and
 * local subject may appear once. Errors are attached per offending row, so one bill can collect
 * several messages.
 */
package kd.taxc.itp.opplugin.baseinfo.gaap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @desc 科目对应关系校验
 */

public class SubjectMapOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject curObj = dataEntity.getDataEntity();
					DynamicObjectCollection colls = (DynamicObjectCollection) curObj.get("entryentity");

					// 同一个集团会计科目比对表单和比对字段需保持一致
					Map<String, String> compareMap = new HashMap<>(12);
					// Both maps are rebuilt for each bill, so rows are compared only with rows of
					// the same bill; checkIsExist serves as a set.
					Map<String, String> checkIsExist = new HashMap<>(12);
					for (DynamicObject coll : colls) {

						// A row missing any of these three references is skipped entirely,
						// including the duplicate check below.
						if (coll.getDynamicObject("groupsubjectsid") == null
								|| coll.getDynamicObject("compareform") == null
								|| coll.getDynamicObject("comparefield") == null) {
							continue;
						}

						String cid = coll.getDynamicObject("groupsubjectsid").getString("id");
						String formid = coll.getDynamicObject("compareform").getString("id");
						String fieid = coll.getDynamicObject("comparefield").getString("id");
						StringBuilder sb = new StringBuilder(formid).append("_").append(fieid);

						// The first row for a group subject fixes its form_field pair. For
						// example, rows (G1, F1, A) then (G1, F1, B) give an error on the second
						// row. The comparison ignores case.
						if (compareMap.containsKey(cid)) {
							boolean flag = compareMap.get(cid).equalsIgnoreCase(sb.toString());
							if (!flag) {
								addErrorMessage(dataEntity,
										ResManager.loadKDString("同一个集团科目编号比对表单和比对字段需保持一致。", "SubjectMapOp_0",
												"taxc-itp-opplugin"));
								// A mismatched row is never recorded in checkIsExist, so it cannot
								// raise a duplicate error later.
								continue;
							}
						} else {
							compareMap.put(cid, sb.toString());
						}

						// 校验数据是否已存在
						String str = String.format("%s_%s", cid, coll.getString("localsubjectsid.id"));
						if (checkIsExist.containsKey(str)) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("集团科目编号、本地科目编号组合存在相同记录。", "SubjectMapOp_1",
											"taxc-itp-opplugin"));
							continue;
						}

						checkIsExist.put(str, str);
					}
				}
			}
		});
	}

}
