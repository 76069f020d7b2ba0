package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds tax systems, rules, orgs and sharing plans for the sharing-plan tests. */
public final class SharePlanSeed {
    private SharePlanSeed() {
    }

    public static DynamicObject store(String entity, String key, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(key, value);
        o.set("name", "N" + value);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** An enabled public rule of the tax system on a fetch item. */
    public static DynamicObject rule(String entity, String number, DynamicObject tax, long project) {
        DynamicObject o = store(entity, "number", number);
        o.set("taxationsys", tax);
        o.set("accessproject", project);
        o.set("enable", "1");
        o.set("ruletype", "public");
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** An org, made a tax org when asked. */
    public static DynamicObject org(String number, boolean taxOrg) {
        DynamicObject o = store("bos_org", "number", number);
        if (taxOrg) {
            store("tctb_org_entity", "org", o);
        }
        return o;
    }

    /** A plan (not stored) with these rules and orgs. */
    public static DynamicObject plan(String entity, String number, DynamicObject tax, DynamicObject[] rules, DynamicObject... orgs) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject(entity);
        p.set("number", number);
        p.set("name", "N" + number);
        p.set("taxationsys", tax);
        for (DynamicObject r : rules) {
            p.getDynamicObjectCollection("ruleentity").addNew().set("rule", r);
        }
        for (DynamicObject o : orgs) {
            p.getDynamicObjectCollection("orgentity").addNew().set("org", o);
        }
        return p;
    }

    public static DynamicObject saved(DynamicObject plan) {
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    /** Ids of the entity's rows that pass the filters. */
    public static List<Object> ids(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
