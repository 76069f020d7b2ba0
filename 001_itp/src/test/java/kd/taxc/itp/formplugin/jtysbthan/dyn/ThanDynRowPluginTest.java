/*
 * Drives the comparison dynamic-row plugins through query and checks which report items they list
 * and the jts, sds and hjs amounts they fill. Tests store fetch items, declare-detail cells of
 * earlier drafts, access configs and source rows. They then call rows, which sets org 11, the
 * second half of 2025, tax system 1 and a comparison type, and regroups each returned row by its
 * dqsds_bbxm item. col reduces one column to a single sorted line, so several rows are checked in
 * one assertion.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

import static kd.taxc.itp.TestData.store;
import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** Dynamic rows of the comparison (NewBaseThanDynRowPlugin and its subclasses, the older BaseThanDynRowPlugin), as the template engine asks for them. */
class ThanDynRowPluginTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /** An enabled leaf fetch item of tax system 1 and the business type. */
    static long item(long id, String bizType) {
        // The business type is stored first and linked by reference; the returned id is the one
        // given.
        return store("itp_fetchitem", "id", id, "enable", true, "taxationsys", 1L, "isleaf", true, "biztype", store("itp_biztype", "number", bizType)).getLong("id");
    }

    /** Cells of one dynamic row of a declare main: the report item column and amount columns (name, value, ...). */
    static void row(long entryId, String dynRowNo, int index, String itemCol, long item, String... amounts) {
        // Index 2 of "x#1" gives the prefix "x#2#"; every cell still keeps the unchanged dynrowno
        // and the index.
        String prefix = dynRowNo.replace("#1", "#" + index) + "#";
        store("tpo_declare_detail_tsd", "entryid", entryId, "dynrowno", dynRowNo, "index", index, "cellnumber", prefix + itemCol, "value", String.valueOf(item));
        for (int i = 0; i < amounts.length; i += 2) {
            // Amounts alternate column name and value, and each pair becomes one more detail cell
            // of the same row.
            store("tpo_declare_detail_tsd", "entryid", entryId, "dynrowno", dynRowNo, "index", index, "cellnumber", prefix + amounts[i], "value", amounts[i + 1]);
        }
    }

    /** Rows by report item: column -> value; "row" is the row key prefix. */
    static Map<String, Object> rows(AbstractDynamicListBasePlugin plugin, String comparisonType, Object... params) {
        BussinessParamsVo p = new BussinessParamsVo();
        p.setOrgId("11");
        p.setStartDate(DateUtils.stringToDate("2025-07-01"));
        p.setEndDate(DateUtils.stringToDate("2025-12-31"));
        p.getExtendParams().putAll(map(params));
        // These keys are put after the caller's, so they override any params with the same name.
        p.getExtendParams().putAll(map("taxsystem", "1", "templateId", 77L, "comparisontype", comparisonType));
        Map<String, Object> byItem = new TreeMap<>();
        for (Map<String, Object> row : plugin.query(p)) {
            Map<String, Object> cols = new TreeMap<>();
            // Only the text after the last '#' names the column, so
            // "dqsds_yjxcy_cyxm#1#jtysbbd_sds" becomes jtysbbd_sds.
            row.forEach((k, v) -> cols.put(k.substring(k.lastIndexOf('#') + 1), v));
            String key = row.keySet().iterator().next();
            // The prefix is taken from the row's first key.
            cols.put("row", key.substring(0, key.lastIndexOf('#')));
            // Rows are keyed by item. A row without dqsds_bbxm is keyed "null", and rows with the
            // same item overwrite each other.
            byItem.put(String.valueOf(cols.get("dqsds_bbxm")), cols);
        }
        return byItem;
    }

    /** One column of the rows: "item=value item=value". */
    static String col(Map<String, Object> rows, String column) {
        StringBuilder b = new StringBuilder();
        // Items come in String order from the TreeMap, so "1779061472333143040" sorts before
        // "701"; a missing column prints null.
        rows.forEach((item, cols) -> b.append(b.length() == 0 ? "" : " ").append(item).append('=').append(((Map<?, ?>) cols).get(column)));
        return b.toString();
    }

    @Test
    void rowsCarryYearEndProvisionAndTheRuleFetchedSdsAndHjsWithTheTraceSaved() {
        long a = item(601L, "YWLB0002");
        item(602L, "YWLB0002");
        item(603L, "YWLB0003");
        // Item 603 has another business type, so its provision row does not appear in the result.
        row(900L, "dqsds_yjxcy_cyxm#1", 1, "dqsds_bbxm", a, "dqsds_hj", "80");
        row(900L, "dqsds_yjxcy_cyxm#1", 2, "dqsds_bbxm", 603L, "dqsds_hj", "7");
        config(11L, "private", a, "entryentity", "entryentity1");
        source(11L, "2025-02-01", "2025-02-28", "10", "1");
        source(11L, "2025-08-01", "2025-08-31", "20.005", "2");
        // This source row lies outside 2025, so it must not count.
        source(11L, "2024-12-01", "2024-12-31", "500", "500");

        Map<String, Object> rows = rows(new YjxcyThanDynRowPlugin(), "sdhjbd", "preyearendsbbid", "900", "sdsdyjts", "1");

        // For 601, jts comes from the provision row (80); sds is 10 + 20.005 = 30.005, shown as
        // 30.01; hjs is 1 + 2 = 3.00. Item 602 has no provision row or config, so its jts and sds
        // are 0 and its hjs is null.
        assertEquals("601=80 602=0|601=30.01 602=0|601=3.00 602=null", col(rows, "jtysbbd_jts") + "|" + col(rows, "jtysbbd_sds") + "|" + col(rows, "jtysbbd_hjs"));
        String rowA = (String) ((Map<?, ?>) rows.get("601")).get("row");
        Map<String, Object> trace = new TreeMap<>();
        for (DynamicObject c : QueryServiceHelper.query("bdtaxr_rulefetch_cell", "ruleitem,reportitem,entrykey,amount", null)) {
            // stripTrailingZeros lets the stored 30.005 and 3 compare regardless of their scale.
            trace.put(c.getString("entrykey"), c.getString("ruleitem") + ":" + c.getString("reportitem") + "=" + c.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        }
        // The trace keeps the unrounded 30.005, with one cell per config entry, each tied to the
        // row's own key.
        assertEquals(map("entryentity", "601:" + rowA + "#jtysbbd_sds=30.005", "entryentity1", "601:" + rowA + "#jtysbbd_hjs=3"), trace);
    }

    @Test
    void jwsedmUnderSdhjbdWithAOneEntryConfigGivesThatEntrysAmounts() {
        long a = item(1001L, "YWLB0010");
        row(900L, "dqsds_jwsedm_xm#1", 1, "dqsds_bbxm", a, "dqsds_hj", "5");
        config(11L, "private", a, "entryentity1");
        source(11L, "2025-08-01", "2025-08-31", "7", "3");

        Map<String, Object> rows = rows(new JwsedmThanDynRowPlugin(), "sdhjbd", "preyearendsbbid", "900", "sdsdyjts", "1");
        // Only an hjs entry exists, so sds stays at the provision value 5 while hjs takes the
        // fetched 3.
        assertEquals("1001=5|1001=3.00", col(rows, "jtysbbd_sds") + "|" + col(rows, "jtysbbd_hjs"));
    }

    @Test
    void aFailingRuleFetchReachesTheCallerInsteadOfEmptyAmounts() {
        long a = item(1001L, "YWLB0010");
        row(900L, "dqsds_jwsedm_xm#1", 1, "dqsds_bbxm", a, "dqsds_hj", "5");
        config(11L, "private", a, "entryentity");
        // An sds value that is not a number makes the fetch throw, and the exception is not
        // swallowed.
        store("itp_than_src", "org", 11L, "skssqq", DateUtils.stringToDate("2025-08-01"), "skssqz", DateUtils.stringToDate("2025-08-31"), "sds", "Q3");
        assertThrows(NumberFormatException.class, () -> rows(new JwsedmThanDynRowPlugin(), "sdhjbd", "preyearendsbbid", "900", "sdsdyjts", "1"));
    }

    @Test
    void hjbdTakesTheSdbdTableAndFetchesOnlyHjsExceptForTheTaxReductionItem() {
        long special = item(1779061472333143040L, "YWLB0003");
        long other = item(701L, "YWLB0003");
        for (long item : new long[]{special, other}) {
            // Both items share draft 950, the first on row 1 and the other on row 2, with jts 40
            // and sds 45.
            row(950L, "dqsds_jnsejm_xm#1", item == special ? 1 : 2, "dqsds_bbxm", item, "jtysbbd_jts", "40", "jtysbbd_sds", "45");
            config(11L, "private", item, "entryentity", "entryentity1");
        }
        source(11L, "2025-03-01", "2025-03-31", "9", "6");

        Map<String, Object> rows = rows(new JnsejmThanDynRowPlugin(), "hjbd", "curyearsdbdsbbid", "950");
        assertEquals("1779061472333143040=40 701=40", col(rows, "jtysbbd_jts"));
        assertEquals("1779061472333143040=45 701=45", col(rows, "jtysbbd_sds"));
        // sds stays 45 rather than the fetched 9; only 701 gets the fetched hjs of 6, and the
        // first item gets none.
        assertEquals("1779061472333143040=null 701=6.00", col(rows, "jtysbbd_hjs"));
    }

    @Test
    void zsxcyAndGaaptzReadTheBalanceRowsForQmyeWithSdsFromThePeriod13DraftOrTheProvision() {
        long z = item(801L, "YWLB0001");
        long missing = item(802L, "YWLB0001");
        row(900L, "zcycgl_zsxcy_cyxm#1", 1, "zcycgl_bbxm", z, "zcycgl_qmye", "50");
        row(900L, "dqsds_zsxcy_cyxm#1", 2, "dqsds_bbxm", missing, "dqsds_hj", "99");
        row(901L, "zcycgl_zsxcy_cyxm#1", 1, "zcycgl_bbxm", z, "zcycgl_qmye", "55");
        Map<String, Object> rows = rows(new ZsxcyThanDynRowPlugin(), "sdbd", "preyearendsbbid", "900", "thirteenSbbid", "901", "itpZcjtsqz", "qmye", "sdsdyjts", "2");
        // Item 801 takes qmye 50 from its balance row. Item 802 has only a dqsds row, whose 99 is
        // not used, so its jts is 0.
        assertEquals("801=50 802=0", col(rows, "jtysbbd_jts"));
        // sds reads the period-13 draft 901, giving 55 for 801 and 0.00 for 802.
        assertEquals("801=55 802=0.00", col(rows, "jtysbbd_sds"));

        row(910L, "zcycgl_gaap_zsxcy_cyxm#1", 1, "zcycgl_bbxm", item(811L, "YWLB0004"), "zcycgl_qmye", "12");
        row(910L, "zcycgl_gaap_yjxcy_cyxm#1", 1, "zcycgl_bbxm", item(812L, "YWLB0005"), "zcycgl_qmye", "13");
        item(813L, "YWLB0006");
        // With no period-13 draft (-1), the gaap plugin lists 811 and 812 from their balance rows
        // and 813 with 0, and sds equals jts.
        rows = rows(new GaaptzThanDynRowPlugin(), "sdbd", "preyearendsbbid", "910", "thirteenSbbid", "-1", "itpZcjtsqz", "qmyeThirteen", "sdsdyjts", "2");
        assertEquals("811=12 812=13 813=0", col(rows, "jtysbbd_jts"));
        assertEquals("811=12 812=13 813=0", col(rows, "jtysbbd_sds"));
        // The older plugin, given the YWLB0004 business type, lists the same three items with the
        // same jts.
        rows = rows(new BaseThanDynRowPlugin() {
            @Override
            protected String useBizTypeNumber() {
                return "YWLB0004";
            }
        }, "sdbd", "preyearendsbbid", "910");
        assertEquals("811=12 812=13 813=0", col(rows, "jtysbbd_jts"));
    }
}
