/*
 * Checks the formulas each dynamic custom-formula plugin returns from queryByDeclareRequestModel
 * for a given request and set of dynamic rows. Each test seeds plans or drafts in the cleared
 * DataStore, builds DynamicRowModels from key/value maps, and runs one or more plugins over them.
 * The formulas helper turns the result into a sorted key-to-formula map to compare against
 * expected strings. Some plugins also write values into the passed row maps, and the first test
 * asserts those too. Changing a request flag and querying again shows which formulas depend on it.
 */
package kd.taxc.itp.formplugin.fetchdata;

import static kd.taxc.itp.formplugin.fetchdata.Seed.ORG;
import static kd.taxc.itp.formplugin.fetchdata.Seed.d;
import static kd.taxc.itp.formplugin.fetchdata.Seed.obj;
import static kd.taxc.itp.formplugin.fetchdata.Seed.row;
import static kd.taxc.itp.formplugin.fetchdata.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** D12: the custom formulas the template engine gets for the dynamic rows it passes (queryByDeclareRequestModel). */
class CustomFormulaPluginsTest {
    /**
     * Column prefix of the zsxcy difference rows. A cell key is this plus a column name, and a
     * dynamic row number is this plus "1".
     */
    private static final String ZSXCY = "zcycgl_zsxcy_cyxm#";

    @BeforeEach
    void clear() {
        // Each test seeds its own plans and drafts, so saved objects must not carry over between
        // tests.
        DataStore.clear();
    }

    /**
     * Builds a map from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, String> m(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @SafeVarargs
    static DynamicRowModel dyn(String dynRowNo, Map<String, String>... rows) {
        DynamicRowModel model = new DynamicRowModel();
        model.setDynRowNo(dynRowNo);
        // Copies the rows into an ArrayList, because Arrays.asList alone gives a fixed-size list.
        model.setRowList(new ArrayList<>(Arrays.asList(rows)));
        return model;
    }

    /** Formula key -> formula, sorted. */
    static Map<String, String> formulas(AbstractDynamicCustomFormulaPlugin plugin, DeclareRequestModel request, DynamicRowModel... dyns) {
        // A TreeMap keeps keys sorted, so a failing comparison prints them in order. Map equality
        // itself does not depend on order.
        Map<String, String> out = new TreeMap<>();
        for (Map.Entry<String, FormulaVo> e : plugin.queryByDeclareRequestModel(request, Arrays.asList(dyns)).entrySet()) {
            // Every returned FormulaVo must carry the same key it is stored under, so checking the
            // key here lets the tests compare only formulas.
            assertEquals(e.getKey(), e.getValue().getFormulaKey());
            out.put(e.getKey(), e.getValue().getFormula());
        }
        return out;
    }

    /** Item 21 is unconfirmed from {@code start} on (open end) for the org. */
    private static void plan(String start) {
        // The plan is enabled and belongs to tax system 1. It has a start date and no end date.
        DynamicObject p = obj("itp_notconfirm_dysds_plan", "enable", true, "taxationsys", 1L, "startdate", d(start));
        row(p, "entryentity_org", "org", ORG);
        // The plan is saved once, after both its org row and its item row are added.
        save(row(p, "entryentity_item", "fetchitem", save("itp_fetchitem", "id", 21L)));
    }

    private static String rate(String cell, String column) {
        // Expected rate formula: the cell times the named column of the dysds_dysdsl rate row,
        // divided by 100, formatted to two decimals.
        return "DataFormatUtils.decimalFormat({Q[" + cell + "]} * {Q[dysds_dysdsl#" + column + "]} / 100  ,'#.00')";
    }

