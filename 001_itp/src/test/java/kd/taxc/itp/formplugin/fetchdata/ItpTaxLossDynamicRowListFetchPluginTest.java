/*
 * Checks ItpTaxLossDynamicRowListFetchPlugin, which builds the tax-loss carry-forward rows for one
 * org and period. A tax-loss config sets the start year and a 5-year lapse. In the config's first
 * period the rows come from the loss stand book, and in a later period from the previous
 * declaration's draft cells. Each test seeds the cleared DataStore and queries with a fresh
 * parameter object. A missing config field or tax system gives no rows.
 */
package kd.taxc.itp.formplugin.fetchdata;

import static kd.taxc.itp.formplugin.fetchdata.Seed.ORG;
import static kd.taxc.itp.formplugin.fetchdata.Seed.d;
import static kd.taxc.itp.formplugin.fetchdata.Seed.obj;
import static kd.taxc.itp.formplugin.fetchdata.Seed.row;
import static kd.taxc.itp.formplugin.fetchdata.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** D11: the tax-loss carry-forward rows (tax_loss_jzgl_xm#1) as the template engine asks for them. */
class ItpTaxLossDynamicRowListFetchPluginTest {
    /**
     * Key prefix of a tax-loss row's cells. A column name such as "cropyear" is appended.
     */
    private static final String P = "tax_loss_jzgl_xm#tax_loss_";

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /** The tax-loss config valid for all orgs of tax system 1: losses expire after 5 years. */
    private static void config(String yearFrom) {
        // The rows start from yearfrom, and each loss lapses kssxnx years after its crop year, for
        // example 2021 + 5 = 2026.
        save("itp_tax_losses_config", "taxationsys", 1L, "startdate", d("2020-01-01"), "enable", "1", "applicationscope", "1",
                "yearfrom", d(yearFrom), "kssxnx", 5);
    }

    /**
     * No history draft ids are passed, so the plugin must find the previous declaration itself.
     */
    private static List<Map<String, Object>> query(String start, String end, String taxSystem) {
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId(String.valueOf(ORG));
        vo.setStartDate(d(start));
        vo.setEndDate(d(end));
        vo.getExtendParams().put("templateId", Seed.TEMPLATE);
        vo.getExtendParams().put("taxsystem", taxSystem);
        vo.getExtendParams().put("dynRowNo", "tax_loss_jzgl_xm#1");
        return new ItpTaxLossDynamicRowListFetchPlugin().query(vo);
    }

    /**
     * Crop and lapse years are compared as Integers and the amounts as strings.
     */
    private static void assertRow(Map<String, Object> row, int crop, int lapse, String dnmbks, String dncsks, String ljymbks) {
        assertEquals(crop, row.get(P + "cropyear"));
        assertEquals(lapse, row.get(P + "lapseyear"));
        assertEquals(dnmbks, row.get(P + "bqbd_dnmbks"));
        assertEquals(dncsks, row.get(P + "bqbd_dncsks"));
        assertEquals(ljymbks, row.get(P + "qmye_gnljymbksje"));
    }

    @Test
    void firstPeriodRowsComeFromTheLossStandBook() {
        // yearfrom 2024-01-01 makes 2024 Q1 the first period.
        config("2024-01-01");
        // The 2021 loss of 1000.00 was made up by 300.00 in 2022 and 200.00 in 2023. The 2022 loss
        // of 500.00 has no make-up.
        DynamicObject loss2021 = obj("tccit_recoup_deficit_book", "org", ORG, "happenyear", d("2021-01-01"),
                "ksdqnd", d("2026-01-01"), "lossmoney", new BigDecimal("1000.00"));
        row(loss2021, "entryentity", "mbnd", d("2022-06-30"), "mbzcksje", new BigDecimal("300.00"));
        save(row(loss2021, "entryentity", "mbnd", d("2023-06-30"), "mbzcksje", new BigDecimal("200.00")));
        save("tccit_recoup_deficit_book", "org", ORG, "happenyear", d("2022-01-01"), "ksdqnd", d("2027-01-01"),
                "lossmoney", new BigDecimal("500.00"));

        List<Map<String, Object>> rows = query("2024-01-01", "2024-03-31", "1");

        // by expiry year: 2021's loss (500 made up so far), 2022's (300 made up in 2022), 2023 (made up 200, no loss row), this year
        assertEquals(4, rows.size());
        // 300.00 + 200.00 = 500.00 of the 2021 loss was made up so far.
        assertRow(rows.get(0), 2021, 2026, "0.00", "1000.00", "500.00");
        // The 2022 row shows that year's make-up of -300.00 and its own 500.00 loss.
        assertRow(rows.get(1), 2022, 2027, "-300.00", "500.00", "0.00");
        assertRow(rows.get(2), 2023, 2028, "-200.00", "0.00", "0.00");
        assertRow(rows.get(3), 2024, 2029, "0.00", "0.00", "0.00");
    }

    @Test
    void laterPeriodRowsComeFromThePreviousDeclaration() {
        // yearfrom 2023 makes 2024 Q2 a later period, so Q1's draft is the previous declaration.
        config("2023-01-01");
        long q1 = Seed.draft("2024-01-01", "2024-03-31", false, null);
        String[][] cells = {{"1", "cropyear", "2023"}, {"1", "lapseyear", "2028"}, {"1", "qmye_jzkdkskye", "800"},
                {"2", "cropyear", "2024"}, {"2", "lapseyear", "2029"}, {"2", "qcye_bqbdtz", "10"}, {"2", "qmye_jzkdkskye", "50"}};
        for (String[] c : cells) {
            // Each cell is stored under the row number taken from c[0].
            Seed.cell(q1, "tax_loss_jzgl_xm#" + c[0] + "#tax_loss_" + c[1], c[2], "tax_loss_jzgl_xm#1", Long.parseLong(c[0]));
        }

        List<Map<String, Object>> rows = query("2024-04-01", "2024-06-30", "1");

        assertEquals(2, rows.size());
        // Values copied from the draft stay strings, while the current year's cropyear is the
        // Integer 2024.
        assertEquals("2023", rows.get(0).get(P + "cropyear"));
        assertEquals("800", rows.get(0).get(P + "qmye_jzkdkskye"));
        assertEquals(2024, rows.get(1).get(P + "cropyear"));
        assertEquals("2029", rows.get(1).get(P + "lapseyear"));
        assertEquals("10", rows.get(1).get(P + "qcye_bqbdtz"));
        // Row 2's opening balance is row 1's closing balance of 800 in the Q1 draft.
        assertEquals("800", rows.get(1).get(P + "qcye_kmbskqc"));
    }

    @Test
    void noRowsWhenAParameterIsMissing() {
        // No config at all gives no rows.
        assertTrue(query("2024-01-01", "2024-03-31", "1").isEmpty());
        // A config without yearfrom and kssxnx still gives no rows.
        save("itp_tax_losses_config", "taxationsys", 1L, "startdate", d("2020-01-01"), "enable", "1", "applicationscope", "1");
        assertTrue(query("2024-01-01", "2024-03-31", "1").isEmpty());
        config("2024-01-01");
        // A complete config with a null tax system gives no rows either.
        assertTrue(query("2024-01-01", "2024-03-31", null).isEmpty());
    }
}
