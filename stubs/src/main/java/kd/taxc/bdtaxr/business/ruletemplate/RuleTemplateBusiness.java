// Stand-in for the tax base library kd.taxc.bdtaxr: rule-template entry helpers (advanced-config defaults).
package kd.taxc.bdtaxr.business.ruletemplate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RuleTemplateBusiness {

    /** Puts the given default advanced config on the row when the row has none yet. */
    public static void setAdvanceConfDefaultValue(IDataModel model, int rowIndex, DynamicObject dataSource, DynamicObject amountField,
            String advancedConfKey, String advancedConfJsonKey, String defaultValue) {
        if (defaultValue == null || defaultValue.isEmpty()) {
            return;
        }
        Object current = model.getValue(advancedConfJsonKey, rowIndex);
        if (current == null || current.toString().isEmpty()) {
            model.setValue(advancedConfJsonKey, defaultValue, rowIndex);
            if (model.getProperty(advancedConfKey) != null) {
                model.setValue(advancedConfKey, defaultValue, rowIndex);
            }
        }
    }
}
