package kd.taxc.itp.formplugin.sharedplan;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.ids;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.org;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.plan;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.rule;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.saved;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed;

class SharingPlanPluginTest extends SharePlanSeed {
    private static final String PLAN = "itp_income_shardingplan";
    private static final String FORM = "itp_income_shardingplan_card";
    private static final String RULE = "itp_accessconfig";

    /**
     * Captured at construction so close() can restore the user after the lock test switches to U2.
     */
    private final long me = RequestContext.get().getCurrUserId();
    private FormView v;

    SharingPlanPluginTest() {
        super(RULE, false);
    }

    @AfterEach
    void close() {
        if (v != null) {
            v.close();
        }
        // Restored even when a test fails; otherwise later tests would run as U2 and their lock
        // checks would fail.
        RequestContext.get().setCurrUserId(me);
    }

    @Test
    void openAddAndSavePlanThroughTheSaveOperation() {
        DynamicObject p1 = saved(plan(PLAN, "GX-01", chn, new DynamicObject[]{r1}, o1));
        v = FormHost.openForm(FORM, null);
        assertEquals(1, v.getModel().getEntryRowCount("planentity"));
        assertEquals("GX-01", v.getModel().getValue("number"));
        assertEquals("NGX-01", v.getModel().getValue("name"));
        assertEquals(r1.getPkValue(), ((DynamicObject) v.getModel().getValue("rule", 0)).getPkValue());
        assertNull(v.getEnable("importdata"));
        // Opening the card locks the shown plan in the current user's name.
        assertEquals(String.valueOf(me), lock(p1).get("userid"));

        // planadd numbers the new card as the entity id plus a six-digit sequence, appends it as
        // row 1 and releases the lock on the plan that was shown.
        FormHost.doOperation(v, "planadd");
        assertEquals("itp_income_shardingplan-000001", v.getModel().getValue("number"));
        assertEquals("itp_income_shardingplan-000001", v.getModel().getValue("carnumber", 1));
        assertNull(lock(p1));
        v.getModel().setValue("name", "Second");
        v.getModel().setValue("taxationsys", chn.getPkValue());
        assertEquals(chn.getPkValue(), ((DynamicObject) v.getModel().getValue("cardtaxationsys", 1)).getPkValue());
        v.getModel().setValue("rule", r2.getPkValue(), 0);
        v.getModel().setValue("org", o1.getPkValue(), 0);
        FormHost.doOperation(v, "save");
        // A save refused for an org that is already in a plan must leave only one plan stored.
        assertEquals(singletonList("保存失败：O1 ：组织已配置共享方案。"), v.getErrorNotifications());
        assertEquals(1, BusinessDataServiceHelper.load(PLAN, "id", new QFilter[0]).length);

        v.getModel().setValue("org", o2.getPkValue(), 0);
        FormHost.doOperation(v, "save");
        assertEquals(singletonList("保存成功"), v.getSuccessNotifications());
        DynamicObject p2 = BusinessDataServiceHelper.loadSingle(PLAN, "id", new QFilter[]{new QFilter("name", "=", "Second")});
        assertEquals("itp_income_shardingplan-000001", p2.getString("number"));
        assertEquals(r2.getPkValue(), p2.get("ruleentity.rule.id"));
        assertEquals(o2.getPkValue(), p2.get("orgentity.org.id"));
        // A plan saved through the save operation is stored with status "C".
        assertEquals("C", p2.getString("status"));
        assertEquals(2, v.getModel().getEntryRowCount("planentity"));
        assertEquals(String.valueOf(me), lock(p2).get("userid"));
        v.close();
        // Closing the form releases the lock on the shown plan.
        assertNull(lock(p2));
    }

    @Test
    void cardSwitchAndAddAskOrRefuseWhileTheCardHasUnsavedChanges() {
        DynamicObject p1 = saved(plan(PLAN, "GX-01", chn, new DynamicObject[]{r1}, o1));
        DynamicObject p2 = saved(plan(PLAN, "GX-02", chn, new DynamicObject[]{r2}, o2));
        v = FormHost.openForm(FORM, null);
        v.getModel().setValue("name", "Edited");
        assertEquals("Edited", v.getModel().getValue("carname", 0));

        // planadd returns null while the card has unsaved edits, and no card row is added.
        assertNull(FormHost.doOperation(v, "planadd"));
        assertEquals(singletonList("检测到您有更改内容，请先保存后再新增共享方案。"), v.getTipNotifications());
        assertEquals(2, v.getModel().getEntryRowCount("planentity"));

        FormHost.selectEntryRow(v, "planentity", 1);
        // No keeps the edits and leaves the lock on p1.
        FormHost.answerConfirm(v, "cardSwitch", MessageBoxResult.No);
        assertEquals("Edited", v.getModel().getValue("name"));
        assertEquals(String.valueOf(me), lock(p1).get("userid"));

        FormHost.selectEntryRow(v, "planentity", 1);
        FormHost.answerConfirm(v, "cardSwitch", MessageBoxResult.Yes);
        // Yes discards the edits, so row 0 shows the stored name again, and the lock moves to p2.
        assertEquals("NGX-01", v.getModel().getValue("carname", 0));
        assertEquals("GX-02", v.getModel().getValue("number"));
        assertEquals(String.valueOf(me), lock(p2).get("userid"));
        assertNull(lock(p1));

        v.getModel().setValue("name", "Edited");
        // false means the close was held back for a confirm.
        assertFalse(FormHost.clickItem(v, "bar_close"));
        FormHost.answerConfirm(v, "bar_close", MessageBoxResult.Yes);
        assertTrue(v.isClosed());
        assertNull(lock(p2));
    }

