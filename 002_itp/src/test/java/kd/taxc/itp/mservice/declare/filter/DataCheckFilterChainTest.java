/*
 * Tests the chain of data checks that AccrualService requests pass, starting from the filter
 * behind the org filter that the factory puts at the head. A single request is reused, and each
 * step stores the record the previous failure asked for. Each assertion therefore shows the next
 * check in order: tax system, provision plan, period against the plan cycle, tax loss setting, and
 * finally overlap with an existing draft. A helper runs the chain on a fresh DataResultVo, asserts
 * that it failed and returns the message.
 */
package kd.taxc.itp.mservice.declare.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

/** The data checks behind the org filter (whose licence check always refuses), chained as the factory chains them. */
class DataCheckFilterChainTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void eachFailingCheckGivesItsMessageAndTheFullChainPasses() throws ParseException {
        AbstractDataCheckFilter head = DataCheckFilterFactory.createDataCheckFilter();
        assertTrue(head instanceof DataCheckOrgFilter);
        // Starting at nextFilter keeps the org filter's refusal from hiding the checks behind it.
        AbstractDataCheckFilter behindOrg = head.nextFilter;
        DynamicObject org = save("bos_org", "number", "ORG-1");
        AccrualRequest req = new AccrualRequest();
        req.setOrgId(String.valueOf(org.getPkValue()));
        // Tax system 999 is not stored, so the tax system check fails first.
        req.setTaxsystem(999L);
        req.setCategory("sdsjt_jt");
        req.setSkssqq(date("2026-01-01"));
        req.setSkssqz(date("2026-01-31"));
        assertEquals("未找到可用的税收制度", check(behindOrg, req));

        DynamicObject sys = save("bd_taxationsys", "number", "CN");
        req.setTaxsystem((Long) sys.getPkValue());
        assertEquals("未找到可用的计提方案", check(behindOrg, req));

        DynamicObject taxtype = BusinessDataServiceHelper.newDynamicObject("bd_taxes");
        taxtype.set("id", 3L);
        SaveServiceHelper.save(new DynamicObject[]{taxtype});
        // The rule is stored with booktype ",jtzt,", then filled with a tax system, tax type, tax
        // area and season cycle and saved again.
        DynamicObject rule = save("itp_proviston_plan", "booktype", ",jtzt,");
        rule.set("taxsystem", sys);
        rule.set("taxtype", taxtype);
        rule.set("taxarea", save("bd_taxarea", "number", "A1"));
        rule.set("cycle", "season");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // A share plan effective from 2025-01-01 ties the org to the rule through its org and rule
        // entries, and with it the plan check passes.
        DynamicObject plan = save("tctb_provision_shareplan", "effectdate", date("2025-01-01"));
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", rule);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // A period covering only January does not fit the season cycle, so the period check fails.
        assertEquals("当前计提方案下此计提期间不正确", check(behindOrg, req));

        // Changing the period to 2026-01-01 through 2026-03-31 passes the period check and moves
        // the failure to the tax loss check.
        req.setSkssqz(date("2026-03-31"));
        assertEquals("当前税务组织未维护税亏设置或不在有效期内，请维护后再编制", check(behindOrg, req));

        // With this loss setting for the tax system, enabled from 2020-01-01, the whole chain
        // succeeds.
        DynamicObject loss = save("itp_tax_losses_config", "taxationsys", sys);
        loss.set("startdate", date("2020-01-01"));
        loss.set("enable", "1");
        loss.set("applicationscope", "1");
        loss.set("kssxnx", 5);
        SaveServiceHelper.save(new DynamicObject[]{loss});
        DataResultVo passed = new DataResultVo();
        behindOrg.checkData(passed, req);
        assertTrue(passed.getSuccess());

        // A stored jtzt draft for the same org and tax system covering February overlaps the
        // requested quarter, so the overlap check refuses the request.
        DynamicObject draft = save("tpo_declare_main_tsd", "org", org);
        draft.set("templatetype", "sdsjt_jt");
        draft.set("taxsystem", sys);
        draft.set("accountsettype", "jtzt");
        draft.set("skssqq", date("2026-02-01"));
        draft.set("skssqz", date("2026-02-28"));
        SaveServiceHelper.save(new DynamicObject[]{draft});
        assertEquals("计提底稿的计提期间不允许存在交集", check(behindOrg, req));
    }

    private static String check(AbstractDataCheckFilter chain, AccrualRequest req) {
        DataResultVo vo = new DataResultVo();
        chain.checkData(vo, req);
        assertEquals(Boolean.FALSE, vo.getSuccess());
        return vo.getMessage();
    }

    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static Date date(String s) throws ParseException {
        // The date is parsed in the default time zone at midnight, the same way as every date in
        // the test.
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }
}
