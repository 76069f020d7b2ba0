package kd.taxc.itp.formplugin.jtysbthan.customformula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** Hjs formulas of the comparison's dynamic rows (ItpThan*CustomFormulaPlugin), as the template engine asks for them. */
class ItpThanCustomFormulaTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /** A private jt access config of org 11 for a fetch item, with one row in each named entry. */
    static void config(long itemId, String... entries) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("itp_fetchitem");
        item.set("id", itemId);
        SaveServiceHelper.save(new DynamicObject[]{item});
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("itp_jtthan_accessconfig");
        cfg.set("org", 11L);
        cfg.set("ruletype", "private");
        cfg.set("enable", Boolean.TRUE);
        cfg.set("taxationsys", 1L);
        cfg.set("accessproject", item);
        for (String entry : entries) {
            cfg.getDynamicObjectCollection(entry).addNew().set("bizname", entry);
        }
        SaveServiceHelper.save(new DynamicObject[]{cfg});
    }

    static DynamicRowModel dyn(String dynRowNo, String... items) {
        DynamicRowModel m = new DynamicRowModel();
        m.setDynRowNo(dynRowNo);
        for (int i = 0; i < items.length; i++) {
            Map<String, String> row = new HashMap<>();
            row.put(dynRowNo + "#" + (i + 1) + "#jtysbbd_sds", "5");
            row.put(dynRowNo + "#" + (i + 1) + "#dqsds_bbxm", items[i]);
            m.getRowList().add(row);
        }
        return m;
    }

    static DeclareRequestModel request() {
        DeclareRequestModel r = new DeclareRequestModel();
        r.setOrgId(11L);
        r.setTaxationsys(1L);
        r.setSkssqq("2025-01-01");
        r.setSkssqz("2025-12-31");
        r.setExtendParams(new HashMap<>(Collections.singletonMap("comparisontype", "hjbd")));
        return r;
    }

    static Map<String, String> formulas(AbstractDynamicCustomFormulaPlugin plugin, DeclareRequestModel r, DynamicRowModel... dyns) {
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, FormulaVo> e : plugin.queryByDeclareRequestModel(r, new ArrayList<>(Arrays.asList(dyns))).entrySet()) {
            assertEquals("1", e.getValue().getFormulaType());
            assertEquals(e.getKey(), e.getValue().getFormulaKey());
            result.put(e.getKey(), e.getValue().getFormula());
        }
        return result;
    }

    @Test
    void hjsIsTheFetchedParameterWhereAnHjsRuleExistsElseTheSdsCopyAndZeroForSdbd() {
        config(501L, "entryentity", "entryentity1");
        config(502L, "entryentity");
        Map<String, String> expected = new TreeMap<>();
        expected.put("dqsds_yjxcy_cyxm#1#jtysbbd_hjs",
                "if({P[comparisontype]}=='sdbd',0,{P[dqsds_yjxcy_cyxm_dqsds_yjxcy_cyxm#1#jtysbbd_hjs]})");
        expected.put("dqsds_yjxcy_cyxm#2#jtysbbd_hjs", "if({P[comparisontype]}=='sdbd',0,{Q[dqsds_yjxcy_cyxm#2#jtysbbd_sds]})");

        assertEquals(expected, formulas(new ItpThanDynamicYjxCustomFormulaPlugin(), request(),
                dyn("dqsds_yjxcy_cyxm#1", "501", "502"), dyn("dqsds_zsxcy_cyxm#1", "501")));

        DeclareRequestModel noParams = request();
        noParams.setExtendParams(null);
        assertTrue(formulas(new ItpThanDynamicYjxCustomFormulaPlugin(), noParams, dyn("dqsds_yjxcy_cyxm#1", "501")).isEmpty());
    }

    @Test
    void taxReductionCountsOnlyWhilePayableTaxIsPositive() {
        config(501L, "entryentity1");
        Map<String, String> expected = new TreeMap<>();
        expected.put("dqsds_jnsejm_xm#1#jtysbbd_hjs",
                "if({P[comparisontype]}=='sdbd',0,if({Q[dqsds_ynsdse#jtysbbd_hjs]} > 0,{Q[dqsds_jnsejm_xm#1#jtysbbd_sds]},0))");
        expected.put("dqsds_jnsejm_xm#2#jtysbbd_hjs", "if({P[comparisontype]}=='sdbd',0,{P[dqsds_jnsejm_xm_dqsds_jnsejm_xm#2#jtysbbd_hjs]})");
        expected.put("dqsds_jnsejm_xm#3#jtysbbd_hjs", "if({P[comparisontype]}=='sdbd',0,{Q[dqsds_jnsejm_xm#3#jtysbbd_sds]})");

        assertEquals(expected, formulas(new ItpThanDynamicJnseCustomFormulaPlugin(), request(),
                dyn("dqsds_jnsejm_xm#1", "1779061472333143040", "501", "502")));
    }
}
