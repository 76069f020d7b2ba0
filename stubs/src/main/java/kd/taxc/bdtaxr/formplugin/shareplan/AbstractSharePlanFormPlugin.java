// Stand-in for the tax base library kd.taxc.bdtaxr: card form of sharing plans. Each plan is a card row of "planentity"
// (sub-entries "ruleentity", "orgentity"); the header shows the selected card through planFieldMap (header field ->
// card field). Loads the plans, keeps header and card in step, routes F7 filters and plan deletion to the subclass,
// and saves the selected card as a plan.
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractSharePlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    protected static final String PLANENTITY = "planentity";
    protected static final String RULEENTITY = "ruleentity";
    protected static final String ORGENTITY = "orgentity";

    protected Map<String, String> planFieldMap = new HashMap<>();

    protected abstract void setOrgFilter(BeforeF7SelectEvent beforeF7SelectEvent);

    protected abstract void setRuleFilter(BeforeF7SelectEvent beforeF7SelectEvent);

    /** Adds one card row (with its rule and org rows) for a stored plan. */
    protected abstract void innerLoadData(DynamicObject planRow);

    /** Deletes the selected plan; may leave the card to select next in page cache "afterSelectRow". */
    protected abstract void planDel(BeforeDoOperationEventArgs args);

    protected abstract DynamicObject[] loadPlanDatas();

    protected abstract DynamicObject loadPlanData(Long id);

    protected abstract String getSharePlanEntityName();

    protected void initData() {
        planFieldMap.put("number", "carnumber");
        planFieldMap.put("name", "carname");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : new String[]{"org", "rule"}) {
            Object control = getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadPlans();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String card = fieldMap().get(e.getProperty().getName());
        if (card != null && getModel().getEntryRowCount(PLANENTITY) > 0) {
            getModel().setValue(card, e.getChangeSet()[0].getNewValue(), getSelectRows());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("org".equalsIgnoreCase(name)) {
            setOrgFilter(evt);
        } else if ("rule".equalsIgnoreCase(name)) {
            setRuleFilter(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof FormOperate && "plandel".equalsIgnoreCase(((FormOperate) args.getSource()).getOperateKey())
                && getModel().getEntryRowCount(PLANENTITY) > 0) {
            planDel(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if ("plandel".equalsIgnoreCase(key) || "refresh".equalsIgnoreCase(key)) {
            loadPlans();
        } else if ("save".equalsIgnoreCase(key)) {
            savePlan();
        }
    }

    /** The selected card row (0 when none). */
    protected int getSelectRows() {
        int row = getModel().getEntryCurrentRowIndex(PLANENTITY);
        return row < 0 ? 0 : row;
    }

    /** Fills the card fields of a row from a stored plan. */
    protected void setCardViewField(DynamicObject planRow, int rowIndex) {
        for (Map.Entry<String, String> field : fieldMap().entrySet()) {
            getModel().setValue(field.getValue(), planRow.get(field.getKey()), rowIndex);
        }
    }

    private Map<String, String> fieldMap() {
        if (planFieldMap.isEmpty()) {
            initData();
        }
        return planFieldMap;
    }

    private void loadPlans() {
        fieldMap();
        getModel().deleteEntryData(PLANENTITY);
        DynamicObject[] plans = loadPlanDatas();
        if (plans != null) {
            for (DynamicObject plan : plans) {
                innerLoadData(plan);
            }
        }
        String after = getPageCache().get("afterSelectRow");
        getPageCache().remove("afterSelectRow");
        selectPlan(after == null ? 0 : Integer.parseInt(after));
    }

    /** Makes a card row current and shows it on the header. */
    private void selectPlan(int row) {
        int count = getModel().getEntryRowCount(PLANENTITY);
        if (count == 0) {
            return;
        }
        row = row < 0 || row >= count ? 0 : row;
        getModel().setEntryCurrentRowIndex(PLANENTITY, row);
        DynamicObject card = getModel().getEntryEntity(PLANENTITY).get(row);
        for (Map.Entry<String, String> field : fieldMap().entrySet()) {
            getModel().getDataEntity().set(field.getKey(), card.get(field.getValue()));
            getView().updateView(field.getKey());
        }
        getPageCache().put("newRow", String.valueOf(row));
        getPageCache().put("oldRow", String.valueOf(row));
    }

    /** Stores the selected card as a plan: header fields, rules and orgs. */
    private void savePlan() {
        DynamicObjectCollection cards = getModel().getEntryEntity(PLANENTITY);
        if (cards.isEmpty()) {
            return;
        }
        int row = getSelectRows();
        DynamicObject card = cards.get(row);
        long id = card.getLong("id");
        DynamicObject plan = id > 0 ? loadPlanData(id) : null;
        if (plan == null) {
            plan = BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName());
        }
        for (Map.Entry<String, String> field : fieldMap().entrySet()) {
            plan.set(field.getKey(), card.get(field.getValue()));
        }
        plan.set("status", "C");
        plan.set("enable", Boolean.TRUE);
        copyEntry(card, plan, RULEENTITY, "rule");
        copyEntry(card, plan, ORGENTITY, "org");
        SaveServiceHelper.save(new DynamicObject[]{plan});
        getModel().setValue("id", plan.getPkValue(), row);
        getView().showSuccessNotification("保存成功");
    }

    private static void copyEntry(DynamicObject card, DynamicObject plan, String entry, String field) {
        DynamicObjectCollection target = plan.getDynamicObjectCollection(entry);
        target.clear();
        for (DynamicObject source : card.getDynamicObjectCollection(entry)) {
            if (source.get(field) != null) {
                target.addNew().set(field, source.get(field));
            }
        }
    }
}
