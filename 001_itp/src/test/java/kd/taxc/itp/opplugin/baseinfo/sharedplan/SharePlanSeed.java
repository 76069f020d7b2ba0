package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds tax systems, rules, orgs and sharing plans for the sharing-plan tests; as their base class, the store they start
 *  from: tax systems 001 (chn) and 002 (usa), rules R1 (item 1, chn) and R2 (item 2) of the rule entity, tax orgs O1, O2. */
public abstract class SharePlanSeed {
    private final String ruleEntity;
    /**
     * When true, R2 is seeded under usa instead of chn.
     */
    private final boolean secondRuleOfUsa;
    protected DynamicObject chn;
    protected DynamicObject usa;
    protected DynamicObject r1;
    protected DynamicObject r2;
    protected DynamicObject o1;
    protected DynamicObject o2;

    protected SharePlanSeed(String ruleEntity, boolean secondRuleOfUsa) {
        this.ruleEntity = ruleEntity;
        this.secondRuleOfUsa = secondRuleOfUsa;
    }

    @BeforeEach
    protected void seed() {
        DataStore.clear();
        chn = store("bd_taxationsys", "number", "001");
        usa = store("bd_taxationsys", "number", "002");
        r1 = rule(ruleEntity, "R1", chn, 1L);
        r2 = rule(ruleEntity, "R2", secondRuleOfUsa ? usa : chn, 2L);
        o1 = org("O1", true);
        o2 = org("O2", true);
    }

    /**
     * The name is "N" plus the value, so store("bd_taxationsys", "enable", false) names the row
     * "Nfalse".
     */
    public static DynamicObject store(String entity, String key, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(key, value);
        o.set("name", "N" + value);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** An enabled public rule of the tax system on a fetch item. */
    public static DynamicObject rule(String entity, String number, DynamicObject tax, long project) {
        // Saved once by store, then saved again with the rule fields under the pk it already
        // holds.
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
            // An org counts as a tax org through a tctb_org_entity row that refers to it.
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

    /**
     * Saves without the operation, skipping its validators, so tests can set up states the
     * validators would refuse.
     */
    public static DynamicObject saved(DynamicObject plan) {
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    /** Ids of the entity's rows that pass the filters. */
    public static List<Object> ids(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        // An empty filter list returns every row of the entity.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
