/*
 * Checks ItpDynamicRowListFetchPlugin, which builds dynamic difference rows for a Q2 2024 request.
 * Fetch items and rule configs are seeded so that a rule sums amount columns of itp_src records.
 * Drafts of last year end and Q1 supply history cells. The tests check each row's values and the
 * saved rule-fetch trace. They also check that globalDynrowQuery answers from the cache of the
 * same cacheId, that a failing fetch is thrown and not cached, and that missing engine parameters
 * give no rows.
 */
package kd.taxc.itp.formplugin.fetchdata;

import static kd.taxc.itp.formplugin.fetchdata.Seed.ORG;
import static kd.taxc.itp.formplugin.fetchdata.Seed.d;
import static kd.taxc.itp.formplugin.fetchdata.Seed.obj;
import static kd.taxc.itp.formplugin.fetchdata.Seed.row;
import static kd.taxc.itp.formplugin.fetchdata.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** D10: dynamic rows from fetch items, rule-engine amounts and the history drafts, as the template engine asks for them. */
class ItpDynamicRowListFetchPluginTest {
    /**
     * Prefix of the zsxcy difference rows. Z + "1" is also the dynRowNo that params asks for.
     */
    private static final String Z = "zcycgl_zsxcy_cyxm#";

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /**
     * A leaf, enabled fetch item of tax system 1 whose business type is looked up by number.
     */
    private static DynamicObject item(String number, String bizType) {
        return save("itp_fetchitem", "number", number, "isleaf", true, "enable", "1", "taxationsys", 1L,
                "biztype", save("itp_biztype", "number", bizType));
    }

    /**
     * Request parameters for 2024 Q2. The history draft ids and the cacheId go into extendParams,
     * and -1 is used where no draft exists.
     */
    private static BussinessParamsVo params(String cacheId, long preYearEnd, long prePeriod) {
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId(String.valueOf(ORG));
        vo.setStartDate(d("2024-04-01"));
        vo.setEndDate(d("2024-06-30"));
        vo.getExtendParams().put("templateId", Seed.TEMPLATE);
        vo.getExtendParams().put("taxsystem", "1");
        vo.getExtendParams().put("preyearendsbbid", String.valueOf(preYearEnd));
        vo.getExtendParams().put("preperiodsbbid", String.valueOf(prePeriod));
        vo.getExtendParams().put("cacheId", cacheId);
        vo.getExtendParams().put("dynRowNo", Z + "1");
        return vo;
    }

    private static void cells(long draft, String dynRowNo, String... colValues) {
        for (int i = 0; i < colValues.length; i += 2) {
            // Turns a row number into a cell key prefix. For example, "dqsds_jnsejm_xm#1" becomes
            // "dqsds_jnsejm_xm#1#" before the column name.
            Seed.cell(draft, dynRowNo.replace("#1", "#1#") + colValues[i], colValues[i + 1], dynRowNo, 1L);
        }
    }

    /**
     * One itp_src record: an org, a tax period (skssqq to skssqz) and an amount.
     */
    private static void source(long org, String start, String end, String amount) {
        save("itp_src", "org", org, "skssqq", d(start), "skssqz", d(end), "amount", new BigDecimal(amount));
    }

