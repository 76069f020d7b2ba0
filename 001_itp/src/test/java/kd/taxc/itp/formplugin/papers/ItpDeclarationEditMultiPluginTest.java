/*
 * Exercises the provision working paper editor end to end through FormHost: opening new and stored
 * drafts, field changes, saving, calibration against last year's comparison table, recalculation
 * and the list screens. seed writes the org, tax systems, provision plan and tax-loss config that
 * most tests need. It also keeps org and sys in static fields that comparison reads, so seed must
 * run after each DataStore.clear and before comparison. Assertions read the model, notifications,
 * confirms and the JSON that the editor and its embedded declare page keep in page caches. Periods
 * follow today's date through PERIOD, so no test fixes a calendar month.
 */
package kd.taxc.itp.formplugin.papers;

import static kd.taxc.itp.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussinessTest;
import kd.taxc.itp.business.provision.jtplan.ItpJtPlanBussiness;

/** The provision working paper editor (ItpDeclarationEditMultiPlugin) driven through the stand-in host. */
class ItpDeclarationEditMultiPluginTest {
    /**
     * Every seeded record and every opened editor uses this org.
     */
    static final long ORG = 11L;
    /** The default period of a new draft: last month. */
    static final Map<String, Date> PERIOD = ItpJtPlanBussiness.preTaxPeriod("month", new Date());
    /**
     * Computed once, when the class loads, from the clock, so every test shares the same
     * last-month period.
     */
    static final Date START = PERIOD.get("startDate");
    static final Date END = PERIOD.get("endDate");
    /**
     * Set by seed and read by comparison; after DataStore.clear they are stale until seed runs
     * again.
     */
    static DynamicObject org;
    static DynamicObject sys;

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    static String last(java.util.List<String> l) {
        // Throws IndexOutOfBoundsException on an empty list, so a missing notification fails the
        // test.
        return l.get(l.size() - 1);
    }

    static Date days(Date d, int n) {
        // Adds whole days of 86,400,000 ms; the long literal keeps n * 86400000L from overflowing
        // int.
        return new Date(d.getTime() + n * 86400000L);
    }

    static Date date(String s) {
        return DateUtils.stringToDate(s);
    }

    /** Org, tax system 1 (and 2), the org as taxpayer, a monthly bdzt provision plan and a tax-loss config. */
    static void seed(boolean plan, boolean taxLoss) {
        org = store("bos_org", "id", ORG, "name", "org", "enable", true);
        sys = store("bd_taxationsys", "id", 1L, "enable", true);
        DynamicObject sys2 = store("bd_taxationsys", "id", 2L, "enable", true);
        store("tctb_tax_main", "orgid", org, "istaxpayer", true, "taxationsys", sys);
        if (plan) {
            // The rule for tax system 1 covers both account-set types in tax area 5 with a monthly
            // cycle; the new-draft test expects taxareagroup "5" from it.
            DynamicObject rule = store("itp_proviston_plan", "booktype", ",bdzt,jtzt,", "taxsystem", sys, "taxarea", 5L, "taxtype", 3L, "cycle", "month");
            DynamicObject p = BusinessDataServiceHelper.newDynamicObject("tctb_provision_shareplan");
            p.set("effectdate", date("2000-01-01"));
            p.getDynamicObjectCollection("orgentity").addNew().set("org", org);
            p.getDynamicObjectCollection("ruleentity").addNew().set("rule", rule);
            // Tax system 2 gets a bdzt-only rule in area 6, so switching that system to jtzt finds
            // no plan.
            p.getDynamicObjectCollection("ruleentity").addNew().set("rule", store("itp_proviston_plan", "booktype", ",bdzt,", "taxsystem", sys2, "taxarea", 6L, "taxtype", 3L, "cycle", "month"));
            SaveServiceHelper.save(new DynamicObject[]{p});
        }
        if (taxLoss) {
            for (DynamicObject s : new DynamicObject[]{sys, sys2}) {
                // One enabled config per tax system, valid from 2000, so either system passes the
                // tax-loss check.
                store("itp_tax_losses_config", "taxationsys", s, "startdate", date("2000-01-01"), "enable", "1", "applicationscope", "1", "kssxnx", 5);
            }
        }
    }