    @Test
    void unconfirmedDeferredTaxItemsGetRateFormulasAndOthersKeepTheirValue() {
        // The open plan from 2023-01-01 covers the 2024 Q1 request, so item 21 counts as
        // unconfirmed.
        plan("2023-01-01");
        DeclareRequestModel request = Seed.request("2024-01-01", "2024-03-31", "isShowWqr", "true");
        request.getExtendParams().put("accountsettype", "bdzt");
        // Zsxcy row 1 is item 21 and carries confirmed (40, 4) and unconfirmed (8, 1) deferred-tax
        // amounts. Row 2 is item 22, which is not in the plan.
        DynamicRowModel zsxcy = dyn(ZSXCY + "1", m(ZSXCY + "zcycgl_bbxm", "21", ZSXCY + "zcycgl_dysds_snnmye", "40",
                ZSXCY + "dysds_snqnjit", "4", ZSXCY + "zcycgl_dysdswqr_snnmye", "8", ZSXCY + "dysdswqr_snqnjit", "1"),
                m(ZSXCY + "zcycgl_bbxm", "22"));
        // The two difference tables each start with two empty rows.
        DynamicRowModel sh = dyn("dysds_zsxcy_sh_xm#1", m(), m());
        DynamicRowModel wqr = dyn("dysdswqr_zsxcy_sh_xm#1", m(), m());

        Map<String, String> ncye = formulas(new ItpDysdsWqrDynamicCustomFormulaPlugin(), request, zsxcy, sh, wqr);
        Map<String, String> bnbd = formulas(new ItpDysdsWqrBnbdDynamicCustomFormulaPlugin(), request, zsxcy, sh, wqr);

        Map<String, String> expected = new TreeMap<>();
        // Row 1 holds the planned item 21, so it gets a rate formula over zsxcy row 1's ncye_tz
        // cell.
        expected.put("dysdswqr_zsxcy_sh_xm#1#dysds_ncye_tz", rate(ZSXCY + "1#zcycgl_ncye_tz", "dysds_ncye_tz"));
        // Item 22 is not planned, so row 2's formula just refers back to its own cell.
        expected.put("dysdswqr_zsxcy_sh_xm#2#dysds_ncye_tz", "{P[dysdswqr_zsxcy_sh_xm#2#dysds_ncye_tz]}");
        assertEquals(expected, ncye);
        // with only one of the two difference tables, the other table's unconfirmed rows get no formula
        assertEquals(expected, formulas(new ItpDysdsWqrDynamicCustomFormulaPlugin(), request, zsxcy, wqr, dyn("dqsdswqr_gaapzsxcy_sh_xm#1", m())));
        String g = "zcycgl_gaap_zsxcy_cyxm#";
        // With only gaap zsxcy rows and the gaap unconfirmed table, only that table gets a
        // formula, even though wqr is passed as well.
        assertEquals(m("dqsdswqr_gaapzsxcy_sh_xm#1#dysds_ncye_tz", rate(g + "1#zcycgl_ncye_tz", "dysds_ncye_tz")), formulas(
                new ItpDysdsWqrDynamicCustomFormulaPlugin(), request, dyn(g + "1", m(g + "zcycgl_bbxm", "21")), dyn("dqsdswqr_gaapzsxcy_sh_xm#1", m()), wqr));
        // After the calls above, sh row 0 holds zsxcy row 1's confirmed amounts (40 and 4) under
        // sh's own column keys.
        assertEquals(m("dysds_zsxcy_sh_xm#dysds_ncye_snmye", "40", "dysds_zsxcy_sh_xm#dysds_snqnjts", "4"), sh.getRowList().get(0));
        // Wqr row 0 gets the unconfirmed amounts 8 and 1 in the same way.
        assertEquals(m("dysdswqr_zsxcy_sh_xm#dysds_ncye_snmye", "8", "dysdswqr_zsxcy_sh_xm#dysds_snqnjts", "1"), wqr.getRowList().get(0));
        expected.clear();
        for (String col : new String[]{"dysds_bnbd_tz", "dysds_bnbd_zdqs"}) {
            // substring(6) strips "dysds_". For example, "dysds_bnbd_tz" becomes "bnbd_tz", so the
            // cell is ZSXCY + "1#zcycgl_bnbd_tz".
            expected.put("dysdswqr_zsxcy_sh_xm#1#" + col, rate(ZSXCY + "1#zcycgl_" + col.substring(6), col));
            expected.put("dysdswqr_zsxcy_sh_xm#2#" + col, "{P[dysdswqr_zsxcy_sh_xm#2#" + col + "]}");
        }
        assertEquals(expected, bnbd);

        // With isShowWqr false, the bnbd plugin returns no formulas at all.
        request.getBusinessMap().put("isShowWqr", "false");
        assertTrue(formulas(new ItpDysdsWqrBnbdDynamicCustomFormulaPlugin(), request, zsxcy, sh, wqr).isEmpty());
    }

