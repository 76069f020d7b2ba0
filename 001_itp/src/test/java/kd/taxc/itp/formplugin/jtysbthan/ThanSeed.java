/*
 * Helpers that seed the data store for the comparison tests and build key-sorted maps. config and
 * source write what a rule fetch reads: an access config whose entry rows point at the
 * itp_than_src data source, and dated itp_than_src rows for an org. update edits a stored record
 * in place. map and assertHas turn alternating key/value arguments into a TreeMap, so maps compare
 * and print in key order.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import static kd.taxc.itp.TestData.store;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Seeding for the comparison tests: records, jt access configs over one data source, source rows. */
public final class ThanSeed {

    /** Loads the record, sets the values and saves it. */
    public static void update(String entity, Object id, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
        // Values are set in key order, since map returns a TreeMap; a repeated key keeps its last
        // value.
        map(kv).forEach(o::set);
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    public static Map<String, Object> map(Map<String, ?> m) {
        // Copying into a TreeMap gives the same sorted, comparable form as the vararg overload; a
        // null key fails under natural ordering.
        return new TreeMap<>(m);
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new TreeMap<>();
        // Arguments alternate key and value: map("b", 2, "a", 1) gives {a=1, b=2}. An odd count
        // throws ArrayIndexOutOfBoundsException on kv[i + 1], and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Fails unless the map holds these key/value pairs. */
    public static void assertHas(Map<String, ?> actual, Object... kv) {
        Map<String, Object> expected = map(kv);
        Map<String, Object> got = new TreeMap<>();
        // Only the expected keys are copied, so extra entries in actual are ignored and an absent
        // key reads as null.
        expected.keySet().forEach(k -> got.put(k, actual.get(k)));
        org.junit.jupiter.api.Assertions.assertEquals(expected, got);
    }

    /** A jt access config (tax system 1) of the fetch item (stored if new) whose entryentity sums itp_than_src.sds and
     *  entryentity1 itp_than_src.hjs. */
    public static DynamicObject config(long org, String ruleType, long item, String... entries) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(item, "itp_fetchitem");
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("itp_jtthan_accessconfig");
        cfg.set("name", "R" + item);
        cfg.set("org", org);
        cfg.set("ruletype", ruleType);
        cfg.set("enable", Boolean.TRUE);
        cfg.set("taxationsys", 1L);
        // An existing fetch item is reused; otherwise one is stored with that id and the number
        // "I" + item.
        cfg.set("accessproject", project != null ? project : store("itp_fetchitem", "id", item, "number", "I" + item));
        for (String entry : entries) {
            // The text after "entryentity" is the field suffix: "" for entryentity and "1" for
            // entryentity1, so the second entry writes bizname1, table1 and amountfield1.
            String suffix = entry.substring("entryentity".length());
            DynamicObject r = cfg.getDynamicObjectCollection(entry).addNew();
            r.set("bizname" + suffix, "src");
            r.set("table" + suffix, store("tctb_datasource", "number", "src"));
            // The unsuffixed entry reads sds and any suffixed entry reads hjs.
            r.set("amountfield" + suffix, store("tctb_datasource_entry", "fieldsubname", "itp_than_src", "fieldname", suffix.isEmpty() ? "sds" : "hjs"));
        }
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        return cfg;
    }

    /**
     * Stores one itp_than_src row for the org over start..end; the amounts are parsed with new
     * BigDecimal, so a malformed string throws NumberFormatException.
     */
    public static void source(long org, String start, String end, String sds, String hjs) {
        store("itp_than_src", "org", org, "skssqq", DateUtils.stringToDate(start), "skssqz", DateUtils.stringToDate(end),
                "sds", new BigDecimal(sds), "hjs", new BigDecimal(hjs));
    }
}
