package kd.taxc.itp.formplugin.papers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The provision working paper editor (ItpDeclarationEditMultiPlugin) driven through the stand-in host. */
class ItpDeclarationEditMultiPluginTest {
    static final long ORG = 11L;

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** Org, tax system 1, taxpayer record, a monthly bdzt provision plan and a tax-loss config. */
    static void seed() {
        DynamicObject org = save("bos_org", "id", ORG, "name", "org", "enable", true);
        DynamicObject sys = save("bd_taxationsys", "id", 1L, "enable", true);
        save("tctb_tax_main", "orgid", org, "istaxpayer", true, "taxationsys", sys);
        DynamicObject rule = save("itp_proviston_plan", "booktype", ",bdzt,", "taxsystem", sys, "taxarea", 5L, "taxtype", 3L, "cycle", "month");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("tctb_provision_shareplan");
        plan.set("effectdate", DateUtils.stringToDate("2000-01-01"));
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", rule);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        save("itp_tax_losses_config", "taxationsys", sys, "startdate", DateUtils.stringToDate("2000-01-01"), "enable", "1", "applicationscope", "1", "kssxnx", 5, "yearfrom", DateUtils.stringToDate("2020-01-01"));
    }

    static FormView open() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(ORG));
        return FormHost.openForm("itp_draft", params);
    }

    @Test
    void opensANewDraft() {
        seed();
        FormView v = open();
        Map<String, Date> last = kd.taxc.itp.business.provision.jtplan.ItpJtPlanBussiness.preTaxPeriod(null, new Date());
        assertEquals("bdzt", v.getModel().getValue("zt_type"));
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("taxationsys")).getLong("id"));
        assertEquals(last.get("startDate"), v.getModel().getValue("skssqq"));
        System.out.println(v.getModel().getValue("number") + " " + v.getPageCache().getAll() + v.getErrorNotifications() + v.getTipNotifications());
        assertFalse(v.getEnable("adjustncs"));
    }
}
