/*
 * Tests what JtysbThanInitParams.buildBizParam returns for a request on org 11, tax system 1 and
 * 2025. The map it returns holds draft ids found among the stored declare drafts, the values of
 * the zcjtsqz and initdata app parameters, and 0/1 flags for fixed items taken from the stored
 * configs. draft seeds the drafts, build makes the request, and both parameters are cleared for
 * org 11 afterwards.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import static kd.taxc.itp.TestData.store;
import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** Init params of the comparison template (JtysbThanInitParams), as the template engine asks for them. */
class JtysbThanInitParamsTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @AfterEach
    void reset() {
        SystemParamUtil.setAppParameter("itp", "zcjtsqz", 11L, null);
        SystemParamUtil.setAppParameter("itp", "initdata", 11L, null);
    }

    static String draft(String templateType, String start, boolean adjust, Object... kv) {
        DynamicObject d = store("tpo_declare_main_tsd", kv);
        // kv is saved first, then org, tax system, type, period and adjust flag are set over it
        // and saved again; the end date is always 2025-12-31.
        map("org", 11L, "taxsystem", 1L, "templatetype", templateType, "skssqq", DateUtils.stringToDate(start),
                "skssqz", DateUtils.stringToDate("2025-12-31"), "isadjustperiod", adjust).forEach(d::set);
        SaveServiceHelper.save(new DynamicObject[]{d});
        // The id is returned as a string so it compares directly with the values in the built map.
        return d.getString("id");
    }

    static Map<String, String> build(String comparisonType, String accountSetType) {
        DeclareRequestModel r = new DeclareRequestModel();
        r.setOrgId(11L);
        r.setTaxationsys(1L);
        r.setTemplateType("jtysbbd_bd");
        r.setSkssqq("2025-01-01");
        r.setSkssqz("2025-12-31");
        r.setBusinessMap(new HashMap<>());
        // accountsettype, taxsystem and comparisontype reach the builder through the business map,
        // not through the model's own fields.
        r.getBusinessMap().put("accountsettype", accountSetType);
        r.getBusinessMap().put("taxsystem", "1");
        r.getBusinessMap().put("comparisontype", comparisonType);
        return new JtysbThanInitParams().buildBizParam(r);
    }

    @Test
    void givesTheDraftIdsParametersAndFixedItemFlags() {
        SystemParamUtil.setAppParameter("itp", "zcjtsqz", 11L, "qmye");
        SystemParamUtil.setAppParameter("itp", "initdata", 11L, "sdsdyjts");
        // The unadjusted sdsjt_bd draft is expected as the year-end id and the period 13 one as
        // thirteen; the sdsjt_jt draft is not picked for bdzt.
        String yearEnd = draft("sdsjt_bd", "2025-12-01", false);
        String thirteen = draft("sdsjt_bd", "2025-12-01", true, "adjustperiod", "13");
        draft("sdsjt_jt", "2025-12-01", false);
        String sdbd = draft("jtysbbd_bd", "2025-01-01", false, "accountsettype", "bdzt", "comparisontype", "sdbd");
        // With these two configs, dqsds_sqlr_bd and dqsds_sedm_hjs come out as 1 and the other
        // fixed-item flags as 0.
        config(11L, "private", 1544976649957721088L, "entryentity");
        config(11L, "private", 1947992929025288192L, "entryentity1");

        assertHas(build("hjbd", "bdzt"), "draftpurpose", "sbjtThan", "itpZcjtsqz", "qmye", "preyearendsbbid", yearEnd,
                "thirteenSbbid", thirteen, "sdsdyjts", "1", "curyearsdbdsbbid", sdbd, "orgid", "11",
                "dqsds_sqlr_bd", "1", "dqsds_sqlr_bd_hjs", "0", "dqsds_sqlr_jt", "0", "dqsds_sqlr_jt_hjs", "0", "dqsds_sedm_sds", "0", "dqsds_sedm_hjs", "1");
    }

    @Test
    void thirteenParameterTakesThePeriod13DraftAsYearEndAndNoSdbdLeavesItEmpty() {
        // With bnjtThirteen, the period 13 draft fills both ids, and unset initdata gives sdsdyjts
        // 0.
        SystemParamUtil.setAppParameter("itp", "zcjtsqz", 11L, "bnjtThirteen");
        draft("sdsjt_jt", "2025-12-01", false);
        String thirteen = draft("sdsjt_jt", "2025-12-01", true, "adjustperiod", "13");

        assertHas(build("hjbd", "jtzt"), "preyearendsbbid", thirteen, "thirteenSbbid", thirteen, "sdsdyjts", "0", "curyearsdbdsbbid", "", "dqsds_sqlr_bd", "0");
        // With no sdsjt_bd drafts both ids are -1, and for sdbd the sdbd id is expected null,
        // whereas hjbd above gave an empty string.
        assertHas(build("sdbd", "bdzt"), "preyearendsbbid", "-1", "thirteenSbbid", "-1", "curyearsdbdsbbid", null);
    }
}
