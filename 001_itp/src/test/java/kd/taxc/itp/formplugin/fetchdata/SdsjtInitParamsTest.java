/*
 * Checks the business parameters SdsjtInitParams.buildBizParam returns for a request. The inputs
 * are history drafts, draft cells, unconfirmed deferred-tax plans, the org's qualification record
 * and itp app parameters. Tests reset the app parameters and the DataStore first, seed what a case
 * needs, and compare the returned string map. Cases cover a full Q2 setup, a bare first period,
 * and the adjust-period choice of drafts.
 */
package kd.taxc.itp.formplugin.fetchdata;

import static kd.taxc.itp.formplugin.fetchdata.Seed.ORG;
import static kd.taxc.itp.formplugin.fetchdata.Seed.d;
import static kd.taxc.itp.formplugin.fetchdata.Seed.draft;
import static kd.taxc.itp.formplugin.fetchdata.Seed.obj;
import static kd.taxc.itp.formplugin.fetchdata.Seed.row;
import static kd.taxc.itp.formplugin.fetchdata.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** D9: the business parameters the template engine gets from SdsjtInitParams.buildBizParam. */
class SdsjtInitParamsTest {
    /**
     * App parameters read by buildBizParam. Each test resets them to null, so a value set in one
     * test does not reach the next.
     */
    private static final String[] PARAMS = {"xsdysdswqrdg", "xssedmdg", "dysdszcfzfkrz", "taxlossismbsnzgsk", "ncyedatasource"};

    @BeforeEach
    void clear() {
        DataStore.clear();
        for (String p : PARAMS) {
            SystemParamUtil.setAppParameter("itp", p, ORG, null);
        }
    }

    /** An unconfirmed deferred-tax plan of the org for the loss item (kmbks). */
    private static void plan(String start, String end) {
        // The fetch item is saved with a fixed id and named kmbks, and the plan lists it for the
        // org.
        DynamicObject item = save("itp_fetchitem", "id", 1777705564327943168L, "name", "kmbks");
        DynamicObject p = obj("itp_notconfirm_dysds_plan", "enable", true, "taxationsys", 1L, "startdate", d(start), "enddate", d(end));
        row(p, "entryentity_org", "org", ORG);
        save(row(p, "entryentity_item", "fetchitem", item));
    }