    @Test
    void itemsConfirmedAgainTakeTheirUnconfirmedPeriodsAmountAndZeroWhereThatDraftHasNoRowForThem() {
        // The plan covers only 2024 Q1 and holds items 21 and 22. The Q2 request below therefore
        // finds both items confirmed again.
        DynamicObject p = obj("itp_notconfirm_dysds_plan", "enable", true, "taxationsys", 1L, "startdate", d("2024-01-01"), "enddate", d("2024-03-31"));
        row(p, "entryentity_org", "org", ORG);
        row(p, "entryentity_item", "fetchitem", save("itp_fetchitem", "id", 21L));
        save(row(p, "entryentity_item", "fetchitem", save("itp_fetchitem", "id", 22L)));
        // The Q1 draft has a zsxcy row only for item 22, with bnbd_zdqs 8, and a dqsds_sl
        // bndb_zdqs rate of 25.
        long q1 = Seed.draft("2024-01-01", "2024-03-31", false, null);
        Seed.cell(q1, ZSXCY + "1#zcycgl_bbxm", "22", ZSXCY + "1", 1L);
        Seed.cell(q1, ZSXCY + "1#zcycgl_bnbd_zdqs", "8", ZSXCY + "1", 1L);
        Seed.cell(q1, "dqsds_sl#dqsds_bndb_zdqs", "25", null, 0L);
        DeclareRequestModel request = Seed.request("2024-04-01", "2024-06-30", "isShowWqr", "true");
        request.getExtendParams().put("accountsettype", "bdzt");

        Map<String, String> f = formulas(new ItpDysdsWqrBnbdDynamicCustomFormulaPlugin(), request,
                dyn(ZSXCY + "1", m(ZSXCY + "zcycgl_bbxm", "21"), m(ZSXCY + "zcycgl_bbxm", "22")), dyn("dysdswqr_zsxcy_sh_xm#1", m(), m()));
        // Item 21 has no row in the Q1 draft, so its amount is 0: (0 * 25) / 100.
        assertEquals("(0 * 25) / 100", f.get("dysdswqr_zsxcy_sh_xm#1#dysds_bnbd_zdqs"));
        // Item 22 takes Q1's amount 8 with the rate 25, written as constants rather than cell
        // references.
        assertEquals("(8 * 25) / 100", f.get("dysdswqr_zsxcy_sh_xm#2#dysds_bnbd_zdqs"));
    }

    @Test
    void highTechReductionIsTenPercentOfTheLossRowOnlyForAHighTechCompany() {
        String item = "dqsds_jnsejm_xm#dqsds_bbxm";
        // Row 1's item id is the one the plugins answer with the 10% formulas. Row 2's item 5 gets
        // the default formulas.
        DynamicRowModel jnsejm = dyn("dqsds_jnsejm_xm#1", m(item, "1779061472333143040"), m(item, "5"));
        DeclareRequestModel request = Seed.request("2024-01-01", "2024-03-31", "isHighTechCompany", "1");

        Map<String, String> zdqs = formulas(new ItpDqsdsJnsejmDynamicCustomFormulaPlugin(), request, jnsejm);
        Map<String, String> hj = formulas(new ItpDqsdsJnsejmHjDynamicCustomFormulaPlugin(), request, jnsejm);

        // For a high-tech company, row 1's bndb_zdqs is 10% of the mbyqndkshsd row's bndb_zdqs,
        // formatted to two decimals.
        assertEquals("DataFormatUtils.decimalFormat({Q[dqsds_mbyqndkshsd#dqsds_bndb_zdqs]} * 0.1,\"#.00\")", zdqs.get("dqsds_jnsejm_xm#1#dqsds_bndb_zdqs"));
        assertEquals("{P[dqsds_jnsejm_xm_dqsds_jnsejm_xm#2#dqsds_bndb_zdqs]}", zdqs.get("dqsds_jnsejm_xm#2#dqsds_bndb_zdqs"));
        // Row 1's total is 0.00 when ynsdse's total is 0, and otherwise 10% of the mbyqndkshsd
        // total.
        assertEquals("if({Q[dqsds_ynsdse#dqsds_hj]} == 0,0.00,DataFormatUtils.decimalFormat({Q[dqsds_mbyqndkshsd#dqsds_hj]} * 0.1,\"#.00\"))",
                hj.get("dqsds_jnsejm_xm#1#dqsds_hj"));
        // Any other row's total is the sum of its own bndb_zdqs and bndb_tz cells.
        assertEquals("{Q[dqsds_jnsejm_xm#2#dqsds_bndb_zdqs]} + {Q[dqsds_jnsejm_xm#2#dqsds_bndb_tz]}", hj.get("dqsds_jnsejm_xm#2#dqsds_hj"));

        // With isHighTechCompany "0", row 1 loses its 10% formula and refers back to its own cell.
        request.getBusinessMap().put("isHighTechCompany", "0");
        assertEquals("{P[dqsds_jnsejm_xm_dqsds_jnsejm_xm#1#dqsds_bndb_zdqs]}",
                formulas(new ItpDqsdsJnsejmDynamicCustomFormulaPlugin(), request, jnsejm).get("dqsds_jnsejm_xm#1#dqsds_bndb_zdqs"));
        // Without any business params, the total plugin returns no formulas at all.
        request.getBusinessMap().clear();
        assertTrue(formulas(new ItpDqsdsJnsejmHjDynamicCustomFormulaPlugin(), request, jnsejm).isEmpty());
    }

