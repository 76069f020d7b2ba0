/*
 * Validates a rule before it is saved. The rule has two detail collections, "entryentity" with
 * plain field names and "entryentity1" with fields ending in "1", and both get the same checks. A
 * rule with neither collection filled gets one error and is skipped. Otherwise each collection is
 * scanned row by row for repeated combinations of table, amount field and condition JSON. Rows
 * whose data type is one of two DataType codes must also carry a nonzero VAT rate. Errors attach
 * to the data entity, so one rule can collect several messages.
 */
package kd.taxc.itp.opplugin.baseinfo.accessconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.enums.DataType;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtThanAccessConfigSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {


            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection entryentity1 = rule.getDynamicObjectCollection("entryentity1");
                    // The rule is rejected here only when both collections are empty; filling
                    // either one is enough to reach the row checks.
                    if (ObjectUtils.isEmpty(entryentity) && ObjectUtils.isEmpty(entryentity1)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("没有维护取数明细，请维护。", "ItpJtThanAccessConfigSaveOp_0", "taxc-itp", new Object[0]));
                        continue;
                    }

                    // The key for each row is the plain concatenation of three strings, so table
                    // "t1", field "amt" and condition "{}" give "t1amt{}". The list is rebuilt for
                    // each rule, so duplicates are detected only within one rule.
                    List<String> combiUniList = new ArrayList<>();
                    for (int i = 0; i < entryentity.size(); i++) {
                        DynamicObject entry = entryentity.get(i);
                        String combiUni = entry.getString("table") + entry.getString("amountfield") + entry.getString("conditionjson");
                        // A repeated row gets the duplicate error and its VAT rate is not checked;
                        // each further repeat of the same key adds another error.
                        if (combiUniList.contains(combiUni)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("“过滤条件” “金额字段” “数据源” 的组合值重复，请至少修改一项。", "AccessConfigSaveOp_1",
                                            "taxc-itp", new Object[0]));
                        } else {
                            combiUniList.add(combiUni);

                            String dataType = entry.getString("datatype");
                            // compareTo against ZERO treats 0 and 0.00 as equal, which
                            // BigDecimal.equals would not; only the two listed data types require
                            // the rate.
                            if ((dataType.equals(DataType.JSFLQS.getCode()) || dataType.equals(DataType.CYSLDSQS.getCode()))
                                    && BigDecimal.ZERO.compareTo(entry.getBigDecimal("vatrate")) == 0) {
                                // The row number in the message is one-based, so the first row (i
                                // = 0) is reported as row 1.
                                addErrorMessage(dataEntity,
                                        String.format(
                                                ResManager.loadKDString("审定数取数明细第%d行增值税税率需大于0。",
                                                        "AccessConfigSaveOp_0", "taxc-itp",
                                                        new Object[0]),
                                                i + 1));
                            }
                        }
                    }

                    // This key list is separate from combiUniList, so the same combination
                    // appearing once in each collection is not flagged.
                    List<String> combiUniList1 = new ArrayList<>();
                    for (int i = 0; i < entryentity1.size(); i++) {
                        DynamicObject entry = entryentity1.get(i);
                        String combiUni = entry.getString("table1") + entry.getString("amountfield1") + entry.getString("conditionjson1");
                        if (combiUniList1.contains(combiUni)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("“过滤条件” “金额字段” “数据源” 的组合值重复，请至少修改一项。", "AccessConfigSaveOp_1",
                                            "taxc-itp", new Object[0]));
                        } else {
                            combiUniList1.add(combiUni);

                            String dataType = entry.getString("datatype1");
                            if ((dataType.equals(DataType.JSFLQS.getCode()) || dataType.equals(DataType.CYSLDSQS.getCode()))
                                    && BigDecimal.ZERO.compareTo(entry.getBigDecimal("vatrate1")) == 0) {
                                // This error uses its own resource key "AccessConfigSaveOp_2", so
                                // the message for this collection is kept apart from the first
                                // collection's.
                                addErrorMessage(dataEntity,
                                        String.format(
                                                ResManager.loadKDString("汇缴数取数明细第%d行增值税税率需大于0。",
                                                        "AccessConfigSaveOp_2", "taxc-itp",
                                                        new Object[0]),
                                                i + 1));
                            }
                        }
                    }

                }
            }
        });
    }
}
