package kd.taxc.itp.formplugin.jtysbthan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** Init params of the comparison template (JtysbThanInitParams), as the template engine asks for them. */
class JtysbThanInitParamsTest {

    static final long BD_ITEM = 1544976649957721088L;
    static final long SEDM_ITEM = 1947992929025288192L;

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @AfterEach
    void reset() {
        for (String key : new String[]{"zcjtsqz", "initdata"}) {
            SystemParamUtil.setAppParameter("itp", key, null, null);
        }
    }

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static long draft(String templateType, String start, String end, boolean adjust, Object... kv) {
        DynamicObject d = save("tpo_declare_main_tsd", kv);
        d.set("org", 11L);
        d.set("taxsystem", 1L);
        d.set("templatetype", templateType);
        d.set("skssqq", DateUtils.stringToDate(start));
        d.set("skssqz", DateUtils.stringToDate(end));
        d.set("isadjustperiod", adjust);
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d.getLong("id");
    }

    /** A private jt access config of org 11 for the fetch item, with one row in each named entry. */
    static DynamicObject config(long itemId, String... entries) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("itp_jtthan_accessconfig");
        cfg.set("org", 11L);
        cfg.set("ruletype", "private");
        cfg.set("enable", Boolean.TRUE);
        cfg.set("taxationsys", 1L);
        cfg.set("accessproject", save("itp_fetchitem", "id", itemId, "number", "I" + itemId));
        for (String entry : entries) {
            cfg.getDynamicObjectCollection(entry).addNew().set("bizname", entry);
        }
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        return cfg;
    }

    static DeclareRequestModel request(String comparisonType) {
        DeclareRequestModel r = new DeclareRequestModel();
        r.setOrgId(11L);
        r.setTaxationsys(1L);
        r.setTemplateType("jtysbbd_bd");
        r.setSkssqq("2025-01-01");
        r.setSkssqz("2025-12-31");
        Map<String, String> biz = new HashMap<>();
        biz.put("accountsettype", "bdzt");
        biz.put("taxsystem", "1");
        biz.put("comparisontype", comparisonType);
        r.setBusinessMap(biz);
        return r;
    }

    @Test
    void givesTheDraftIdsParametersAndFixedItemFlags() {
        SystemParamUtil.setAppParameter("itp", "zcjtsqz", 11L, "qmye");
        SystemParamUtil.setAppParameter("itp", "initdata", 11L, "sdsdyjts");
        long yearEnd = draft("sdsjt_bd", "2025-12-01", "2025-12-31", false);
        long thirteen = draft("sdsjt_bd", "2025-12-01", "2025-12-31", true, "adjustperiod", "13");
        draft("sdsjt_jt", "2025-12-01", "2025-12-31", false);
        long sdbd = draft("jtysbbd_bd", "2025-01-01", "2025-12-31", false, "accountsettype", "bdzt", "comparisontype", "sdbd");
        config(BD_ITEM, "entryentity");
        config(SEDM_ITEM, "entryentity1");

        Map<String, String> p = new JtysbThanInitParams().buildBizParam(request("hjbd"));

        assertEquals("sbjtThan", p.get("draftpurpose"));
        assertEquals("qmye", p.get("itpZcjtsqz"));
        assertEquals(String.valueOf(yearEnd), p.get("preyearendsbbid"));
        assertEquals(String.valueOf(thirteen), p.get("thirteenSbbid"));
        assertEquals("1", p.get("sdsdyjts"));
        assertEquals(String.valueOf(sdbd), p.get("curyearsdbdsbbid"));
        assertEquals("11", p.get("orgid"));
        String[] flags = {"dqsds_sqlr_bd", "dqsds_sqlr_bd_hjs", "dqsds_sqlr_jt", "dqsds_sqlr_jt_hjs", "dqsds_sedm_sds", "dqsds_sedm_hjs"};
        String[] expected = {"1", "0", "0", "0", "0", "1"};
        for (int i = 0; i < flags.length; i++) {
            assertEquals(expected[i], p.get(flags[i]), flags[i]);
        }
    }

    @Test
    void thirteenParameterTakesThePeriod13DraftAsYearEndAndNoSdbdLeavesItEmpty() {
        SystemParamUtil.setAppParameter("itp", "zcjtsqz", 11L, "bnjtThirteen");
        draft("sdsjt_jt", "2025-12-01", "2025-12-31", false);
        long thirteen = draft("sdsjt_jt", "2025-12-01", "2025-12-31", true, "adjustperiod", "13");
        DeclareRequestModel r = request("hjbd");
        r.getBusinessMap().put("accountsettype", "jtzt");

        Map<String, String> p = new JtysbThanInitParams().buildBizParam(r);

        assertEquals(String.valueOf(thirteen), p.get("preyearendsbbid"));
        assertEquals(String.valueOf(thirteen), p.get("thirteenSbbid"));
        assertEquals("0", p.get("sdsdyjts"));
        assertEquals("", p.get("curyearsdbdsbbid"));
        assertEquals("0", p.get("dqsds_sqlr_bd"));

        Map<String, String> sdbd = new JtysbThanInitParams().buildBizParam(request("sdbd"));
        assertEquals("-1", sdbd.get("preyearendsbbid"));
        assertEquals("-1", sdbd.get("thirteenSbbid"));
        assertEquals(null, sdbd.get("curyearsdbdsbbid"));
    }
}
