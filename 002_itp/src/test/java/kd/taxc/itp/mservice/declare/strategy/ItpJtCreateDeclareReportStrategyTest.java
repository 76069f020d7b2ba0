/*
 * Drives the SDSJT_JT declare-report strategy from CreateDeclareReportStrategyFactory through
 * initData, createCustomMap and saveDraftData, in that order and on one shared
 * DeclareRequestModel. It then checks the JSON reply and the tpo_declare_main_tsd record stored
 * under the request's id. The second test overrides getTaxsystem so that a sdsjt_bd request's
 * initData runs in the middle of a sdsjt_jt initData. It then checks that the jt bill number
 * survives.
 */
package kd.taxc.itp.mservice.declare.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

/** The strategy's steps behind its request check (the org filter's licence check always refuses). */
class ItpJtCreateDeclareReportStrategyTest {

    @BeforeEach
    void clear() {
        // Clearing the store before each test keeps records saved by one test (org, tax system,
        // template, main record) from being found by the next.
        DataStore.clear();
    }

    @Test
    void stepsBehindTheCheckStoreTheDraftMainRecord() throws ParseException {
        DynamicObject org = save("bos_org", "ORG-1", null);
        DynamicObject sys = save("bd_taxationsys", "CN", null);
        // The template's templatetype matches the request category "sdsjt_jt", and the stored main
        // record is expected to point at this template.
        DynamicObject template = save("tpo_template", "SDSJT-T", "sdsjt_jt");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        AccrualRequest req = new AccrualRequest();
        req.setOrgId(String.valueOf(org.getPkValue()));
        req.setTaxsystem((Long) sys.getPkValue());
        req.setCategory("sdsjt_jt");
        req.setSkssqq(day.parse("2026-01-01"));
        req.setSkssqz(day.parse("2026-03-31"));
        req.setTaxareagroup(77L);
        AbstractCreateDeclareReportStrategy strategy = CreateDeclareReportStrategyFactory.getStrategy("SDSJT_JT");
        DeclareRequestModel request = new DeclareRequestModel();

        // The steps share the request model: the main record is later loaded with request.getId(),
        // and saveDraftData receives what initData returned.
        DataResultVo init = strategy.initData(request, req);
        strategy.createCustomMap(request);
        Map<String, Object> reply = SerializationUtils.fromJsonString(strategy.saveDraftData(request, init), Map.class);

        assertEquals(Boolean.TRUE, reply.get("success"));
        assertEquals("计提底稿任务生成成功", reply.get("message"));
        Map<String, Object> data = (Map<String, Object>) reply.get("data");
        assertEquals(req.getOrgId(), data.get("org"));
        assertEquals("2026-03-31", data.get("skssqz"));
        DynamicObject main = BusinessDataServiceHelper.loadSingle(request.getId(), "tpo_declare_main_tsd");
        assertEquals(org.getPkValue(), main.getDynamicObject("org").getPkValue());
        assertEquals(sys.getPkValue(), main.getDynamicObject("taxsystem").getPkValue());
        assertEquals(template.getPkValue(), main.getDynamicObject("templateid").getPkValue());
        assertEquals("2026-01-01", day.format(main.getDate("skssqq")));
        assertEquals("2026-03-31", day.format(main.getDate("skssqz")));
        assertEquals("sdsjt_jt", main.getString("templatetype"));
        // The bill number joins category, org id and both period dates as yyyyMMdd with '-', e.g.
        // sdsjt_jt-<org>-20260101-20260331.
        assertEquals("sdsjt_jt-" + req.getOrgId() + "-20260101-20260331", main.getString("billno"));
        assertEquals("jtzt", main.getString("accountsettype"));
        assertEquals("A", main.getString("billstatus"));
        assertEquals("3", main.getString("taxtype"));
        assertEquals("sjjt", main.getString("draftpurpose"));
        // The Long 77 set on the request is expected back as the string "77".
        assertEquals("77", main.getString("taxareagroup"));
        // The unique key joins category, org id, both dates as yyyy-MM-dd, tax system id and
        // category again with '_'.
        assertEquals("sdsjt_jt_" + req.getOrgId() + "_2026-01-01_2026-03-31_" + sys.getPkValue() + "_sdsjt_jt", main.getString("unikey"));
    }

    @Test
    void aRequestOfTheOtherCategoryRunBetweenHandlerAndUseLeavesTheBillNumber() throws ParseException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        AccrualRequest bd = new AccrualRequest();
        // getTaxsystem counts its calls, and on the second call it runs a nested initData for the
        // bd request on a fresh model, so any per-call state shared between strategies would show
        // up in the jt bill number.
        AccrualRequest jt = new AccrualRequest() {
            private int calls;

            @Override
            public Long getTaxsystem() {
                if (++calls == 2) { // while the unique key is built, a single-entity request runs on the other thread
                    CreateDeclareReportStrategyFactory.getStrategy("sdsjt_bd").initData(new DeclareRequestModel(), bd);
                }
                return super.getTaxsystem();
            }
        };
        // Both requests get the same org, tax system and period, so their bill numbers differ only
        // in the category prefix.
        for (AccrualRequest req : new AccrualRequest[]{bd, jt}) {
            req.setOrgId("1");
            req.setTaxsystem(2L);
            req.setCategory(req == bd ? "sdsjt_bd" : "sdsjt_jt");
            req.setSkssqq(day.parse("2026-01-01"));
            req.setSkssqz(day.parse("2026-03-31"));
        }
        DeclareRequestModel request = new DeclareRequestModel();

        CreateDeclareReportStrategyFactory.getStrategy("sdsjt_jt").initData(request, jt);

        // Expected from category "sdsjt_jt", org "1" and the period 2026-01-01 to 2026-03-31 in
        // yyyyMMdd form.
        assertEquals("sdsjt_jt-1-20260101-20260331", request.getBillNo());
    }

    /**
     * Saves a new object of the given entity with a number and an optional templatetype, and
     * returns it so callers can read its primary key after the save.
     */
    private static DynamicObject save(String entity, String number, String templatetype) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        if (templatetype != null) {
            o.set("templatetype", templatetype);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
