/*
 * Tests the shared-plan card form against plans, rules and orgs that come from the inherited seed,
 * whose fields include chn, usa, r1, r2, o1 and o2. The first test opens the form and checks the
 * cards and the header that shows the selected card. It then drives a tax-system change through
 * the confirm dialog and deletes a plan, checking storage and the operation log. The second test
 * checks what each lookup may offer, first on an empty form and then on one holding two plans. All
 * results are read back through the FormHost view and the service helpers.
 */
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed;

class ItpJtThanSharingPlanPluginTest extends SharePlanSeed {
    private static final String PLAN = "itp_jtthan_shardingplan";
    private static final String FORM = "itp_jtthan_shardingplan_card";
    private static final String RULE = "itp_jtthan_accessconfig";

    ItpJtThanSharingPlanPluginTest() {
        super(RULE, true);
    }

    @Test
    void openShowsThePlansAsCardsAsksOnTaxSystemChangeAndDeletesWithALog() {
        // GX-02 is saved before GX-01, so the card order asserted below cannot simply follow save
        // order.
        DynamicObject p2 = saved(plan(PLAN, "GX-02", usa, new DynamicObject[]{r2}, o2));
        DynamicObject p1 = saved(plan(PLAN, "GX-01", chn, new DynamicObject[]{r1}, o1));
        FormView v = FormHost.openForm(FORM, null);
        assertEquals("共享方案", v.getFormShowParameter().getCaption());
        assertEquals(asList(p1.getPkValue(), p2.getPkValue()), asList(v.getModel().getValue("id", 0), v.getModel().getValue("id", 1)));
        assertEquals("GX-01", v.getModel().getValue("number"));
        assertEquals(chn.getPkValue(), ((DynamicObject) v.getModel().getValue("taxationsys")).getPkValue());
        assertEquals(r1.getPkValue(), ((DynamicObject) v.getModel().getValue("rule", 0)).getPkValue());
        assertEquals(o1.getPkValue(), ((DynamicObject) v.getModel().getValue("org", 0)).getPkValue());
        // The first card keeps a JSON snapshot of its plan as a string, and the snapshot includes
        // the plan number.
        assertTrue(((String) v.getModel().getValue("olddata", 0)).contains("\"number\":\"GX-01\""));

        v.getModel().setValue("taxationsys", usa.getPkValue());
        assertEquals("修改税收制度，将会清空共享规则与共享组织，确定要修改吗？", v.getConfirms().get(0).message);
        // Answering No must put card 0's tax system back to chn without raising a second confirm,
        // which is why the confirm count is still one below.
        FormHost.answerConfirm(v, "taxationsys", MessageBoxResult.No);
        assertEquals(chn.getPkValue(), ((DynamicObject) v.getModel().getValue("cardtaxationsys", 0)).getPkValue());
        assertEquals(1, v.getConfirms().size());
        v.getModel().setValue("taxationsys", usa.getPkValue());
        // After Yes the rule entry is not emptied but left with one blank row, and the org on that
        // row is cleared as well.
        FormHost.answerConfirm(v, "taxationsys", MessageBoxResult.Yes);
        assertEquals(1, v.getModel().getEntryRowCount("ruleentity"));
        assertNull(v.getModel().getValue("rule", 0));
        assertNull(v.getModel().getValue("org", 0));

        // The delete removes the selected plan GX-01 from storage and drops its card, and the
        // header then shows the remaining plan GX-02.
        FormHost.doOperation(v, "plandel");
        assertNull(BusinessDataServiceHelper.loadSingle(p1.getPkValue(), PLAN));
        assertEquals(1, v.getModel().getEntryRowCount("planentity"));
        assertEquals("GX-02", v.getModel().getValue("number"));
        // The query has no filter, so this check relies on the delete having written the only
        // operation-log row.
        DynamicObject log = QueryServiceHelper.queryOne("bos_log_operation", "appid,entity,opname,opdescription", new QFilter[0]);
        assertEquals(asList("jtysbbd_bd", PLAN, "删除", "编号GX-01，删除成功"),
                asList(log.get("appid"), log.get("entity"), log.get("opname"), log.get("opdescription")));
    }

    @Test
    void lookupsKeepToValidTaxSystemsUnsharedTaxOrgsAndTheTaxSystemsRules() {
        // Adds a third tax system with enable false, which the tax-system lookup below is expected
        // to leave out.
        store("bd_taxationsys", "enable", false);
        DynamicObject r3 = rule(RULE, "R3", chn, 3L);
        rule(RULE, "R1B", chn, 1L);
        DynamicObject o3 = org("O3", true);
        org("O4", false);
        FormView empty = FormHost.openForm(FORM, null);
        // Even on a form with no cards, the tax-system lookup offers only chn and usa.
        assertEquals(asList(chn.getPkValue(), usa.getPkValue()), ids("bd_taxationsys", FormHost.f7(empty, "taxationsys", -1).getCustomQFilters()));
        // With no tax system chosen, the org and rule lookups are cancelled, and each adds the
        // same "select a tax system first" notification.
        assertTrue(FormHost.f7(empty, "org", -1).isCancel());
        assertTrue(FormHost.f7(empty, "rule", -1).isCancel());
        assertEquals(asList("请先选择税收制度。", "请先选择税收制度。"), empty.getErrorNotifications());

        saved(plan(PLAN, "GX-01", chn, new DynamicObject[]{r1}, o1));
        saved(plan(PLAN, "GX-02", usa, new DynamicObject[]{r2}, o2));
        FormView v = FormHost.openForm(FORM, null);
        // On card 0 (GX-01, chn, o1) the org lookup offers o2 and the new org O3, but not o1 or
        // O4, which was created with false.
        assertEquals(asList(o2.getPkValue(), o3.getPkValue()), ids("bos_org", FormHost.f7(v, "org", 0).getCustomQFilters()));
        // Of chn's rules, only r3 is offered: r1, already on the plan, and R1B are both left out.
        assertEquals(singletonList(r3.getPkValue()), ids(RULE, FormHost.f7(v, "rule", 0).getCustomQFilters()));
    }
}