    @Test
    void taxLossRowsCarryLastYearsBalanceAndThisYearsRowFeedsTheTaxTables() {
        String p = "tax_loss_jzgl_xm#";
        // Row 1 (crop year 2023) has a fixed opening balance of 70 and a made-up amount of -30.
        // Row 2 has crop year 2024, the request's year.
        DynamicRowModel loss = dyn(p + "1", m(p + "tax_loss_cropyear", "2023", p + "tax_loss_qcye_kmbskqc", "70",
                p + "tax_loss_bqbd_dnmbks", "-30"), m(p + "tax_loss_cropyear", "2024"));
        DeclareRequestModel request = Seed.request("2024-04-01", "2024-06-30", "taxlosssmbsnzgsk", "1");

        Map<String, String> f = formulas(new ItpTaxLossDynamicCustomFormulaPlugin(), request, loss);

        Map<String, String> expected = new TreeMap<>();
        // Values of earlier-year rows become constants, {C[70]} and {C[-30]}.
        expected.put(p + "1#tax_loss_qcye_kmbskqc", "{C[70]}");
        // Row 2 opens with row 1's closing balance when that is above 0, and with 0.00 otherwise.
        expected.put(p + "2#tax_loss_qcye_kmbskqc", "if({Q[" + p + "1#tax_loss_qmye_jzkdkskye]} > 0,{Q[" + p + "1#tax_loss_qmye_jzkdkskye]},0.00)");
        expected.put(p + "1#tax_loss_bqbd_dnmbks", "{C[-30]}");
        // Row 2's totals also feed cells of the dqsds and zcycgl tables.
        expected.put("dqsds_yqndknbks#dqsds_bndb_zdqs", "{Q[" + p + "2#tax_loss_qcye_skqc_hj]}");
        expected.put("zcycgl_kmbss#zcycgl_bnbd_zdqs", "{Q[" + p + "2#tax_loss_qcye_bqbd_hj]}");
        // This year's made-up amount is the negative of the dqsds_bnmbks total.
        expected.put(p + "2#tax_loss_bqbd_dnmbks", "-{Q[dqsds_bnmbks#dqsds_hj]}");
        assertEquals(expected, f);
        // the same rows with their cells under row-numbered keys
        assertEquals(expected, formulas(new ItpTaxLossDynamicCustomFormulaPlugin(), request, dyn(p + "1", m(p + "1#tax_loss_cropyear", "2023",
                p + "1#tax_loss_qcye_kmbskqc", "70", p + "1#tax_loss_bqbd_dnmbks", "-30"), m(p + "2#tax_loss_cropyear", "2024"))));

        // With taxlosssmbsnzgsk "0", the dqsds cell takes row 2's total only where the total row's
        // lapseyear equals 1, and 0.00 otherwise.
        request.getBusinessMap().put("taxlosssmbsnzgsk", "0");
        assertEquals("if({Q[tax_loss_hj#tax_loss_lapseyear]} == 1,{Q[" + p + "2#tax_loss_qcye_skqc_hj]},{C[0.00]})",
                formulas(new ItpTaxLossDynamicCustomFormulaPlugin(), request, loss).get("dqsds_yqndknbks#dqsds_bndb_zdqs"));
    }

    @Test
    void gaapDifferenceRowsMergeIntoTheCurrentTaxGaapRows() {
        String y = "zcycgl_gaap_yjxcy_cyxm#";
        String z = "zcycgl_gaap_zsxcy_cyxm#";
        // No request is passed. The yjxcy row (item 11) and the zsxcy row (item 12) become gaaptz
        // rows 1 and 2 in that order, and the jnsejm row adds no formula.
        Map<String, String> f = formulas(new ItpDynamicCustomFormulaPlugin(), null,
                dyn(y + "1", m(y + "zcycgl_bbxm", "11", y + "zcycgl_bnbd_zdqs", "5", y + "zcycgl_ncye_tz", "1")),
                dyn("dqsds_jnsejm_xm#1", m("dqsds_jnsejm_xm#dqsds_bbxm", "5")),
                dyn(z + "1", m(z + "zcycgl_bbxm", "12")));

        Map<String, String> expected = new TreeMap<>();
        expected.put("dqsds_gaaptz_cyxm#1#dqsds_bbxm", "{Q[" + y + "1#zcycgl_bbxm]}");
        // Only row 1 gets a bndb_zdqs formula. Its source row has a bnbd_zdqs cell, while the
        // zsxcy row has none.
        expected.put("dqsds_gaaptz_cyxm#1#dqsds_bndb_zdqs", "{Q[" + y + "1#zcycgl_bnbd_zdqs]}");
        expected.put("dqsds_gaaptz_cyxm#1#dqsds_hj", "{Q[" + y + "1#zcycgl_bnbd_hj]}");
        expected.put("dqsds_gaaptz_cyxm#2#dqsds_bbxm", "{Q[" + z + "1#zcycgl_bbxm]}");
        expected.put("dqsds_gaaptz_cyxm#2#dqsds_hj", "{Q[" + z + "1#zcycgl_bnbd_hj]}");
        assertEquals(expected, f);
    }
}