    @Test
    void rowsGetRuleAmountsAndHistoryAndTheFetchTraceIsSaved() {
        DynamicObject itemA = item("001", "YWLB0001");
        long a = itemA.getLong("id");
        long b = item("002", "YWLB0003").getLong("id");
        item("003", "YWLB0007");
        // Item A's private rule sums the "amount" field of itp_src.
        DynamicObject cfg = obj("itp_accessconfig", "name", "A", "org", ORG, "ruletype", "private", "enable", true,
                "taxationsys", 1L, "accessproject", itemA);
        save(row(cfg, "entryentity", "bizname", "src", "table", 1L,
                "amountfield", save("tctb_datasource_entry", "fieldsubname", "itp_src", "fieldname", "amount")));
        // Only the org's 2024 records count toward the Q2 figure: 100.50 (Q1) + 20 (Q2) = 120.50.
        // The 2023 Q4 record and org 8's record are left out.
        source(ORG, "2024-01-01", "2024-03-31", "100.50");
        source(ORG, "2024-04-01", "2024-06-30", "20");
        source(ORG, "2023-10-01", "2023-12-31", "1000");
        source(8L, "2024-04-01", "2024-06-30", "999");
        // Last year end has item A's zsxcy and dysds rows and item B's jnsejm row. Q1 has item A's
        // adjustments.
        long yearEnd = Seed.draft("2023-10-01", "2023-12-31", false, null);
        cells(yearEnd, Z + "1", "zcycgl_bbxm", String.valueOf(a), "zcycgl_bnbd_hj", "300", "zcycgl_qmye", "900");
        cells(yearEnd, "dysds_zsxcy_sh_xm#1", "dysds_bbxm", String.valueOf(a), "dysds_qmye", "225");
        cells(yearEnd, "dqsds_jnsejm_xm#1", "dqsds_bbxm", String.valueOf(b), "dqsds_hj", "60");
        long q1 = Seed.draft("2024-01-01", "2024-03-31", false, null);
        cells(q1, Z + "1", "zcycgl_bbxm", String.valueOf(a), "zcycgl_ncye_tz", "12", "zcycgl_bnbd_tz", "-5");

        List<Map<String, Object>> rows = new ItpDynamicRowListFetchPlugin().query(params("c1", yearEnd, q1));

        // A single row comes back for the zsxcy row number, although three fetch items exist.
        assertEquals(1, rows.size());
        Map<String, Object> r = rows.get(0);
        assertEquals(a, r.get(Z + "zcycgl_bbxm"));
        // 120.50 is the rule amount computed above.
        assertEquals(new BigDecimal("120.50"), r.get(Z + "zcycgl_bnbd_zdqs"));
        // Last year end's bnbd_hj (300) becomes snqnjts, and its qmye (900) becomes ncye_snmye.
        assertEquals(new BigDecimal("300"), r.get(Z + "zcycgl_snqnjts"));
        assertEquals(new BigDecimal("900"), r.get(Z + "zcycgl_ncye_snmye"));
        // The dysds row of the same item at year end gives 225.
        assertEquals(new BigDecimal("225"), r.get(Z + "zcycgl_dysds_snnmye"));
        // The Q1 draft's adjustments for item A are carried over unchanged.
        assertEquals(new BigDecimal("12"), r.get(Z + "zcycgl_ncye_tz"));
        assertEquals(new BigDecimal("-5"), r.get(Z + "zcycgl_bnbd_tz"));
        // The fetch saves one trace row linking item A to the cell it filled and the amount.
        DynamicObjectCollection trace = QueryServiceHelper.query("bdtaxr_rulefetch_cell", "ruleitem,reportitem,amount", null);
        assertEquals(1, trace.size());
        assertEquals(String.valueOf(a), trace.get(0).getString("ruleitem"));
        assertEquals(Z + "1#zcycgl_bnbd_zdqs", trace.get(0).getString("reportitem"));
        assertEquals(0, new BigDecimal("120.50").compareTo(trace.get(0).getBigDecimal("amount")));

        // the whole batch comes from the cache of the same cacheId: no new fetch, no new trace
        source(ORG, "2024-05-01", "2024-05-31", "1");
        // The same cacheId serves the whole batch, so the trace count stays 1.
        List<DynamicRowModel> all = new ItpDynamicRowListFetchPlugin().globalDynrowQuery(params("c1", yearEnd, q1));
        assertEquals(1, QueryServiceHelper.query("bdtaxr_rulefetch_cell", "id", null).size());
        for (DynamicRowModel m : all) {
            assertEquals(Seed.TEMPLATE, m.getTemplateId());
            if (m.getDynRowNo().equals(Z + "1")) {
                // Cached rows hold their values as strings, so the expected amount is "120.50".
                assertEquals("120.50", m.getRowList().get(0).get(Z + "zcycgl_bnbd_zdqs"));
            } else if (m.getDynRowNo().equals("dqsds_jnsejm_xm#1")) {
                // Item B's jnsejm row gets "0" for the current amount and last year end's total
                // "60" as snqnjts.
                assertEquals("0", m.getRowList().get(0).get("dqsds_jnsejm_xm#dqsds_bndb_zdqs"));
                assertEquals("60", m.getRowList().get(0).get("dqsds_jnsejm_xm#dqsds_snqnjts"));
            } else if (m.getDynRowNo().equals("sjjs_dqsdsfy_zmtzxm#1")) {
                assertEquals("3.1", m.getRowList().get(0).get("sjjs_dqsdsfy_zmtzxm#sjjs_seq"));
            }
        }
        // The batch has 16 dynamic row models.
        assertEquals(16, all.size());
    }

    @Test
    void aFailingRuleFetchReachesTheCallerAndIsNotCachedAsTheRows() {
        DynamicObject itemA = item("001", "YWLB0001");
        DynamicObject field = save("tctb_datasource_entry", "fieldsubname", "itp_src", "fieldname", "remark");
        // The amount field points at "remark", which holds the text "Q2" and cannot be read as a
        // number.
        save(row(obj("itp_accessconfig", "name", "A", "org", ORG, "ruletype", "private", "enable", true, "taxationsys", 1L,
                "accessproject", itemA), "entryentity", "bizname", "src", "table", 1L, "amountfield", field));
        save("itp_src", "org", ORG, "skssqq", d("2024-04-01"), "skssqz", d("2024-06-30"), "amount", new BigDecimal("20"), "remark", "Q2");

        // The NumberFormatException reaches the caller.
        assertThrows(NumberFormatException.class, () -> new ItpDynamicRowListFetchPlugin().query(params("c2", -1, -1)));
        // once the rule names the amount field, the same cacheId fetches again
        field.set("fieldname", "amount");
        save(field);
        assertEquals(new BigDecimal("20.00"), new ItpDynamicRowListFetchPlugin().query(params("c2", -1, -1)).get(0).get(Z + "zcycgl_bnbd_zdqs"));
    }

    @Test
    void noRowsWithoutTheEnginesParameters() {
        item("001", "YWLB0001");
        // Without a cacheId or a taxsystem, neither query method returns rows.
        BussinessParamsVo vo = params(null, -1, -1);
        vo.getExtendParams().remove("taxsystem");
        assertTrue(new ItpDynamicRowListFetchPlugin().query(vo).isEmpty());
        assertTrue(new ItpDynamicRowListFetchPlugin().globalDynrowQuery(vo).isEmpty());
    }
}