    @Test
    void taxSystemChangeAsksThenRestoresOrClearsRulesAndOrgs() {
        saved(plan(PLAN, "GX-01", chn, new DynamicObject[]{r1}, o1));
        v = FormHost.openForm(FORM, null);
        v.getModel().setValue("taxationsys", usa.getPkValue());
        assertEquals("修改税收制度，将会清空共享规则与共享组织，确定要修改吗？", v.getConfirms().get(0).message);
        FormHost.answerConfirm(v, "taxationsys", MessageBoxResult.No);
        assertEquals(chn.getPkValue(), ((DynamicObject) v.getModel().getValue("taxationsys")).getPkValue());
        assertEquals(chn.getPkValue(), ((DynamicObject) v.getModel().getValue("cardtaxationsys", 0)).getPkValue());
        assertEquals(1, v.getConfirms().size());

        v.getModel().setValue("taxationsys", usa.getPkValue());
        FormHost.answerConfirm(v, "taxationsys", MessageBoxResult.Yes);
        assertEquals(usa.getPkValue(), ((DynamicObject) v.getModel().getValue("cardtaxationsys", 0)).getPkValue());
        assertEquals(1, v.getModel().getEntryRowCount("ruleentity"));
        assertNull(v.getModel().getValue("rule", 0));
        assertNull(v.getModel().getValue("org", 0));
    }

    @Test
    void lookupsKeepToTaxSystemSharedOrgsAndTaxOrgs() {
        DynamicObject r3 = rule(RULE, "R3", usa, 3L);
        DynamicObject o3 = org("O3", true);
        org("O4", false);
        store("bd_taxationsys", "enable", false);
        saved(plan(PLAN, "GX-01", chn, new DynamicObject[]{r1}, o1));
        saved(plan(PLAN, "GX-02", usa, new DynamicObject[]{r3}, o3));
        v = FormHost.openForm(FORM, null);

        assertEquals(asList(chn.getPkValue(), usa.getPkValue()), ids("bd_taxationsys", FormHost.f7(v, "taxationsys", -1).getCustomQFilters()));
        assertEquals(asList(o2.getPkValue(), o3.getPkValue()), ids("bos_org", FormHost.f7(v, "org", 0).getCustomQFilters()));
        assertEquals(singletonList(r2.getPkValue()), ids(RULE, FormHost.f7(v, "rule", 0).getCustomQFilters()));

        FormHost.doOperation(v, "planadd");
        // Clearing the tax system on a new card must cancel both lookups with the same error.
        v.getModel().setValue("taxationsys", null);
        BeforeF7SelectEvent refused = FormHost.f7(v, "rule", 0);
        assertTrue(refused.isCancel());
        assertTrue(FormHost.f7(v, "org", 0).isCancel());
        assertEquals(asList("请先选择税收制度。", "请先选择税收制度。"), v.getErrorNotifications());
    }

    @Test
    void saveLeavesBlankRuleAndOrgRowsOutAndRefusesAPlanWithoutRulesOrOrgs() {
        v = FormHost.openForm(FORM, null);
        FormHost.doOperation(v, "planadd");
        v.getModel().setValue("taxationsys", chn.getPkValue());
        // The first save fails on the empty rule range alone. The org error only appears after a
        // rule is set, so each save reports only the first empty range.
        FormHost.doOperation(v, "save");
        v.getModel().setValue("rule", r1.getPkValue(), 0);
        FormHost.doOperation(v, "save");
        assertEquals(asList("保存失败：共享规则范围不能为空。", "保存失败：共享组织范围不能为空。"), v.getErrorNotifications());

        v.getModel().setValue("org", o1.getPkValue(), 0);
        // Blank rows added here must be dropped on save, leaving one stored row in each entry.
        v.getModel().createNewEntryRow("ruleentity");
        v.getModel().createNewEntryRow("orgentity");
        FormHost.doOperation(v, "save");
        assertEquals(singletonList("保存成功"), v.getSuccessNotifications());
        // The first load fetched only id, so the plan is loaded again in full by pk.
        DynamicObject p = BusinessDataServiceHelper.loadSingle(BusinessDataServiceHelper.load(PLAN, "id", new QFilter[0])[0].getPkValue(), PLAN);
        assertEquals(1, p.getDynamicObjectCollection("ruleentity").size());
        assertEquals(o1.getPkValue(), p.get("orgentity.org.id"));
        assertEquals(1, p.getDynamicObjectCollection("orgentity").size());
    }

