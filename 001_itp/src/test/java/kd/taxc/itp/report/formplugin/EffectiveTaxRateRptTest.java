/*
 * Tests the effective-tax-rate report form and the draft remark form. Before each test the store
 * is reseeded with two enabled tax orgs and one tax system, and the jtsdshjsbd app parameter is
 * cleared. Drafts are declare mains that carry a template number, a period end and a comparison
 * type, and their values sit in detail cells keyed by cell number. The report is driven by setting
 * the tax system, orgs, period and account set type on the form model and then querying it. The
 * tests cover computed row values, defaults, column hiding, the remark and drill-down pages,
 * remark saving with its operation log, and refused queries.
 */
package kd.taxc.itp.report.formplugin;

import static kd.taxc.itp.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** The effective-tax-rate report (itp_effective_taxrate_rpt) and the draft remark form (itp_draft_remark). */
class EffectiveTaxRateRptTest {
    private static final String RPT = "itp_effective_taxrate_rpt";

    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject taxSys;
    /**
     * Maps template numbers to records, so every draft of one template points at the same
     * tpo_template id; each test instance gets its own map, which starts empty.
     */
    private final Map<String, Object> templates = new HashMap<>();

    @BeforeEach
    void seed() {
        DataStore.clear();
        // Cleared so that only the tests that set it get comparison adjustments; the fkbd test
        // shows that without it every last-year adjustment is 0.00.
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", null, null);
        orgA = store("bos_org", "number", "01", "name", "甲公司");
        orgB = store("bos_org", "number", "02", "name", "乙公司");
        store("tctb_org_entity", "org", orgA, "enable", true);
        store("tctb_org_entity", "org", orgB, "enable", true);
        taxSys = store("bd_taxationsys", "number", "CHN");
    }

    private long draft(DynamicObject org, String template, String skssqz, String comparisonType, String remarks, Object... more) {
        // computeIfAbsent stores a template only the first time its number is seen within a test.
        Object tpl = templates.computeIfAbsent(template, t -> store("tpo_template", "number", t).getPkValue());
        DynamicObject d = store("tpo_declare_main_tsd", "billno", "DG-" + org.getString("number"), "org", org,
                "taxsystem", taxSys, "skssqz", DateUtils.stringToDate(skssqz), "templateid", tpl,
                "comparisontype", comparisonType, "remarks", remarks);
        // Extra fields arrive as name/value pairs, and the draft is saved again so that they
        // persist.
        for (int i = 0; i < more.length; i += 2) {
            d.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{d});
        return (Long) d.getPkValue();
    }

    /** Cells "cellnumber=value"; "dynrow:index:cellnumber=value" for a dynamic row. */
    private static void cells(long draftId, String... cells) {
        for (String c : cells) {
            // Worked example: "dqsds_gaaptz_cyxm#1:1:g#dqsds_bbxm=5" splits on "=" into a key and
            // "5". The key then splits on ":" into dqsds_gaaptz_cyxm#1 as dynrowno, 1 as index and
            // g#dqsds_bbxm as cellnumber. A key without ":" gives only a cellnumber, with null
            // dynrowno and index.
            String[] kv = c.split("=");
            String[] dyn = kv[0].split(":");
            store("tpo_declare_detail_tsd", "entryid", draftId, "cellnumber", dyn[dyn.length - 1], "value", kv[1],
                    "dynrowno", dyn.length > 1 ? dyn[0] : null, "index", dyn.length > 1 ? dyn[1] : null);
        }
    }

    private FormView report(String accountSetType, DynamicObject... orgs) {
        FormView v = FormHost.openForm(RPT, null);
        v.getModel().setValue("taxationsys", taxSys.getPkValue());
        Object[] ids = new Object[orgs.length];
        for (int i = 0; i < orgs.length; i++) {
            ids[i] = orgs[i].getPkValue();
        }
        v.getModel().setValue("orgs", ids);
        // The period end is mid-June, yet drafts ending 2026-06-30 are reported from this form, so
        // the report does not match on the exact date.
        v.getModel().setValue("skssqz", DateUtils.stringToDate("2026-06-15"));
        v.getModel().setValue("accountsettype", accountSetType);
        return v;
    }

