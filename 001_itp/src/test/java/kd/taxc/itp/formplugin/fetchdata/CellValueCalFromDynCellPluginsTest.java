package kd.taxc.itp.formplugin.fetchdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;

/** D13: a fixed cell's value is the sum of the dynamic cells whose row meets the CellValueCalEnum condition. */
class CellValueCalFromDynCellPluginsTest {

    /** The report's cells the engine puts into the plug-in's context, then the value it asks for one cell. */
    private static String value(AbstractCodeGetValueBasePlugin plugin, String cellKey, String... params) {
        // Keys and values alternate. Row #1 of zsxcy and of gaapzsxcy close at 100 and 0, so they
        // count as assets. Row #2 at -50 is a liability, and kmbks is the loss row.
        String[] cells = {
                "dysds_zsxcy_sh_xm#1#dysds_qmye", "100", "dysds_zsxcy_sh_xm#1#dysds_ncye_hjje", "30", "dysds_zsxcy_sh_xm#1#dysds_bnbd_hj", "70",
                "dysds_zsxcy_sh_xm#2#dysds_qmye", "-50", "dysds_zsxcy_sh_xm#2#dysds_ncye_hjje", "-20", "dysds_zsxcy_sh_xm#2#dysds_bnbd_hj", "-30",
                "dysds_gaapzsxcy_sh_xm#1#dysds_qmye", "0", "dysds_gaapzsxcy_sh_xm#1#dysds_ncye_hjje", "5",
                "dysds_kmbks_sh#dysds_qmye", "10", "dysds_kmbks_sh#dysds_ncye_hjje", "7", "dysds_kmbks_sh#dysds_bnbd_hj", "3"};
        // Pairs are read two at a time, so an odd count would throw.
        for (int i = 0; i < cells.length; i += 2) {
            plugin.getContext().getData().put(cells[i], cells[i + 1]);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("cellKey", cellKey);
        for (int i = 0; i < params.length; i += 2) {
            param.put(params[i], params[i + 1]);
        }
        return plugin.query(param);
    }

    @Test
    void sumsTheColumnOverTheTemporaryDifferenceRowsWhoseBalanceMeetsTheCondition() {
        // assets: rows with a closing balance >= 0 (zsxcy#1, gaapzsxcy#1); liabilities: < 0 (zsxcy#2)
        assertEquals("35", value(new CellValueCalFromDynCellCommonPlugin(), "sjjs_dqsdszc_ncye#sjjs_je"));
        // The gaapzsxcy row has no bnbd cell, so this year's asset change is 70 alone. The opening
        // sum above is 30 + 5 = 35.
        assertEquals("70", value(new CellValueCalFromDynCellCommonPlugin(), "sjjs_dqsdszc_bnyjt#sjjs_je"));
        assertEquals("-20", value(new CellValueCalFromDynCellCommonPlugin(), "sjjs_dqsdsfz_ncye#sjjs_je"));
        // liabilities shown positive when the parameter says so
        assertEquals("20", value(new CellValueCalFromDynCellCommonPlugin(), "sjjs_dqsdsfz_ncye#sjjs_je", "sjjs_dysdszcfzfkrz#sjjs_empty", "true"));
        // A cell key with no condition gives an empty string.
        assertEquals("", value(new CellValueCalFromDynCellCommonPlugin(), "sjjs_other#sjjs_je"));
    }

    @Test
    void taxCalculationAddsTheLossRowTotalOnlyWhenItsBalanceMeetsTheCondition() {
        // The loss row's balance of 10 is >= 0, so it adds to assets: 35 + 7 = 42 and 70 + 3 = 73.
        // Liabilities stay at -30.
        assertEquals("42", value(new ItpTaxCalCommonFetchPlugin(), "sjjs_dqsdszc_ncye#sjjs_je"));
        assertEquals("73", value(new ItpTaxCalCommonFetchPlugin(), "sjjs_dqsdszc_bnyjt#sjjs_je"));
        assertEquals("-30", value(new ItpTaxCalCommonFetchPlugin(), "sjjs_dqsdsfz_bnyjt#sjjs_je"));
    }
}
