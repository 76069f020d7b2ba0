/*
 * Tests the ProvistonPlanService micro-service, which looks up the cycle of a provision plan by
 * tax system number and tax type number from a JSON request sent through the dispatcher. Each test
 * starts from a cleared store. Base records are saved by number, and plans link a tax system, a
 * tax type, a cycle and an enable flag.
 */
package kd.taxc.itp.mservice.baseinfo.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProvistonPlanServiceTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void givesCycleOfEnabledPlanOfTaxSystemAndTaxType() {
        DynamicObject cn = base("bd_taxationsys", "CN");
        DynamicObject hk = base("bd_taxationsys", "HK");
        DynamicObject qysds = base("bd_taxes", "QYSDS");
        DynamicObject yhs = base("bd_taxes", "YHS");
        plan(cn, qysds, "season", "1");
        plan(cn, yhs, "month", "1");
        plan(hk, qysds, "year", "1");
        // The HK/YHS plan has enable "0", so the lookup does not find it and returns null.
        plan(hk, yhs, "month", "0");

        // The extra method key does not affect the lookup.
        assertEquals("season", cycle("{\"method\":\"m\",\"taxSysNum\":\"CN\",\"taxTypeNum\":\"QYSDS\"}"));
        assertEquals("year", cycle("{\"taxSysNum\":\"HK\",\"taxTypeNum\":\"QYSDS\"}"));
        assertNull(cycle("{\"taxSysNum\":\"HK\",\"taxTypeNum\":\"YHS\"}"));
        // Without taxTypeNum no cycle is returned, even though CN has two enabled plans.
        assertNull(cycle("{\"taxSysNum\":\"CN\"}"));
    }

    private static String cycle(String json) {
        return (String) DispatchServiceHelper.invokeBizService("taxc", "itp", "ProvistonPlanService", "findCycleByTaxSystemAndTaxType", json);
    }

    private static DynamicObject base(String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static void plan(DynamicObject taxsystem, DynamicObject taxtype, String cycle, String enable) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("itp_proviston_plan");
        p.set("taxsystem", taxsystem);
        p.set("taxtype", taxtype);
        p.set("cycle", cycle);
        p.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{p});
    }
}