    static DynamicObject draft(long orgId, Date start, Date end, long taxSystem, String billNo) {
        // The remarks "r-" + billNo let tests recognise the loaded draft by its comment field.
        return store("tpo_declare_main_tsd", "org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"), "skssqq", start, "skssqz", end,
                "templatetype", "sdsjt_bd", "taxsystem", BusinessDataServiceHelper.loadSingle(taxSystem, "bd_taxationsys"),
                "accountsettype", "bdzt", "isadjustperiod", false, "billno", billNo, "billstatus", "A", "remarks", "r-" + billNo);
    }

    static void cell(long entryId, String cell, String value) {
        store("tpo_declare_detail_tsd", "entryid", entryId, "cellnumber", cell, "value", value);
    }

    /** Last year's audited comparison table (hjbd unless given), with an entry row when a flag is given. */
    static DynamicObject comparison(String type, String isadjuest, long draftId) {
        // The table covers the whole calendar year before END.
        Date lastYear = DateUtils.addYear(END, -1);
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("tpo_declare_main_tsd");
        Object[] kv = {"org", org, "taxsystem", sys, "accountsettype", "bdzt", "skssqq", DateUtils.getFirstDateOfYear(lastYear),
                "skssqz", DateUtils.getLastDateOfYear(lastYear), "templatetype", "jtysbbd_bd", "billstatus", "C", "comparisontype", type, "billno", "BD-" + type};
        for (int i = 0; i < kv.length; i += 2) {
            t.set((String) kv[i], kv[i + 1]);
        }
        // Without a flag no entry row exists; the calibration test relies on saving the draft to
        // add one.
        if (isadjuest != null) {
            DynamicObject row = t.getDynamicObjectCollection("entryentity").addNew();
            row.set("isadjuest", isadjuest);
            row.set("draftid", draftId);
        }
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t;
    }

    static FormView open() {
        Map<String, Object> params = new HashMap<>();
        // The org id is passed as a String.
        params.put("orgid", String.valueOf(ORG));
        return FormHost.openForm("itp_draft", params);
    }

    static DeclareRequestModel request(FormView v) {
        // Reads the request that the editor cached as JSON.
        return JSON.parseObject(v.getPageCache().get("declarerequest"), DeclareRequestModel.class);
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> shown(FormView v) {
        // The declare page is found through the page id in the editor's cache; its showData holds
        // the shown cell values as strings.
        return JSON.parseObject(v.getView(v.getPageCache().get("declarepageid")).getPageCache().get("showData"), Map.class);
    }

    static DynamicObject main(String billNo) {
        // Returns null when no main has that number, as the overlap test asserts.
        return BusinessDataServiceHelper.loadSingle("tpo_declare_main_tsd", "id", new QFilter[]{new QFilter("billno", "=", billNo)});
    }

    @Test
    void opensANewDraftOfLastMonthWithTaxSystemOneAndANumber() {
        seed(true, true);
        FormView v = open();

        assertEquals("bdzt", v.getModel().getValue("zt_type"));
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("taxationsys")).getLong("id"));
        assertEquals(START, v.getModel().getValue("skssqq"));
        assertEquals(END, v.getModel().getValue("skssqz"));
        // The number must equal what the code rule service reads for the draft list.
        String number = ServiceFactory.getService(ICodeRuleService.class).readNumber("itp_draft_query_list", null, null);
        assertEquals(number, v.getModel().getValue("number"));
        // Calibration buttons are disabled on a new, unsaved draft.
        assertFalse(v.getEnable("adjustncs"));
        assertFalse(v.getEnable("canceladjust"));
        DeclareRequestModel r = request(v);
        // A new draft asks the declare page to refresh and carries the draft number and tax area 5
        // from the tax system 1 rule.
        assertTrue(r.getRefresh());
        assertEquals("sdsjt_bd", r.getTemplateType());
        assertEquals(number, r.getExtendParams().get("billno"));
        assertEquals("5", r.getExtendParams().get("taxareagroup"));
        assertEquals(Collections.emptyList(), v.getErrorNotifications());
    }

    @Test
    void openingNeedsATaxSystemAPlanAndATaxLossConfig() {
        store("bos_org", "id", ORG, "enable", true);
        // An org with no tax system cannot open the editor at all.
        assertThrows(KDBizException.class, ItpDeclarationEditMultiPluginTest::open);
        store("bd_taxationsys", "id", 7L, "enable", true);
        // With tax system 7 stored, the editor opens on it even though nothing else is seeded.
        assertEquals(7L, ((DynamicObject) open().getModel().getValue("taxationsys")).getLong("id"));

        DataStore.clear();
        seed(false, true);
        FormView v = open();
        // Without a plan the editor shows an error and caches no request.
        assertEquals("当前组织无可用计提方案。", v.getErrorNotifications().get(0));
        assertNull(v.getPageCache().get("declarerequest"));

        DataStore.clear();
        seed(true, false);
        v = open();
        // Without a tax-loss config it shows a tip instead, again with no request cached.
        assertEquals("当前税务组织未维护税亏设置或不在有效期内，请维护后再编制。", v.getTipNotifications().get(0));
        assertNull(v.getPageCache().get("declarerequest"));
    }

    @Test
    void fieldChangesReloadTheDraftOfTheNewValuesAndTheOrgChangeMeetsTheLicence() {
        seed(true, true);
        // Org 12 is stored as a taxpayer of tax system 1.
        store("tctb_tax_main", "orgid", store("bos_org", "id", 12L, "enable", true), "istaxpayer", true, "taxationsys", sys);
        draft(ORG, START, END, 2L, "DG-2");
        FormView v = open();

        v.getModel().setValue("org", 12L);
        v.getModel().setValue("org", 12L);
        // Each attempt to switch to org 12 raises the same error, and the org stays 11.
        assertEquals(java.util.Arrays.asList("未找到可用的纳税主体。", "未找到可用的纳税主体。"), v.getErrorNotifications());
        assertEquals(ORG, ((DynamicObject) v.getModel().getValue("org")).getLong("id"));

        v.getModel().setValue("taxationsys", 2L);
        // Switching to tax system 2 loads the stored DG-2 of the same period: its number, its
        // remarks as the comment, and no refresh.
        assertEquals("DG-2", v.getModel().getValue("number"));
        assertEquals(2L, request(v).getTaxationsys());
        assertFalse(request(v).getRefresh());
        assertEquals("r-DG-2", v.getModel().getValue("comment"));

        v.getModel().setValue("taxationsys", null);
        // Clearing the tax system is refused, and the previous value stays.
        assertEquals(2L, ((DynamicObject) v.getModel().getValue("taxationsys")).getLong("id"));

        Date prevStart = DateUtils.addMonth(START, -1);
        v.getModel().setValue("skssqq", prevStart);
        // Moving only the start breaks the monthly cycle, so the editor reports it; the end change
        // that follows completes a valid month.
        assertEquals("当前组织的计提周期为月,请修改计提期间。", last(v.getErrorNotifications()));
        v.getModel().setValue("skssqz", DateUtils.getLastDateOfMonth(prevStart));
        assertEquals(DateUtils.format(prevStart), request(v).getSkssqq());
        assertTrue(request(v).getRefresh());
        assertEquals(v.getModel().getValue("number"), request(v).getBillNo());
        // The new period has no stored draft, so a fresh number replaces DG-2 and the page
        // refreshes.
        assertFalse("DG-2".equals(request(v).getBillNo()));

        v.getModel().setValue("zt_type", "jtzt");
        // Tax system 2's only rule is bdzt, so jtzt finds no plan and the template stays sdsjt_bd.
        assertEquals("当前组织无可用计提方案。", last(v.getErrorNotifications()));
        assertEquals("sdsjt_bd", request(v).getTemplateType());
    }

    @Test
    void aSeasonalPlansNewDraftOpensOnLastQuarter() {
        seed(true, true);
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("itp_proviston_plan", "id,cycle", new QFilter[]{new QFilter("taxarea", "=", 5L)});
        // The tax system 1 rule is switched to a quarterly cycle.
        rule.set("cycle", "season");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        FormView v = open();

        Map<String, Date> quarter = ItpJtPlanBussiness.preTaxPeriod("season", new Date());
        assertEquals(quarter.get("startDate"), v.getModel().getValue("skssqq"));
        assertEquals(quarter.get("endDate"), v.getModel().getValue("skssqz"));
        assertEquals(Collections.emptyList(), v.getErrorNotifications());
    }

    @Test
    void theAdjustPeriodIsMustInput13AndTheLastDayOfLastYear() {
        seed(true, true);
        FormView v = open();
        v.getModel().setValue("isadjustperiod", true);

        // The adjust period is fixed to 13, and the field is shown and required.
        assertEquals("13", v.getModel().getValue("adjustperiod"));
        assertTrue(v.getVisible("adjustperiod"));
        assertTrue(v.isMustInput("adjustperiod"));
        String lastDay = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.addYear(new Date(), -1)));
        DeclareRequestModel r = request(v);
        // Both request dates become the last day of last year.
        assertEquals(lastDay, r.getSkssqq());
        assertEquals(lastDay, r.getSkssqz());
        assertEquals("1", r.getExtendParams().get("isadjustperiod"));
        assertEquals("13", r.getExtendParams().get("adjustperiod"));
    }

    @Test
    void theAccountSetTypeReloadsTheProvisionTemplate() {
        seed(true, true);
        FormView v = open();
        v.getModel().setValue("zt_type", "jtzt");
        // Tax system 1's rule covers jtzt, so the template becomes sdsjt_jt while the number is
        // kept.
        assertEquals("sdsjt_jt", request(v).getTemplateType());
        assertEquals("jtzt", request(v).getExtendParams().get("accountsettype"));
        assertEquals(v.getModel().getValue("number"), request(v).getBillNo());
    }

    @Test
    void savesAGoodDraftWithItsCells() {
        seed(true, true);
        FormView v = open();
        FormHost.doOperation(v, "save");

        DynamicObject m = main((String) v.getModel().getValue("number"));
        assertEquals(ORG, m.getLong("org.id"));
        assertEquals(START, m.getDate("skssqq"));
        assertEquals(1L, m.getLong("taxsystem.id"));
        assertEquals("bdzt", m.getString("accountsettype"));
        // Exactly one success notification appears, and calibration becomes visible once the draft
        // is saved.
        assertEquals(Collections.singletonList("保存成功。"), v.getSuccessNotifications());
        assertTrue(v.getVisible("adjustncs"));
    }

    @Test
    void saveRefusesBadDatesAnOverlapAndASecondTaxSystem() {
        seed(true, true);
        FormView v = open();
        // One day after START is not the first day of a month.
        v.getModel().setValue("skssqq", days(START, 1));
        FormHost.doOperation(v, "save");
        assertEquals("起始日期必须为月份第一天。", last(v.getTipNotifications()));

        v.getModel().setValue("skssqq", START);
        // One day before END is not the last day of a month.
        v.getModel().setValue("skssqz", days(END, -1));
        FormHost.doOperation(v, "save");
        assertEquals("截止日期必须为月份最后一天。", last(v.getTipNotifications()));

        // A start one year earlier makes the period span two years.
        v.getModel().setValue("skssqq", DateUtils.addYear(START, -1));
        v.getModel().setValue("skssqz", END);
        FormHost.doOperation(v, "save");
        assertEquals("计提区间不允许跨年。", last(v.getTipNotifications()));

        // DG-2 holds the same period under tax system 2.
        draft(ORG, START, END, 2L, "DG-2");
        v.getModel().setValue("skssqq", START);
        FormHost.doOperation(v, "save");
        assertEquals("同一个组织同一计提期间下只能有一个税收制度。", v.getErrorNotifications().get(0));

        DataStore.clear();
        seed(true, true);
        // DG-X lies inside the period under the same tax system, so saving is refused before
        // anything is stored.
        draft(ORG, days(START, 10), days(START, 12), 1L, "DG-X");
        v = open();
        FormHost.doOperation(v, "save");
        assertEquals("计提底稿的计提期间不允许存在交集。", v.getTipNotifications().get(0));
        // Nothing is stored and no success notification appears.
        assertNull(main((String) v.getModel().getValue("number")));
        assertTrue(v.getSuccessNotifications().isEmpty());
    }

    /** A saved new draft of the default period, its editor open. */
    static FormView savedDraft() {
        seed(true, true);
        FormView v = open();
        FormHost.doOperation(v, "save");
        return v;
    }

    @Test
    void twoNewDraftsOfOneOrgGetTwoNumbersAndAreBothStored() {
        String first = (String) savedDraft().getModel().getValue("number");
        FormView v = open();
        // Going three months back keeps the second draft from overlapping the first.
        Date start = DateUtils.addMonth(START, -3);
        v.getModel().setValue("skssqq", start);
        v.getModel().setValue("skssqz", DateUtils.getLastDateOfMonth(start));
        FormHost.doOperation(v, "save");
        // Both mains are stored and listed, first draft first, as asserted.
        assertEquals("[" + first + ", " + v.getModel().getValue("number") + "]", QueryServiceHelper.query("tpo_declare_main_tsd", "billno", null)
                .stream().map(r -> r.get("billno")).collect(java.util.stream.Collectors.toList()).toString());
        assertFalse(first.equals(v.getModel().getValue("number")));
    }

    static DynamicObject entry(DynamicObject table) {
        // Returns the first entry row of the table loaded as itp_accrualdec_than_list; fails if
        // the table has no entry row.
        return BusinessDataServiceHelper.loadSingle(table.getPkValue(), "itp_accrualdec_than_list").getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void calibrationPushesLastYearsComparisonIntoTheReportAndSaveFlagsTheTable() {
        FormView v = savedDraft();
        long draftId = main((String) v.getModel().getValue("number")).getLong("id");
        DynamicObject t = comparison("hjbd", null, 0L);
        long tid = t.getLong("id");
        // Last year's table holds payable tax jts 100 and hjs 50, a loss difference of 30, and one
        // gg dynamic row carrying 40.
        cell(tid, "dqsds_ynsds#jtysbbd_jts", "100");
        cell(tid, "dqsds_ynsds#jtysbbd_hjs", "50");
        cell(tid, "dqsds_bnmbks#jtysbbd_rtacyxj", "30");
        cell(tid, "dqsds_gg#1_1#dqsds_bbxm", "1544973716989985792");
        cell(tid, "dqsds_gg#1_1#jtysbbd_hjtz", "40");
        cell(tid, "dqsds_gg#1_1#jtysbbd_rtacyxj", "40");

        FormHost.doOperation(v, "adjustncs");
        // The loss difference of 30 lands negated as -30, the gg row's 40 lands as 40.00, and the
        // remark records RTA.
        assertEquals("-30", shown(v).get("zcycgl_kmbss#zcycgl_ncye_tz"));
        assertEquals("40.00", shown(v).get("ggxcfjs_jyqndljjzkce#je"));
        @SuppressWarnings("unchecked")
        Map<String, String> remarks = JSON.parseObject(v.getView(v.getPageCache().get("declarepageid")).getPageCache().get("remark_data"), Map.class);
        assertEquals("RTA", remarks.get("zcycgl_kmbss#zcycgl_ncye_tz"));

        FormHost.doOperation(v, "save");
        // Saving flags the table's entry as calibrated by this draft.
        assertEquals("yes", entry(t).getString("isadjuest"));
        assertEquals(draftId, entry(t).getLong("draftid"));

        // The draft is edited first and then cancelled, and the pushed cells return to 0.00.
        FormHost.doOperation(v, "edit");
        FormHost.doOperation(v, "canceladjust");
        assertEquals("0.00", shown(v).get("zcycgl_kmbss#zcycgl_ncye_tz"));
        assertEquals("0.00", shown(v).get("ggxcfjs_jyqndljjzkce#je"));
        FormHost.doOperation(v, "save");
        // Saving after a cancel clears the flag and resets the draft id.
        assertEquals("no", entry(t).getString("isadjuest"));
        assertEquals(0L, entry(t).getLong("draftid"));
    }

    static void dynCell(long entryId, String dynrowno, int index, String column, String value) {
        // Only the text before the first '#' is kept: ("zcycgl_zsxcy_cyxm#1", 1, "zcycgl_ncye_tz")
        // gives "zcycgl_zsxcy_cyxm#1#zcycgl_ncye_tz".
        store("tpo_declare_detail_tsd", "entryid", entryId, "dynrowno", dynrowno, "index", index,
                "cellnumber", dynrowno.split("#")[0] + "#" + index + "#" + column, "value", value);
    }

    /** Draft DG-1 with a gaap and a plain temporary-difference row (items I1, I2), opened; last year's hjbd table, flagged
     * for it when given, has both items on base difference rows. */
    static FormView draftWithDifferenceRows(String isadjuest) {
        seed(true, true);
        long id = draft(ORG, START, END, 1L, "DG-1").getLong("id");
        dynCell(id, "zcycgl_gaap_zsxcy_cyxm#1", 1, "zcycgl_bbxm", "I1");
        dynCell(id, "zcycgl_gaap_zsxcy_cyxm#1", 1, "zcycgl_ncye_tz", "5");
        dynCell(id, "zcycgl_zsxcy_cyxm#1", 1, "zcycgl_bbxm", "I2");
        dynCell(id, "zcycgl_zsxcy_cyxm#1", 1, "zcycgl_ncye_tz", "7");
        long tid = comparison("hjbd", isadjuest, id).getLong("id");
        cell(tid, "dqsds_ynsds#jtysbbd_jts", "100");
        cell(tid, "dqsds_ynsds#jtysbbd_hjs", "50");
        cell(tid, "dqsds_bnmbks#jtysbbd_rtacyxj", "30");
        for (int i = 1; i <= 2; i++) {
            dynCell(tid, "dqsds_zsxcy_cyxm#1", i, "dqsds_bbxm", "I" + i);
            // Sets base differences of 40 for I1 and 80 for I2.
            dynCell(tid, "dqsds_zsxcy_cyxm#1", i, "jtysbbd_rtacyxj", i * 40 + "");
        }
        return open();
    }

    @Test
    void calibrationFeedsBaseDifferenceRowsToPlainRowsOnlyAndLastYearsLossWithoutExpiry() {
        FormView v = draftWithDifferenceRows(null);
        // last month's draft: last year's loss of 100, its expiry-year cell empty
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("itp_tax_losses_config", "id,yearfrom", new QFilter[]{new QFilter("taxationsys", "=", 1L)});
        cfg.set("yearfrom", date("2000-01-01"));
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        // DG-0 runs from the month before START to the last day of the month before END.
        DynamicObject p = draft(ORG, DateUtils.addMonth(START, -1), DateUtils.getLastDateOfMonth2(DateUtils.addMonth(END, -1)), 1L, "DG-0");
        p.set("templateid", 1551997998211269632L);
        SaveServiceHelper.save(new DynamicObject[]{p});
        long prev = p.getLong("id");
        dynCell(prev, "tax_loss_jzgl_xm#1", 1, "tax_loss_cropyear", String.valueOf(DateUtils.getYearOfDate(END) - 1));
        dynCell(prev, "tax_loss_jzgl_xm#1", 1, "tax_loss_lapseyear", "");
        dynCell(prev, "tax_loss_jzgl_xm#1", 1, "tax_loss_bqbd_dncsks", "100");

        FormHost.doOperation(v, "adjustncs");
        // The plain row takes I2's base difference of 80 in place of its 7, while the gaap row
        // keeps its 5.
        assertEquals("80", shown(v).get("zcycgl_zsxcy_cyxm#1#zcycgl_ncye_tz"));
        assertEquals("5", shown(v).get("zcycgl_gaap_zsxcy_cyxm#1#zcycgl_ncye_tz"));
        // Row 2 of the loss table gets the loss difference of 30 negated, with 30.00 as its
        // closing balance.
        assertEquals("-30", shown(v).get("tax_loss_jzgl_xm#2#tax_loss_qcye_rtahj_tz"));
        assertEquals("30.00", shown(v).get("tax_loss_jzgl_xm#2#tax_loss_qmye_gnljymbksje"));

        // cancelling on a fresh editor: the empty fixed cell counts as zero
        DataStore.clear();
        // The table is already flagged "yes" for DG-1, so cancelling works without a calibration
        // in this editor.
        v = draftWithDifferenceRows("yes");
        FormHost.doOperation(v, "canceladjust");
        assertEquals("30.00", shown(v).get("zcycgl_kmbss#zcycgl_ncye_tz"));
        // Cancelling subtracts: 7 - 80 = -73.00 on the plain row, and the empty fixed cell becomes
        // 0 + 30 = 30.00.
        assertEquals("-73.00", shown(v).get("zcycgl_zsxcy_cyxm#1#zcycgl_ncye_tz"));
        assertEquals("5", shown(v).get("zcycgl_gaap_zsxcy_cyxm#1#zcycgl_ncye_tz"));
    }

    @Test
    void calibrationChecksTablesAndLaterDrafts() {
        FormView v = savedDraft();
        FormHost.doOperation(v, "adjustncs");
        // No comparison table exists yet.
        assertEquals("没有查询到符合条件的计提与申报比对表。", last(v.getErrorNotifications()));

        comparison("sdbd", null, 0L);
        // Two tables of last year exist (sdbd and hjbd), and only the hjbd table carries a value.
        DynamicObject hjbd = comparison("hjbd", null, 0L);
        cell(hjbd.getLong("id"), "dqsds_ynsds#jtysbbd_rtacyxj", "12");
        FormHost.doOperation(v, "adjustncs");
        // With a table found, the editor asks first, under callback id adjustncs.
        assertEquals("adjustncs", v.getConfirms().get(0).callBackId);
        FormHost.answerConfirm(v, "adjustncs", MessageBoxResult.Yes);
        // Answering yes pushes the hjbd table's 12, negated.
        assertEquals("-12", shown(v).get("zcycgl_kmbss#zcycgl_ncye_tz"));
        FormHost.doOperation(v, "save");
        FormHost.doOperation(v, "adjustncs");
        // After saving, a second calibration in the same year is refused.
        assertEquals("当前年度已完成校准。", last(v.getErrorNotifications()));

        // A draft starting the day after END blocks cancelling.
        draft(ORG, days(END, 1), DateUtils.getLastDateOfMonth(days(END, 1)), 1L, "DG-NEXT");
        FormHost.doOperation(v, "canceladjust");
        assertEquals("本年后续期间已存在底稿，为保持连续期间数据继承一致，请先删除本年后续期间的底稿。", last(v.getErrorNotifications()));
    }

    @Test
    void viewTableOpensTheCalibratingTableOrTheListOfThem() {
        FormView v = savedDraft();
        FormHost.doOperation(v, "viewtable");
        // No comparison table exists yet.
        assertEquals("没有查询到符合条件的计提与申报比对表。", last(v.getErrorNotifications()));

        DynamicObject t = comparison("hjbd", "yes", 1L);
        FormHost.doOperation(v, "viewtable");
        FormShowParameter one = v.getShownForms().get(0);
        assertEquals("itp_accrualdec_than", one.getFormId());
        // A single flagged table opens directly, with its pk as the entryid.
        assertEquals(t.getPkValue(), one.getCustomParam("entryid"));
        assertEquals("计提与申报比对", one.getCaption());

        comparison("sdbd", "yes", 1L);
        FormHost.doOperation(v, "viewtable");
        // A second flagged table (sdbd) makes the editor open the list instead.
        ListShowParameter list = (ListShowParameter) v.getShownForms().get(1);
        assertEquals("itp_accrualdec_than_list", list.getBillFormId());
        java.util.List<kd.bos.filter.FilterColumn> filters = FormHost.open(list, v).getCommonFilterColumns();
        // List filters default to org 11, tax system 1, bdzt and status C, in that order, followed
        // by last year's full date range.
        assertEquals("11 1 bdzt C", filters.get(0).getDefaultValue() + " " + filters.get(1).getDefaultValue() + " "
                + filters.get(2).getDefaultValue() + " " + filters.get(3).getDefaultValue());
        Date lastYear = DateUtils.addYear(END, -1);
        assertEquals(java.util.Arrays.asList(DateUtils.format(DateUtils.getFirstDateOfYear(lastYear)), DateUtils.format(DateUtils.getLastDateOfYear(lastYear))),
                filters.get(4).getDefaultValues());
    }

    @Test
    void recalcIsRefusedOnTheCalibratedDraftAndConfirmedOtherwise() {
        seed(true, true);
        store("bos_org", "id", 12L, "enable", true);
        // Org 12's draft shares the period but belongs to another org.
        draft(12L, START, END, 1L, "DG-12");
        FormView v = open();
        FormHost.doOperation(v, "save");
        long draftId = main((String) v.getModel().getValue("number")).getLong("id");
        // The table is flagged for this editor's own draft.
        DynamicObject t = comparison("hjbd", "yes", draftId);
        FormHost.doOperation(v, "recalc");
        // Recalculation is refused without a confirm.
        assertEquals("已校准的数据不允许重新计算。", last(v.getErrorNotifications()));
        assertTrue(v.getConfirms().isEmpty());

        // Once the table is deleted, recalc asks for confirmation.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("itp_accrualdec_than_list", new QFilter[]{new QFilter("id", "=", t.getPkValue())});
        FormHost.doOperation(v, "recalc");
        FormHost.answerConfirm(v, "recalc", MessageBoxResult.Yes);
        assertEquals("recalc", request(v).getCustomEvent());
        assertTrue(request(v).getRefresh());
        assertEquals("true", v.getPageCache().get("recalc"));
        // The fixed-value cache is reset, holding 0.00 for this cell.
        assertEquals("0.00", JSON.parseObject(v.getPageCache().get("fixValuecache")).get("zgjyjfjs_yqndjzkce#zgjyjfjs_je"));
    }

    @Test
    void buttonsNeedATaxpayerOrg() {
        FormView v = savedDraft();
        DynamicObject main = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id", new QFilter[]{new QFilter("orgid", "=", ORG)});
        main.set("istaxpayer", false);
        SaveServiceHelper.save(new DynamicObject[]{main});
        // With the org no longer a taxpayer, recalc returns null and shows a tip instead of asking
        // for confirmation.
        assertNull(FormHost.doOperation(v, "recalc"));
        assertEquals("该组织该税制的纳税主体未审核，无法执行当前操作。", last(v.getTipNotifications()));
        assertTrue(v.getConfirms().isEmpty());
    }

    static void assertPct(String expected, FormView v, String field) {
        // compareTo ignores scale, so "15" matches 15.00; the field name labels any failure.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) v.getModel().getValue(field)), field);
    }

    @Test
    void theShownCellsAndLastYearsEtrGiveTheEtrFields() {
        seed(true, true);
        long id = draft(ORG, START, END, 1L, "DG-1").getLong("id");
        cell(id, "sjjs_dqsdsfy_bnyjfy#sjjs_je", "25");
        cell(id, "sjjs_dysdsfy_bnyjfy#sjjs_je", "5");
        cell(id, "dqsds_sqlr_bd#dqsds_hj", "200");
        // Last year's ETR record, twelve months back, is stored as fractions.
        store("itp_draft_etr", "org", org, "taxsystem", sys, "accountsettype", "bdzt", "skssqq", DateUtils.addMonth(START, -12),
                "skssqz", DateUtils.addMonth(END, -12), "jsnyxsfl", new BigDecimal("0.10"), "jsndqsdsfy", new BigDecimal("0.05"), "jsndysdsfy", new BigDecimal("0.01"));
        FormView v = open();

        assertEquals("DG-1", v.getModel().getValue("number"));
        // Current rates come from the shown cells against 200: 25 / 200 = 12.5, 5 / 200 = 2.5, and
        // their sum is 15.
        assertPct("15", v, "yxsfl");
        assertPct("5", v, "jsnyxsfl");
        assertPct("12.5", v, "dqsdsfy");
        assertPct("7.5", v, "jsndqsdsfy");
        assertPct("2.5", v, "dysdsfy");
        assertPct("1.5", v, "jsndysdsfy");
    }

    @Test
    void aNewDraftsRequestFetchesTheReportItemsByRule() {
        seed(true, true);
        DynamicObject field = ItpFetchDataBussinessTest.field();
        // A rule item for cell sjjs_je#1, built with the fetch test's helpers.
        ItpFetchDataBussinessTest.item(ItpFetchDataBussinessTest.template(), "sjjs_je#1", "private", ORG, field);
        ItpFetchDataBussinessTest.source(ORG, DateUtils.format(START), DateUtils.format(END), "70");
        // A source after END with 1000 must not count; only the in-period 70 does.
        ItpFetchDataBussinessTest.source(ORG, DateUtils.format(days(END, 1)), DateUtils.format(days(END, 20)), "1000");
        FormView v = open();

        DeclareRequestModel r = request(v);
        // The fetched 70 reaches the request, the shown page and, after save, the stored detail
        // cell.
        assertEquals("70", r.getBusinessMap().get("sjjs_je#1"));
        assertEquals("sjjt", r.getExtendParams().get("draftpurpose"));
        assertEquals(1L, r.getTaxationsys());
        assertEquals("70", shown(v).get("sjjs_je#1"));
        FormHost.doOperation(v, "save");
        DynamicObject saved = QueryServiceHelper.queryOne("tpo_declare_detail_tsd", "value",
                new QFilter[]{new QFilter("entryid", "=", main(r.getBillNo()).getPkValue()), new QFilter("cellnumber", "=", "sjjs_je#1")});
        assertEquals("70", saved.getString("value"));
    }

    @Test
    void theDraftListDefaultsItsFiltersAndOpensARowReadOnlyInTheEditor() {
        seed(true, true);
        DynamicObject d = draft(ORG, START, END, 1L, "DG-1");
        d.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{d});
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(ORG));
        // Dates and nolimit are passed as strings.
        params.put("skssqq", "2025-01-01");
        params.put("skssqz", "2025-03-31");
        params.put("nolimit", "false");
        FormView list = FormHost.openList("tpo_declare_main_tsd", params);

        assertEquals("11", list.getCommonFilterColumns().get(0).getDefaultValue());
        assertEquals("1", list.getCommonFilterColumns().get(1).getDefaultValue());
        // The tax system filter is required.
        assertTrue(((kd.bos.filter.CommonFilterColumn) list.getCommonFilterColumns().get(1)).isMustInput());
        assertEquals(java.util.Arrays.asList("2025-01-01", "2025-03-31"), list.getCommonFilterColumns().get(2).getDefaultValues());

        FormShowParameter p = FormHost.showBill(list, d.getPkValue());
        assertEquals("itp_draft", p.getFormId());
        // Opening a row passes its status and remarks to the editor.
        assertEquals("B", p.getCustomParam("papers_status"));
        assertEquals("r-DG-1", p.getCustomParam("comment"));
        FormView v = FormHost.open(p, list);
        assertEquals("DG-1", v.getModel().getValue("number"));
        assertEquals(START, v.getModel().getValue("skssqq"));
        assertEquals("B", v.getModel().getValue("papers_status"));
        assertEquals("r-DG-1", v.getModel().getValue("comment"));
        // An existing draft opens without a refresh.
        assertFalse(request(v).getRefresh());
    }

    @Test
    void anAdjustPeriodRowOpensFromTheListOnItsOwnPeriodAndCells() {
        seed(true, true);
        // The last day of the year two years back is used as both dates.
        Date day = DateUtils.getLastDateOfYear(DateUtils.addYear(new Date(), -2));
        DynamicObject d = draft(ORG, day, day, 1L, "DG-13");
        d.set("isadjustperiod", true);
        d.set("adjustperiod", "13");
        SaveServiceHelper.save(new DynamicObject[]{d});
        cell(d.getLong("id"), "sjjs_je#1", "70");
        FormView list = FormHost.openList("tpo_declare_main_tsd", null);
        FormView v = FormHost.open(FormHost.showBill(list, d.getPkValue()), list);

        assertEquals(day, v.getModel().getValue("skssqq"));
        assertEquals(day, v.getModel().getValue("skssqz"));
        assertEquals("DG-13", v.getModel().getValue("number"));
        // The stored cell is shown, so the draft loads on its own period rather than a new
        // default.
        assertEquals("70", shown(v).get("sjjs_je#1"));
    }
}