    @Test
    void searchCyclesThroughMatchingCardsAndDeleteRemovesThePlan() {
        DynamicObject p1 = saved(plan(PLAN, "GX-01", chn, new DynamicObject[]{r1}, o1));
        saved(plan(PLAN, "GX-02", chn, new DynamicObject[]{r2}, o2));
        saved(plan(PLAN, "AB-03", usa, new DynamicObject[]{r2}, o2));
        v = FormHost.openForm(FORM, null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            FormHost.search(v, "searchap", "GX");
            shown.add((String) v.getModel().getValue("number"));
        }
        // The third search stays on GX-02 and raises one last-row tip; AB-03 never matches "GX".
        assertEquals(asList("GX-01", "GX-02", "GX-02"), shown);
        assertEquals(singletonList("已搜索到最后一行。"), v.getTipNotifications());

        // Row 1 holds GX-01 here, so AB-03 comes first; after the delete the card shows GX-02.
        FormHost.selectEntryRow(v, "planentity", 1);
        FormHost.doOperation(v, "plandel");
        assertNull(BusinessDataServiceHelper.loadSingle(p1.getPkValue(), PLAN));
        assertEquals(2, v.getModel().getEntryRowCount("planentity"));
        assertEquals("GX-02", v.getModel().getValue("number"));
    }

    @Test
    void anotherUsersLockDisablesTheCardAndRefusesSave() {
        DynamicObject p1 = saved(plan(PLAN, "GX-01", chn, new DynamicObject[]{r1}, o1));
        DynamicObject user = store("bos_user", "number", "U2");
        RequestContext.get().setCurrUserId(user.getLong("id"));
        // The lock is taken as U2 before the form opens, so the card finds it held by another
        // user.
        MutexHelper.require(PLAN, p1.getString("id"), "modify", false, new StringBuilder());
        RequestContext.get().setCurrUserId(me);
        v = FormHost.openForm(FORM, null);
        assertEquals(Boolean.FALSE, v.getEnable("flexdata"));
        assertNull(FormHost.doOperation(v, "save"));
        // The same tip appears twice, once on opening and once on the refused save.
        assertEquals(asList("NU2正在编辑该记录，请稍后再试或联系系统管理员。", "NU2正在编辑该记录，请稍后再试或联系系统管理员。"), v.getTipNotifications());
        v.close();
        // Closing the form must not release another user's lock.
        assertEquals(user.getString("id"), lock(p1).get("userid"));
        // Releases U2's lock so it does not carry into later tests.
        MutexHelper.release(PLAN, "modify", p1.getString("id"));
    }

    @Test
    void importAndExportOpenTheirFormsAndTheImportsCloseReloadsTheCards() {
        v = FormHost.openForm(FORM, null);
        // flexnodata is shown while there is no plan.
        assertEquals(Boolean.TRUE, v.getVisible("flexnodata"));
        FormHost.clickItem(v, "importdata");
        FormShowParameter imp = v.getShownForms().get(0);
        assertEquals(asList("bos_importstart", PLAN, "共享方案"), asList(imp.getFormId(), imp.getCustomParam("BillFormId"), imp.getCustomParam("ListName")));
        saved(plan(PLAN, "GX-01", chn, new DynamicObject[]{r1}, o1));
        // Closing the import form reloads the cards and picks up the plan saved after opening.
        FormHost.closeShown(v, "importdata", null);
        assertEquals("GX-01", v.getModel().getValue("number"));
        assertEquals(Boolean.FALSE, v.getVisible("flexnodata"));
        FormHost.clickItem(v, "exportdata");
        assertEquals(PLAN, ((ListShowParameter) v.getShownForms().get(1)).getBillFormId());
    }

    /**
     * Reads the plan's lock in the default_netctrl group.
     */
    private static Map<String, String> lock(DynamicObject plan) {
        return new DataMutexImpl().getLockInfo(plan.getString("id"), "default_netctrl", PLAN);
    }
}
