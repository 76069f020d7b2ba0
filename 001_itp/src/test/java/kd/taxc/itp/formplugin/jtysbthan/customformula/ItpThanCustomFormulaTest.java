/*
 * Checks the hjs cell formulas that the comparison's dynamic-row formula plugins return for given
 * dynamic rows. Each test stores access configs through ThanSeed and builds rows with dyn. It then
 * calls formulas, which runs queryByDeclareRequestModel for org 11, tax system 1 and the year 2025
 * and flattens the answer to a map of cell key to formula text.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.metadata.DataStore;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** Hjs formulas of the comparison's dynamic rows (ItpThan*CustomFormulaPlugin), as the template engine asks for them. */
class ItpThanCustomFormulaTest {

    /**
     * Every expected formula opens with this, so the cell is 0 when comparisontype is sdbd; each
     * expected value supplies the else branch and the closing parenthesis.
     */
    static final String SDBD = "if({P[comparisontype]}=='sdbd',0,";

    @BeforeEach
    void clear() {
        // Clearing before each test keeps the configs stored by one test from changing another
        // test's formulas.
        DataStore.clear();
    }

    static DynamicRowModel dyn(String dynRowNo, String... items) {
        DynamicRowModel m = new DynamicRowModel();
        m.setDynRowNo(dynRowNo);
        for (int i = 0; i < items.length; i++) {
            // Row i + 1 replaces the "#1" in the row number, so items "501" and "502" give rows
            // ...#1 and ...#2, each with sds 5 and the item in dqsds_bbxm.
            String row = dynRowNo.replace("#1", "#" + (i + 1));
            m.getRowList().add(new TreeMap<>((Map) map(row + "#jtysbbd_sds", "5", row + "#dqsds_bbxm", items[i])));
        }
        return m;
    }

    static Map<String, Object> formulas(AbstractDynamicCustomFormulaPlugin plugin, boolean params, DynamicRowModel... dyns) {
        DeclareRequestModel r = new DeclareRequestModel();
        r.setOrgId(11L);
        r.setTaxationsys(1L);
        r.setSkssqq("2025-01-01");
        r.setSkssqz("2025-12-31");
        // Without params no comparison type reaches the plugin, and the first test expects no
        // formulas in that case.
        r.setExtendParams(params ? map("comparisontype", "hjbd") : null);
        Map<String, Object> result = new TreeMap<>();
        for (Map.Entry<String, FormulaVo> e : plugin.queryByDeclareRequestModel(r, Arrays.asList(dyns)).entrySet()) {
            // Each formula must be of type 1, with its key equal to the cell key.
            assertEquals("1" + e.getKey(), e.getValue().getFormulaType() + e.getValue().getFormulaKey());
            result.put(e.getKey(), e.getValue().getFormula());
        }
        return result;
    }

    @Test
    void hjsIsTheFetchedParameterWhereAnHjsRuleExistsElseTheSdsCopyAndZeroForSdbd() {
        // Item 501 has an hjs (entryentity1) rule, while 502 has only an sds rule.
        config(11L, "private", 501L, "entryentity", "entryentity1");
        config(11L, "private", 502L, "entryentity");

        // Row #1 (501) takes the fetched parameter and row #2 (502) copies its own sds; the zsxcy
        // rows give nothing to this plugin.
        assertEquals(map("dqsds_yjxcy_cyxm#1#jtysbbd_hjs", SDBD + "{P[dqsds_yjxcy_cyxm_dqsds_yjxcy_cyxm#1#jtysbbd_hjs]})",
                        "dqsds_yjxcy_cyxm#2#jtysbbd_hjs", SDBD + "{Q[dqsds_yjxcy_cyxm#2#jtysbbd_sds]})"),
                formulas(new ItpThanDynamicYjxCustomFormulaPlugin(), true, dyn("dqsds_yjxcy_cyxm#1", "501", "502"), dyn("dqsds_zsxcy_cyxm#1", "502")));
        assertTrue(formulas(new ItpThanDynamicYjxCustomFormulaPlugin(), false, dyn("dqsds_yjxcy_cyxm#1", "501")).isEmpty());
    }

    @Test
    void taxReductionCountsOnlyWhilePayableTaxIsPositive() {
        config(11L, "private", 501L, "entryentity1");

        // Row #1's item has no config, so its hjs copies sds only while the payable tax hjs is
        // above 0. Row #2 (501, hjs rule) takes the parameter, and row #3 (502, no config) copies
        // sds.
        assertEquals(map("dqsds_jnsejm_xm#1#jtysbbd_hjs", SDBD + "if({Q[dqsds_ynsdse#jtysbbd_hjs]} > 0,{Q[dqsds_jnsejm_xm#1#jtysbbd_sds]},0))",
                        "dqsds_jnsejm_xm#2#jtysbbd_hjs", SDBD + "{P[dqsds_jnsejm_xm_dqsds_jnsejm_xm#2#jtysbbd_hjs]})",
                        "dqsds_jnsejm_xm#3#jtysbbd_hjs", SDBD + "{Q[dqsds_jnsejm_xm#3#jtysbbd_sds]})"),
                formulas(new ItpThanDynamicJnseCustomFormulaPlugin(), true, dyn("dqsds_jnsejm_xm#1", "1779061472333143040", "501", "502")));
    }
}