    private static void assertRow(DynamicObject row, String fields, Object... values) {
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            // Strings shaped like "1000.00" become BigDecimal, and BigDecimal.equals compares
            // scale, so the report must hold amounts at two decimals; percentage strings such as
            // "25.00%" and other values are compared as they are.
            Object expected = values[i] instanceof String && ((String) values[i]).matches("-?\\d+\\.\\d\\d")
                    ? new BigDecimal((String) values[i]) : values[i];
            assertEquals(expected, row.get(names[i]), names[i]);
        }
    }

    @Test
    void reportRowsPerOrgFromItsDraftEtrAndLastYearsComparison() {
        // With tsbd, one comparison of type sdhjbd supplies both the sjtz and the hjtz
        // adjustments.
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", null, "tsbd");
        // Only GAAP rows whose bbxm is this fetch item count toward the deferred adjustments. The
        // row with bbxm 999 and sjtz 1000 is left out; if it were included, the actual adjustment
        // would be (100+40+1000)*0.15 = 171.00 instead of 21.00.
        DynamicObject gaap = store("itp_fetchitem", "number", "GAAP-1", "biztype", store("itp_biztype", "number", "YWLB0004"));
        long a = draft(orgA, "INCOME-TAX-ADJ-JT", "2026-06-30", null, "说明A");
        // zmtz 5.004 appears in the report as 5.00, rounded to two decimals.
        cells(a, "dqsds_sqlr_jt#dqsds_hj=1000", "dqsds_sqlr_bd#dqsds_hj=900", "sjjs_dqsdsfy_bnyjfy#sjjs_je=250",
                "sjjs_dqsdsfy_zmyjt#sjjs_je=60", "sjjs_dqsdsfy_zmtz#sjjs_je=5.004", "sjjs_dqsdsfy_bqtz#sjjs_je=3",
                "sjjs_dysdsfy_bnyjfy#sjjs_je=30", "sjjs_dysdsfy_zmyjt#sjjs_je=7", "sjjs_dysdsfy_zmtz#sjjs_je=2",
                "sjjs_dysdsfy_bqtz#sjjs_je=1");
        // ETR fractions are shown as percentages at two decimals: 0.25 becomes 25.00% and 0.28123
        // becomes 28.12%.
        store("itp_draft_etr", "draftid", a, "dqsdsfy", new BigDecimal("0.25"), "jsndqsdsfy", new BigDecimal("0.2"),
                "dysdsfy", new BigDecimal("0.03"), "jsndysdsfy", new BigDecimal("0.01"),
                "yxsfl", new BigDecimal("0.28123"), "jsnyxsfl", new BigDecimal("0.21"));
        // This prior-year draft ending 2025-12-31 supplies the 15 that the deferred adjustments
        // use as a 15% rate.
        cells(draft(orgA, "INCOME-TAX-ADJ-JT", "2025-12-31", null, null), "dysds_dysdsl#dysds_snqnjts=15");
        // dqsdsfy_snsjtz and dqsdsfy_snhjtz take the sjynsdse cells, 10 and 20, directly without
        // applying the rate.
        long than = draft(orgA, "PRO-DECLARE-THAN-JT", "2025-12-31", "sdhjbd", null);
        cells(than, "dqsds_sjynsdse#jtysbbd_sjtz=10", "dqsds_sjynsdse#jtysbbd_hjtz=20",
                "dqsds_zsxcy#jtysbbd_sjtz=100", "dqsds_zsxcy#jtysbbd_hjtz=200",
                "dqsds_gaaptz_cyxm#1:1:g#dqsds_bbxm=" + gaap.getPkValue(), "dqsds_gaaptz_cyxm#1:1:g#jtysbbd_sjtz=40",
                "dqsds_gaaptz_cyxm#1:1:g#jtysbbd_hjtz=8",
                "dqsds_gaaptz_cyxm#1:2:g#dqsds_bbxm=999", "dqsds_gaaptz_cyxm#1:2:g#jtysbbd_sjtz=1000");
        // another year's comparison is not read
        cells(draft(orgA, "PRO-DECLARE-THAN-JT", "2024-12-31", "sdhjbd", null), "dqsds_sjynsdse#jtysbbd_sjtz=77");
        long b = draft(orgB, "INCOME-TAX-ADJ-JT", "2026-06-30", null, null);
        cells(b, "sjjs_dqsdsfy_bnyjfy#sjjs_je=80");

        // orgB is passed first, but row 1 is orgA's draft a, so the row order does not follow the
        // order of the org selection.
        ReportList list = FormHost.queryReport(report("jtzt", orgB, orgA));

        // There is one row per selected org; the 2025 drafts and comparisons are read only as last
        // year's data and give no rows of their own.
        assertEquals(2, list.getRowCount());
        // 上年递延税率 15% ; 递延上年实际调整 (100+40)*0.15, 汇算调整 (200+8)*0.15
        assertRow(list.getRowData(1), "sbbid,orgname,orgnumer,zt_type,sqlr,dqsdsfy_bnfy,dqsdsfy_snsjtz,dqsdsfy_snhjtz,"
                        + "dqsdsfy_zmyjt,dqsdsfy_zmtz,dqsdsfy_bqtz,dqsdsfy,jsndqsdsfy,dysdsfy_bnfy,dysdsfy_snsjtz,"
                        + "dysdsfy_snhjtz,dysdsfy_zmyjt,dysdsfy_zmtz,dysdsfy_bqtz,dysdsfy,jsndysdsfy,yxsfl,jsnyxsfl,remarks",
                a, "甲公司", "01", "jtzt", "1000.00", "250.00", "10.00", "20.00", "60.00", "5.00", "3.00", "25.00%", "20.00%",
                "30.00", "21.00", "31.20", "7.00", "2.00", "1.00", "3.00%", "1.00%", "28.12%", "21.00%", "说明A");
        // 无上年数据: 调整为 0, 无 ETR 行
        assertRow(list.getRowData(2), "sbbid,orgname,sqlr,dqsdsfy_bnfy,dqsdsfy_snsjtz,dqsdsfy_snhjtz,dysdsfy_snsjtz,"
                        + "dysdsfy_snhjtz,yxsfl,remarks",
                b, "乙公司", null, "80.00", "0.00", "0.00", "0.00", "0.00", null, null);
    }

    private static List<String> hiddenColumns(ReportList list) {
        List<String> out = new ArrayList<>();
        for (AbstractReportColumn c : list.getColumns()) {
            // Column groups are flattened one level so that hidden children of a group are found;
            // top-level columns are checked directly.
            for (AbstractReportColumn x : c instanceof ReportColumnGroup ? ((ReportColumnGroup) c).getChildren() : Collections.singletonList(c)) {
                if (((ReportColumn) x).isHide()) {
                    out.add(((ReportColumn) x).getFieldKey());
                }
            }
        }
        return out;
    }

    private static DynamicObject draftOf(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tpo_declare_main_tsd");
    }

    @Test
    void reportFormDefaultsLimitsOrgsHidesColumnsOpensRemarkAndDraftPage() {
        // The current org is orgB, which the form takes as its default org.
        RequestContext.get().setOrgId((Long) orgB.getPkValue());
        Date modified = DateUtils.stringToDate("2026-07-01");
        long a = draft(orgA, "INCOME-TAX-ADJ-JT", "2026-06-30", null, "说明A", "skssqq", DateUtils.stringToDate("2026-01-01"),
                "billstatus", "A", "accountsettype", "jtzt", "datatype", "1", "modifytime", modified,
                "templatetype", store("bdtaxr_template_type", "number", "sdsjt_jt"));
        long b = draft(orgB, "INCOME-TAX-ADJ-JT", "2026-06-30", null, "说明B");
        // Org 03 has no tctb_org_entity record, so its draft falls outside the permitted orgs and
        // appears in neither the picker filter nor the report.
        draft(store("bos_org", "number", "03", "name", "非税务组织"), "INCOME-TAX-ADJ-JT", "2026-06-30", null, null);

        FormView v = FormHost.openForm(RPT, null);
        LocalDate firstOfLastMonth = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        // The default period end is the first day of the previous month relative to today, so the
        // expectation is computed from LocalDate.now rather than fixed.
        assertEquals(firstOfLastMonth.toString(), DateUtils.format((Date) v.getModel().getValue("skssqz")));
        assertEquals(Collections.singletonList(orgB.getPkValue()), v.getModel().getValue("orgs"));
        BeforeF7SelectEvent f7 = FormHost.f7(v, "orgs", -1);
        assertTrue(((ListShowParameter) f7.getFormShowParameter()).isMultiSelect());
        // The org picker is limited by an id-in filter over the enabled tax orgs, here orgA and
        // orgB in that order.
        QFilter permitted = f7.getCustomQFilters().get(0);
        assertEquals("id in " + Arrays.asList(orgA.getPkValue(), orgB.getPkValue()),
                permitted.getProperty() + " " + permitted.getCP() + " " + permitted.getValue());

        // An empty org selection reports every permitted org: both a and b come back, but the
        // draft of org 03 does not.
        v.getModel().setValue("orgs", new Object[0]);
        v.getModel().setValue("taxationsys", taxSys.getPkValue());
        v.getModel().setValue("skssqz", DateUtils.stringToDate("2026-06-01"));
        v.getModel().setValue("accountsettype", "jtzt");
        ReportList list = FormHost.queryReport(v);
        assertEquals(2, list.getRowCount());
        assertEquals(Arrays.asList(a, b), Arrays.asList(list.getRowData(1).get("sbbid"), list.getRowData(2).get("sbbid")));
        // Without showrtaadj, the id column and the four last-year adjustment columns are hidden.
        assertEquals(Arrays.asList("sbbid", "dqsdsfy_snsjtz", "dqsdsfy_snhjtz", "dysdsfy_snsjtz", "dysdsfy_snhjtz"), hiddenColumns(list));

        // The remarks operation reads the selected row; for row 2 the modal receives draft b's id
        // as a string and its current remarks.
        list.getEntryState().setSelectedRows(2);
        FormHost.doOperation(v, "remarks");
        FormShowParameter remark = v.getShownForms().get(1);
        assertEquals("itp_draft_remark", remark.getFormId());
        assertEquals(ShowType.Modal, remark.getOpenStyle().getShowType());
        assertEquals(String.valueOf(b), remark.getCustomParam("sbbid"));
        assertEquals("说明B", remark.getCustomParam("remarks"));
        // Opening the remark form with the report view as its parent lets its confirm write the
        // new remarks back into row 2 of the list.
        FormView remarkView = FormHost.open(remark, v);
        remarkView.getModel().setValue("remarks", "已复核");
        FormHost.doOperation(remarkView, "confirm");
        remarkView.close();
        assertEquals("已复核", list.getRowData(2).get("remarks"));

        // Clicking orgname on row 1 opens draft a read-only in a new tab. Dates are passed as
        // yyyy-MM-dd and ids as strings, and the remarks are passed both as comment and as
        // remarks.
        FormHost.hyperLinkClick(v, "reportlistap", "orgname", 1);
        FormShowParameter page = v.getShownForms().get(2);
        assertEquals("itp_draft", page.getFormId());
        assertEquals(ShowType.MainNewTabPage, page.getOpenStyle().getShowType());
        Map<String, Object> expected = new HashMap<>();
        String[] kv = {"entryid", String.valueOf(a), "billno", "DG-01", "orgid", String.valueOf(orgA.getPkValue()),
                "orgname", "甲公司", "skssqq", "2026-01-01", "skssqz", "2026-06-30", "from", "history", "datatype", "1",
                "comment", "说明A", "papers_status", "A", "zt_type", "jtzt", "remarks", "说明A"};
        for (int i = 0; i < kv.length; i += 2) {
            expected.put(kv[i], kv[i + 1]);
        }
        // Among the expected parameters, only readonly, modifytime and taxationsys are not
        // strings.
        expected.put("readonly", true);
        expected.put("modifytime", modified);
        expected.put("taxationsys", taxSys.getPkValue());
        assertEquals(expected, page.getCustomParams());
    }

    @Test
    void draftRemarkSavesChangedRemarksWithModifierAndLogsTheConfirm() {
        // User 7 is what confirm stores as the draft's modifier.
        RequestContext.get().setCurrUserId(7L);
        long a = draft(orgA, "INCOME-TAX-ADJ-JT", "2026-06-30", null, "旧备注");
        Map<String, Object> params = new HashMap<>();
        params.put("sbbid", String.valueOf(a));
        params.put("remarks", "旧备注");
        FormView v = FormHost.openForm("itp_draft_remark", params);
        assertEquals("旧备注", v.getModel().getValue("remarks"));

        v.getModel().setValue("remarks", "新备注");
        FormHost.doOperation(v, "confirm");

        DynamicObject d = draftOf(a);
        assertEquals("新备注", d.getString("remarks"));
        assertEquals(7L, d.getLong("modifier"));
        assertNotNull(d.getDate("modifytime"));
        // The operation log records the confirm under the report entity, with the draft's bill
        // number DG-01 in its description.
        DynamicObject log = QueryServiceHelper.queryOne("bos_log_operation", "appid,entity,opname,opdescription", null);
        assertEquals("sdsjt|itp_effective_taxrate_rpt|备注|计提底稿编号:DG-01,备注成功", String.join("|",
                log.getString("appid"), log.getString("entity"), log.getString("opname"), log.getString("opdescription")));
    }

    @Test
    void reportReadsSeparateComparisonsForFkbdAndNoneWithoutTheParameter() {
        // With fkbd, the actual adjustments come from the sdbd comparison and the reconciled ones
        // from the hjbd comparison; sdbd's hjtz of 555 is ignored, since dqsdsfy_snhjtz is 20 from
        // hjbd.
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", null, "fkbd");
        DynamicObject gaap = store("itp_fetchitem", "number", "GAAP-1", "biztype", store("itp_biztype", "number", "YWLB0004"));
        // For bdzt, the sqlr column shows the dqsds_sqlr_bd value 900, whereas the jtzt test reads
        // dqsds_sqlr_jt's 1000.
        cells(draft(orgA, "INCOME-TAX-ADJ-BD", "2026-06-30", null, null), "dqsds_sqlr_jt#dqsds_hj=1000", "dqsds_sqlr_bd#dqsds_hj=900");
        cells(draft(orgA, "PRO-DECLARE-THAN-BD", "2025-12-31", "sdbd", null), "dqsds_sjynsdse#jtysbbd_sjtz=10",
                "dqsds_sjynsdse#jtysbbd_hjtz=555", "dqsds_zsxcy#jtysbbd_sjtz=100",
                "dqsds_gaaptz_cyxm#1:1:g#dqsds_bbxm=" + gaap.getPkValue(), "dqsds_gaaptz_cyxm#1:1:g#jtysbbd_sjtz=40");
        cells(draft(orgA, "PRO-DECLARE-THAN-BD", "2025-12-31", "hjbd", null), "dqsds_sjynsdse#jtysbbd_hjtz=20",
                "dqsds_zsxcy#jtysbbd_hjtz=200", "dqsds_gaaptz_cyxm#1:1:g#dqsds_xmmc=境外资产",
                "dqsds_gaaptz_cyxm#1:1:g#dqsds_bbxm=" + gaap.getPkValue(), "dqsds_gaaptz_cyxm#1:1:g#jtysbbd_hjtz=8");
        FormView v = report("bdzt", orgA);
        String fields = "zt_type,sqlr,dqsdsfy_snsjtz,dqsdsfy_snhjtz,dysdsfy_snsjtz,dysdsfy_snhjtz";

        // 默认递延税率 25%: (100+40)*0.25, (200+8)*0.25; the GAAP row's text cell does not drop its amount
        assertRow(FormHost.queryReport(v).getRowData(1), fields, "bdzt", "900.00", "10.00", "20.00", "35.00", "52.00");
        // 上年递延税率 12.5%: (100+40)*0.125, (200+8)*0.125
        cells(draft(orgA, "INCOME-TAX-ADJ-BD", "2025-12-31", null, null), "dysds_dysdsl#dysds_snqnjts=12.5");
        assertRow(FormHost.queryReport(v).getRowData(1), fields, "bdzt", "900.00", "10.00", "20.00", "17.50", "26.00");

        // Clearing the parameter zeroes all four adjustments, even though both comparisons are
        // still stored.
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", null, null);
        assertRow(FormHost.queryReport(v).getRowData(1), fields, "bdzt", "900.00", "0.00", "0.00", "0.00", "0.00");
    }

    @Test
    void reportFormRefusesQueryWithoutTaxSystemPeriodOrAccountSetType() {
        for (String field : new String[]{"taxationsys", "skssqz", "accountsettype"}) {
            // Each iteration uses a freshly filled form, so exactly one required value is missing
            // per query, and a null result means the query was refused.
            FormView v = report("jtzt", orgA);
            v.getModel().setValue(field, null);
            assertNull(FormHost.queryReport(v), field);
        }
    }

    @Test
    void reportFormDefaultsToFirstPermittedOrgAndShowsAdjustmentColumnsWhenAsked() {
        // The current org 03 is not an enabled tax org, so the form falls back to orgA.
        RequestContext.get().setOrgId((Long) store("bos_org", "number", "03").getPkValue());
        draft(orgA, "INCOME-TAX-ADJ-JT", "2026-06-30", null, null);
        FormView v = FormHost.openForm(RPT, null);
        assertEquals(Collections.singletonList(orgA.getPkValue()), v.getModel().getValue("orgs"));

        v = report("jtzt", orgA);
        // showrtaadj unhides the four adjustment columns, leaving only sbbid hidden.
        v.getModel().setValue("showrtaadj", true);
        assertEquals(Collections.singletonList("sbbid"), hiddenColumns(FormHost.queryReport(v)));
    }

    @Test
    void reportFormAsksForARowToRemarkAndOpensNothingFromOtherCells() {
        draft(orgA, "INCOME-TAX-ADJ-JT", "2026-06-30", null, null);
        FormView v = report("jtzt", orgA);
        FormHost.queryReport(v);

        // Running remarks with no selected row shows the prompt, and a hyperlink on sqlr rather
        // than orgname opens no page.
        FormHost.doOperation(v, "remarks");
        FormHost.hyperLinkClick(v, "reportlistap", "sqlr", 1);

        assertEquals(Collections.singletonList("请选择一条数据备注。"), v.getErrorNotifications());
        assertTrue(v.getShownForms().isEmpty());
    }

    @Test
    void draftRemarkLogsWithoutSavingUnchangedRemarksAndDoesNothingForAnUnknownDraft() {
        long a = draft(orgA, "INCOME-TAX-ADJ-JT", "2026-06-30", null, "旧备注");
        Map<String, Object> params = new HashMap<>();
        params.put("sbbid", String.valueOf(a));
        params.put("remarks", "旧备注");
        // Confirming unchanged remarks writes the log but skips the save, so modifytime stays
        // null.
        FormHost.doOperation(FormHost.openForm("itp_draft_remark", params), "confirm");
        assertNull(draftOf(a).get("modifytime"));
        assertEquals(1, QueryServiceHelper.query("bos_log_operation", "id", null).size());

        // An id with no matching draft writes no log, so the count stays at 1.
        params.put("sbbid", "404");
        FormHost.doOperation(FormHost.openForm("itp_draft_remark", params), "confirm");
        assertEquals(1, QueryServiceHelper.query("bos_log_operation", "id", null).size());
    }
}
