package kd.taxc.itp.formplugin.jtysbthan.dyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** Dynamic rows of the comparison (NewBaseThanDynRowPlugin and its subclasses), as the template engine asks for them. */
class ThanDynRowPluginTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** An enabled leaf fetch item of tax system 1 and the business type. */
    static long item(long id, String bizType) {
        return save("itp_fetchitem", "id", id, "number", "I" + id, "enable", true, "taxationsys", 1L, "isleaf", true,
                "biztype", save("itp_biztype", "number", bizType)).getLong("id");
    }

    /** Two cells (amount column and report item column) of one dynamic row of a declare main. */
    static void row(long entryId, String dynRowNo, int index, String amountCol, String amount, String itemCol, long item) {
        save("tpo_declare_detail_tsd", "entryid", entryId, "dynrowno", dynRowNo, "index", index, "cellnumber", dynRowNo.replace("#1", "#" + index) + "#" + amountCol, "value", amount);
        save("tpo_declare_detail_tsd", "entryid", entryId, "dynrowno", dynRowNo, "index", index, "cellnumber", dynRowNo.replace("#1", "#" + index) + "#" + itemCol, "value", String.valueOf(item));
    }

    /** A private jt access config of org 11 for the item: entryentity sums src.sds, entryentity1 sums src.hjs. */
    static void config(long item) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("itp_jtthan_accessconfig");
        cfg.set("name", "R" + item);
        cfg.set("org", 11L);
        cfg.set("ruletype", "private");
        cfg.set("enable", Boolean.TRUE);
        cfg.set("taxationsys", 1L);
        cfg.set("accessproject", BusinessDataServiceHelper.loadSingle(item, "itp_fetchitem"));
        DynamicObject table = save("tctb_datasource", "number", "src");
        String[] fields = {"sds", "hjs"};
        for (String suffix : new String[]{"", "1"}) {
            DynamicObject r = cfg.getDynamicObjectCollection("entryentity" + suffix).addNew();
            r.set("bizname" + suffix, "src");
            r.set("table" + suffix, table);
            r.set("amountfield" + suffix, save("tctb_datasource_entry", "fieldsubname", "itp_than_src", "fieldname", fields[suffix.length()]));
        }
        SaveServiceHelper.save(new DynamicObject[]{cfg});
    }

    static void source(String start, String end, String sds, String hjs) {
        save("itp_than_src", "org", 11L, "skssqq", DateUtils.stringToDate(start), "skssqz", DateUtils.stringToDate(end),
                "sds", new BigDecimal(sds), "hjs", new BigDecimal(hjs));
    }

    static BussinessParamsVo params(String comparisonType, Object... kv) {
        BussinessParamsVo p = new BussinessParamsVo();
        p.setOrgId("11");
        p.setStartDate(DateUtils.stringToDate("2025-07-01"));
        p.setEndDate(DateUtils.stringToDate("2025-12-31"));
        Map<String, Object> ext = p.getExtendParams();
        ext.put("taxsystem", "1");
        ext.put("templateId", 77L);
        ext.put("comparisontype", comparisonType);
        for (int i = 0; i < kv.length; i += 2) {
            ext.put((String) kv[i], kv[i + 1]);
        }
        return p;
    }

    /** Row number of each report item in the last rows() result. */
    static final Map<String, Integer> INDEX = new HashMap<>();

    /** Rows by report item: column -> value (the row prefix and index checked on the way). */
    static Map<String, Map<String, Object>> rows(AbstractDynamicListBasePlugin plugin, BussinessParamsVo p, String prefix) {
        Map<String, Map<String, Object>> byItem = new TreeMap<>();
        List<Map<String, Object>> result = plugin.query(p);
        for (int i = 0; i < result.size(); i++) {
            Map<String, Object> cols = new TreeMap<>();
            for (Map.Entry<String, Object> e : result.get(i).entrySet()) {
                assertTrue(e.getKey().startsWith(prefix + "#" + (i + 1) + "#"), e.getKey());
                cols.put(e.getKey().substring(e.getKey().lastIndexOf('#') + 1), e.getValue());
            }
            byItem.put(String.valueOf(cols.get("dqsds_bbxm")), cols);
            INDEX.put(String.valueOf(cols.get("dqsds_bbxm")), i + 1);
        }
        return byItem;
    }

    static Map<String, Object> cols(Object... kv) {
        Map<String, Object> m = new TreeMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void rowsCarryYearEndProvisionAndTheRuleFetchedSdsAndHjsWithTheTraceSaved() {
        long a = item(601L, "YWLB0002");
        long b = item(602L, "YWLB0002");
        item(603L, "YWLB0003");
        row(900L, "dqsds_yjxcy_cyxm#1", 1, "dqsds_hj", "80", "dqsds_bbxm", a);
        row(900L, "dqsds_yjxcy_cyxm#1", 2, "dqsds_hj", "7", "dqsds_bbxm", 603L);
        config(a);
        source("2025-02-01", "2025-02-28", "10", "1");
        source("2025-08-01", "2025-08-31", "20.005", "2");
        source("2024-12-01", "2024-12-31", "500", "500");

        Map<String, Map<String, Object>> rows = rows(new YjxcyThanDynRowPlugin(),
                params("sdhjbd", "preyearendsbbid", "900", "sdsdyjts", "1"), "dqsds_yjxcy_cyxm");

        Map<String, Map<String, Object>> expected = new TreeMap<>();
        expected.put("601", cols("dqsds_bbxm", "601", "jtysbbd_jts", "80", "jtysbbd_sds", new BigDecimal("30.01"), "jtysbbd_hjs", new BigDecimal("3.00")));
        expected.put("602", cols("dqsds_bbxm", "602", "jtysbbd_jts", "0", "jtysbbd_sds", "0"));
        assertEquals(expected, rows);

        Map<String, String> trace = new TreeMap<>();
        for (DynamicObject c : QueryServiceHelper.query("bdtaxr_rulefetch_cell", "ruleitem,reportitem,entrykey,amount", new QFilter[0])) {
            assertEquals("601", c.getString("ruleitem"));
            trace.put(c.getString("entrykey"), c.getString("reportitem") + "=" + c.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        }
        String row601 = "dqsds_yjxcy_cyxm#" + INDEX.get("601");
        Map<String, String> expectedTrace = new TreeMap<>();
        expectedTrace.put("entryentity", row601 + "#jtysbbd_sds=30.005");
        expectedTrace.put("entryentity1", row601 + "#jtysbbd_hjs=3");
        assertEquals(expectedTrace, trace);
    }

    @Test
    void hjbdTakesTheSdbdTableAndFetchesOnlyHjsExceptForTheTaxReductionItem() {
        long special = item(1779061472333143040L, "YWLB0003");
        long other = item(701L, "YWLB0003");
        for (long item : new long[]{special, other}) {
            int index = item == special ? 1 : 2;
            row(950L, "dqsds_jnsejm_xm#1", index, "jtysbbd_jts", "40", "dqsds_bbxm", item);
            row(950L, "dqsds_jnsejm_xm#1", index, "jtysbbd_sds", "45", "dqsds_bbxm", item);
            config(item);
        }
        source("2025-03-01", "2025-03-31", "9", "6");

        Map<String, Map<String, Object>> expected = new TreeMap<>();
        expected.put("1779061472333143040", cols("dqsds_bbxm", "1779061472333143040", "jtysbbd_jts", "40", "jtysbbd_sds", "45"));
        expected.put("701", cols("dqsds_bbxm", "701", "jtysbbd_jts", "40", "jtysbbd_sds", "45", "jtysbbd_hjs", new BigDecimal("6.00")));
        assertEquals(expected, rows(new JnsejmThanDynRowPlugin(), params("hjbd", "curyearsdbdsbbid", "950"), "dqsds_jnsejm_xm"));
    }

    @Test
    void zsxcyAndGaaptzReadTheBalanceRowsForQmyeWithSdsFromThePeriod13DraftOrTheProvision() {
        long z = item(801L, "YWLB0001");
        long missing = item(802L, "YWLB0001");
        row(900L, "zcycgl_zsxcy_cyxm#1", 1, "zcycgl_qmye", "50", "zcycgl_bbxm", z);
        row(900L, "dqsds_zsxcy_cyxm#1", 2, "dqsds_hj", "99", "dqsds_bbxm", missing);
        row(901L, "zcycgl_zsxcy_cyxm#1", 1, "zcycgl_qmye", "55", "zcycgl_bbxm", z);
        Map<String, Map<String, Object>> expected = new TreeMap<>();
        expected.put("801", cols("dqsds_bbxm", "801", "jtysbbd_jts", "50", "jtysbbd_sds", "55"));
        expected.put("802", cols("dqsds_bbxm", "802", "jtysbbd_jts", "0", "jtysbbd_sds", "0.00"));
        assertEquals(expected, rows(new ZsxcyThanDynRowPlugin(), params("sdbd", "preyearendsbbid", "900", "thirteenSbbid", "901",
                "itpZcjtsqz", "qmye", "sdsdyjts", "2"), "dqsds_zsxcy_cyxm"));

        long g4 = item(811L, "YWLB0004");
        long g5 = item(812L, "YWLB0005");
        long g6 = item(813L, "YWLB0006");
        row(910L, "zcycgl_gaap_zsxcy_cyxm#1", 1, "zcycgl_qmye", "12", "zcycgl_bbxm", g4);
        row(910L, "zcycgl_gaap_yjxcy_cyxm#1", 1, "zcycgl_qmye", "13", "zcycgl_bbxm", g5);
        expected.clear();
        expected.put("811", cols("dqsds_bbxm", "811", "jtysbbd_jts", "12", "jtysbbd_sds", "12"));
        expected.put("812", cols("dqsds_bbxm", "812", "jtysbbd_jts", "13", "jtysbbd_sds", "13"));
        expected.put(String.valueOf(g6), cols("dqsds_bbxm", "813", "jtysbbd_jts", "0", "jtysbbd_sds", "0"));
        assertEquals(expected, rows(new GaaptzThanDynRowPlugin(), params("sdbd", "preyearendsbbid", "910", "thirteenSbbid", "-1",
                "itpZcjtsqz", "qmyeThirteen", "sdsdyjts", "2"), "dqsds_gaaptz_cyxm"));
    }
}