    @Test
    void buildsHistoryDraftsFlagsPlansRateAndLossParams() {
        long yearEnd = draft("2023-10-01", "2023-12-31", false, null);
        long q1 = draft("2024-01-01", "2024-03-31", false, null);
        // The Q1 rate is 25, and the kmbss amounts are 400 (bnbd_tz) and 1000 (bnbd_zdqs).
        Seed.cell(q1, "dysds_dysdsl#dysds_bnbd_tz", "25", null, 0);
        Seed.cell(q1, "zcycgl_kmbss#zcycgl_bnbd_tz", "400", null, 0);
        Seed.cell(q1, "zcycgl_kmbss#zcycgl_bnbd_zdqs", "1000", null, 0);
        Seed.cell(q1, "dysds_dysdsl#dysds_bnbd_zdqs", "25", null, 0);
        save("itp_fetchitem", "id", 1544973716101142528L, "biztype", save("itp_biztype", "number", "YWLB0002"));
        save("itp_fetchitem", "id", 1544973716981946369L, "biztype", save("itp_biztype", "number", "YWLB0001"));
        plan("2023-01-01", "2023-12-31");
        plan("2024-01-01", "2024-03-31");
        // A valid qualification of type 4 with company type HT001 since 2020 makes
        // isHighTechCompany "1".
        save(row(obj("tctb_tax_main", "orgid", ORG, "taxationsys", 1L), "apitudeentryentity", "apitudetype", "4",
                "companytype", save("bd_companytype", "number", "HT001"), "yxsy", true, "apitudestartdate", d("2020-01-01")));
        // ncyedatasource is left null here.
        for (String p : new String[]{"xsdysdswqrdg", "xssedmdg", "dysdszcfzfkrz", "taxlossismbsnzgsk"}) {
            SystemParamUtil.setAppParameter("itp", p, ORG, "true");
        }

        Map<String, String> p = new SdsjtInitParams().buildBizParam(Seed.request("2024-04-01", "2024-06-30"));

        // The previous period's draft is Q1, and last year end's draft is the 2023 Q4 draft.
        assertEquals(String.valueOf(q1), p.get("preperiodsbbid"));
        assertEquals(String.valueOf(yearEnd), p.get("preyearendsbbid"));
        assertEquals("false", p.get("isfirstperiod"));
        assertEquals("true", p.get("is_yjx_gyxjz"));
        assertEquals("false", p.get("is_yjx_zgyjjf"));
        assertEquals("true", p.get("isShowWqr"));
        assertEquals("1", p.get("itpXssedmdg"));
        // last year end lay in an unconfirmed plan; Q1's plan turned confirmed in this period: history from Q1's cells
        assertEquals("true", p.get("kmbksWqr"));
        assertEquals("true", p.get("isDqQr"));
        assertEquals("true", p.get("isWqrToQrMap"));
        // 1000 × 25 / 100 = 250.00 and 400 × 25 / 100 = 100.00, both from Q1's cells.
        assertEquals("250.00", p.get("historyKmbksZdqsValue"));
        assertEquals("100.00", p.get("historyKmbksBntzValue"));
        assertEquals("1", p.get("isHighTechCompany"));
        // This case gets 15.00, while the first-period case below without a high-tech record gets
        // 25.00.
        assertEquals("15.00", p.get("dysds_dysdsl#dysds_snqnjts"));
        assertEquals("true", p.get("sjjs_dysdszcfzfkrz#sjjs_empty"));
        // The loss crop year is the request's year.
        assertEquals("2024", p.get("taxlosscropyear"));
        assertEquals("1", p.get("taxlosssmbsnzgsk"));
    }

    @Test
    void firstPeriodWithoutDraftsPlansOrParameters() {
        Map<String, String> p = new SdsjtInitParams().buildBizParam(Seed.request("2024-01-01", "2024-03-31"));

        // With no drafts, both history ids are "-1" and the period counts as the first.
        assertEquals("-1", p.get("preperiodsbbid"));
        assertEquals("-1", p.get("preyearendsbbid"));
        assertEquals("true", p.get("isfirstperiod"));
        assertEquals("true", p.get("isFirstQr"));
        assertEquals("false", p.get("kmbksWqr"));
        assertEquals("0.00", p.get("historyKmbksZdqsValue"));
        assertEquals("false", p.get("isShowWqr"));
        assertEquals("0", p.get("itpXssedmdg"));
        assertEquals("0", p.get("isHighTechCompany"));
        assertEquals("25.00", p.get("dysds_dysdsl#dysds_snqnjts"));
        assertEquals("0", p.get("taxlosssmbsnzgsk"));
    }

    @Test
    void adjustPeriodDraftsAreTakenWhenTheRequestAndParameterSaySo() {
        draft("2023-10-01", "2023-12-31", false, null);
        // The period-13 draft lies within last year end.
        long period13 = draft("2023-12-31", "2023-12-31", true, "13");
        draft("2024-01-01", "2024-03-31", false, null);
        long halfYear = draft("2024-01-01", "2024-06-30", false, null);
        // The request flag isadjustperiod and ncyedatasource "13" together select the
        // adjust-period drafts.
        SystemParamUtil.setAppParameter("itp", "ncyedatasource", ORG, "13");
        DeclareRequestModel request = Seed.request("2024-04-01", "2024-06-30");
        request.getExtendParams().put("isadjustperiod", "1");

        Map<String, String> p = new SdsjtInitParams().buildBizParam(request);

        // Last year end's id is the period-13 draft rather than the Q4 draft.
        assertEquals(String.valueOf(period13), p.get("preyearendsbbid"));
        // The previous period's id is the half-year draft rather than the Q1 draft.
        assertEquals(String.valueOf(halfYear), p.get("preperiodsbbid"));
    }
}
