/*
 * Builds and saves test rows and request models around one fixed org and template. obj fills a new
 * dynamic object from alternating field names and values, and row appends such a row to an entry
 * collection. save persists an object, while draft, cell and request build on these helpers. A
 * draft and a request built here therefore refer to the same org, template, tax system and
 * template type.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Seeding for the template plug-in tests: objects with entry rows, drafts and their cells, request models. */
final class Seed {
    /**
     * draft and request both use these two ids, so a seeded draft matches the org and template of
     * a built request.
     */
    static final long ORG = 7L;
    static final long TEMPLATE = 900L;

    private Seed() {
    }

    static Date d(String s) {
        return DateUtils.stringToDate(s);
    }

    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // kv alternates field name and value; an odd count throws an index error on the last key,
        // and a key that is not a String fails the cast.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static DynamicObject row(DynamicObject o, String entry, Object... kv) {
        // Returns the parent object, not the new row, so several row calls can chain on one object
        // before it is saved.
        DynamicObject r = o.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static DynamicObject save(DynamicObject o) {
        // Returns the same object after saving, so callers such as draft can read fields like id
        // from it afterwards.
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static DynamicObject save(String entity, Object... kv) {
        return save(obj(entity, kv));
    }

    /** A draft of the org and template (tax system 1, template type sdsjt_bd, account set bdzt). */
    static long draft(String start, String end, boolean adjust, String adjustPeriod) {
        // The returned id is what cell takes as draftId.
        return save("tpo_declare_main_tsd", "org", ORG, "templateid", TEMPLATE, "taxsystem", 1L, "templatetype", "sdsjt_bd",
                "accountsettype", "bdzt", "skssqq", d(start), "skssqz", d(end), "isadjustperiod", adjust,
                "adjustperiod", adjustPeriod).getLong("id");
    }

    /** A cell of a draft; dynamic-row cells carry their row block and index. */
    static void cell(long draftId, String cellNumber, String value, String dynRowNo, long index) {
        // The draft id is stored as entryid, which is how a cell row points back to its draft.
        save("tpo_declare_detail_tsd", "entryid", draftId, "cellnumber", cellNumber, "value", value, "dynrowno", dynRowNo, "index", index);
    }

    static DeclareRequestModel request(String start, String end, String... business) {
        DeclareRequestModel m = new DeclareRequestModel();
        m.setOrgId(ORG);
        m.setTemplateId(TEMPLATE);
        m.setTemplateType("sdsjt_bd");
        m.setTaxationsys(1L);
        m.setSkssqq(start);
        m.setSkssqz(end);
        Map<String, String> map = new HashMap<>();
        // business alternates key and value like obj's kv; for example, request(s, e, "a", "1")
        // gives the business map {a=1}.
        for (int i = 0; i < business.length; i += 2) {
            map.put(business[i], business[i + 1]);
        }
        m.setBusinessMap(map);
        // Extend params start as a new empty map, so code under test can add to them.
        m.setExtendParams(new HashMap<>());
        return m;
    }
}
