/*
 * Exercises the save and enable operations and the import plugin of itp_tax_losses_config, against
 * a DataStore that seed() empties and refills before each test. The seed stores tax systems t1, t2
 * and a disabled one, three orgs, and tctb_tax_main rows linking o1 and o2 to t2 and o3 to t1.
 * config() builds an enabled, unstored config whose scope is "1" without orgs or "2" with the
 * given orgs, and ranges() adds min/max rows to the mbxe or mbbl loss-offset entries. Setup rows
 * are stored with SaveServiceHelper.save, while configs under test go through
 * OperationServiceHelper or the import plugin. The local messages() asserts failure before
 * collecting messages.
 */
package kd.taxc.itp.opplugin.baseinfo.taxlosses;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.itp.TestData.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.taxc.itp.TestData;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaxLossesConfigOpTest {
    private static final String CFG = "itp_tax_losses_config";
    private static final String OVERLAP = "有效期内已存在相同的适用范围、税收制度的可用税亏设置，请修改。";
    private DynamicObject t1;
    private DynamicObject t2;
    private DynamicObject off;
    private DynamicObject o1;
    private DynamicObject o2;
    private DynamicObject o3;

    @BeforeEach
    void seed() {
        DataStore.clear();
        // t1 alone gets an explicit id, 1; configs on t1 are the ones refused without loss years
        // (kssxnx), while t2 configs save with the default 0.
        t1 = store("bd_taxationsys", "id", 1L, "number", "001");
        t2 = store("bd_taxationsys", "number", "002");
        off = store("bd_taxationsys", "number", "003", "enable", false);
        o1 = store("bos_org", "number", "o1");
        o2 = store("bos_org", "number", "o2");
        o3 = store("bos_org", "number", "o3");
        // The org's tax system decides usability: in a t2 config, o1 and o2 pass and o3, tied to
        // t1, is refused.
        store("tctb_tax_main", "orgid", o1.getPkValue(), "taxationsys", t2);
        store("tctb_tax_main", "orgid", o2.getPkValue(), "taxationsys", t2);
        store("tctb_tax_main", "orgid", o3.getPkValue(), "taxationsys", t1);
    }

    @Test
    void saveRefusesEachBadConfigWithItsMessageAndSavesAGoodOne() {
        // Stored directly: scope 1 on t2 for 2024, the overlap target below.
        SaveServiceHelper.save(new DynamicObject[]{config(t2, "1", "2024-01-01", "2024-12-31")});
        // Years are set explicitly here: 0 on t1 and -1 on t2 are each refused as below 1.
        DynamicObject zeroYears = config(t1, "1", "2025-01-01", null);
        zeroYears.set("kssxnx", 0);
        DynamicObject negativeYears = config(t2, "1", "2025-01-01", null);
        negativeYears.set("kssxnx", -1);

        // Cases in order: end before start, disabled tax system, scope 2 with no org rows, o3
        // outside t2, t1 without loss years, then zero and negative years.
        assertEquals(singletonList("有效期止不能小于有效期起。"), refusals("save", config(t2, "1", "2025-02-01", "2025-01-31")));
        assertEquals(singletonList("税收制度不可用。"), refusals("save", config(off, "1", "2025-01-01", null)));
        assertEquals(singletonList("适用组织至少录入一行数据，请补充。"), refusals("save", config(t2, "2", "2025-01-01", null)));
        assertEquals(singletonList("存在不可用组织，请修改。"), refusals("save", config(t2, "2", "2025-01-01", null, o1, o3)));
        assertEquals(singletonList("请填写亏损失效年限。"), refusals("save", config(t1, "1", "2025-01-01", null)));
        assertEquals(singletonList("亏损失效年限不能小于1，请修改。"), refusals("save", zeroYears));
        assertEquals(singletonList("亏损失效年限不能小于1，请修改。"), refusals("save", negativeYears));
        // Starting on 2024-12-31, the stored config's last day, still overlaps: boundary days
        // count.
        assertEquals(singletonList(OVERLAP), refusals("save", config(t2, "1", "2024-12-31", null)));
        // Row numbers in the message start at 1 and follow the entry's label.
        assertEquals(singletonList("亏损弥补限额 第1行区间最大金额不能小于区间最小金额。"),
                refusals("save", ranges(config(t2, "2", "2025-01-01", null, o1), "mbxe", 100, 50)));
        // Every case was refused, so only the directly stored config exists.
        assertEquals(1, QueryServiceHelper.query(CFG, "id", null).size());

        // The last row of each entry has max 0 and is accepted although 0 is below its min; this
        // scope 2 config also covers part of 2024 like the stored scope 1 config and still saves,
        // so scope separates overlaps.
        DynamicObject good = ranges(ranges(config(t2, "2", "2024-06-01", null, o1, o2), "mbxe", 0, 100, 100.01, 0), "mbbl", 0, 50, 50.01, 0);
        assertTrue(save(good).isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(good.getPkValue(), CFG);
        // kssxnx was never set on this t2 config and reads back 0.
        assertEquals(0, saved.get("kssxnx"));
        assertEquals(2, saved.getDynamicObjectCollection("orgentryentity").size());
    }

    @Test
    void checksOrgsOfAnUpdateOnlyWhenImportedAsNew() {
        // Stored with o1 only; the reloaded copy then gains o3, which is not a t2 org.
        DynamicObject stored = config(t2, "2", "2025-01-01", null, o1);
        SaveServiceHelper.save(new DynamicObject[]{stored});
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), CFG);
        edited.getDynamicObjectCollection("orgentryentity").addNew().set("org", o3);
        OperateOption asNew = OperateOption.create();
        // The importtype variable "new" on the option is what makes the save check the orgs of an
        // existing config.
        asNew.getVariables().put("importtype", "new");

        assertEquals(singletonList("存在不可用组织，请修改。"), messages(OperationServiceHelper.executeOperate("save", CFG, new DynamicObject[]{edited}, asNew)));
        // Without that variable, the same edited config saves.
        assertTrue(save(edited).isSuccess());
    }

    @Test
    void lossOffsetRangesNeedMaxAtLeastMinAndMustNotIntersect() {
        String xe = "亏损弥补限额 区间金额存在交集，请修改。";
        String bl = "亏损弥补比例 区间金额存在交集，请修改。";
        // The expected messages treat a max of 0 as no upper bound: [0,0] and [100,0] intersect,
        // [0,100] and [100,200] meet at 100, and in mbbl [0,0] and [50,60] intersect, while
        // [200,0] followed by [0,100] saves.
        assertEquals(singletonList(xe), refusals("save", ranges(config(t2, "1", "2025-01-01", null), "mbxe", 0, 0, 100, 0)));
        assertEquals(singletonList(xe), refusals("save", ranges(config(t2, "1", "2025-01-01", null), "mbxe", 0, 100, 100, 200)));
        // Row numbers are counted per entry: [50,10] is row 1, and [30,20] is row 2.
        assertEquals(singletonList("亏损弥补比例 第1行区间最大金额不能小于区间最小金额。"),
                refusals("save", ranges(config(t2, "1", "2025-01-01", null), "mbbl", 50, 10)));
        assertEquals(singletonList("亏损弥补比例 第2行区间最大金额不能小于区间最小金额。"),
                refusals("save", ranges(config(t2, "1", "2025-01-01", null), "mbbl", 0, 10, 30, 20)));
        assertEquals(singletonList(bl), refusals("save", ranges(config(t2, "1", "2025-01-01", null), "mbbl", 0, 0, 50, 60)));
        assertTrue(save(ranges(config(t2, "1", "2025-01-01", null), "mbxe", 200, 0, 0, 100)).isSuccess());
    }

    @Test
    void validityOverlapTakesAnOpenEndAsUnboundedAndKeepsToScopeAndOrgs() {
        // Stored: scope 1 for 2024, and scope 2 for o1 from 2026 with no end.
        SaveServiceHelper.save(new DynamicObject[]{config(t2, "1", "2024-01-01", "2024-12-31"), config(t2, "2", "2026-01-01", null, o1)});

        // A config from 2020 with no end meets the o1 config from 2026.
        assertEquals(singletonList(OVERLAP), refusals("save", config(t2, "2", "2020-01-01", null, o1)));
        // Ending on 2026-01-01 shares one day with the o1 config; o2 alone would not overlap.
        assertEquals(singletonList(OVERLAP), refusals("save", config(t2, "2", "2025-01-01", "2026-01-01", o1, o2)));
        // Ending on the stored start day, or starting on its end day, is an overlap.
        assertEquals(singletonList(OVERLAP), refusals("save", config(t2, "1", "2023-06-01", "2024-01-01")));
        assertEquals(singletonList(OVERLAP), refusals("save", config(t2, "1", "2024-12-31", "2025-12-31")));
        // These pass: the o1 config ends in 2025 before 2026, the scope 1 configs miss 2024, and
        // the o2 config has no stored o2 rival; within the batch they do not overlap each other
        // either.
        assertTrue(save(config(t2, "2", "2025-01-01", "2025-12-31", o1), config(t2, "1", "2023-01-01", "2023-12-31"),
                config(t2, "1", "2025-01-01", null), config(t2, "2", "2020-01-01", null, o2)).isSuccess());
        // Two stored configs plus the four saved here.
        assertEquals(6, QueryServiceHelper.query(CFG, "id", null).size());
    }

    @Test
    void enableRefusesOverlapsWithEnabledConfigsOrEarlierOnesOfTheBatchAndEnablesTheOthers() {
        // a is enabled; b overlaps a in scope 1, d overlaps c on o1 in 2025, and e overlaps none,
        // since it is for o2 in 2024 while d starts in 2025.
        DynamicObject a = config(t2, "1", "2024-01-01", "2024-12-31");
        DynamicObject b = disabled(config(t2, "1", "2024-06-01", "2025-06-30"));
        DynamicObject c = disabled(config(t2, "2", "2024-01-01", null, o1));
        DynamicObject d = disabled(config(t2, "2", "2025-01-01", "2025-12-31", o1, o2));
        DynamicObject e = disabled(config(t2, "2", "2024-01-01", "2024-12-31", o2));
        SaveServiceHelper.save(new DynamicObject[]{a, b, c, d, e});

        assertEquals(singletonList(b.getPkValue() + " " + OVERLAP), enableRefusals(b));
        // Enabling c and d together refuses only d, for overlapping c earlier in the batch.
        assertEquals(singletonList(d.getPkValue() + " " + OVERLAP), enableRefusals(c, d));
        assertTrue(OperationServiceHelper.executeOperate("enable", CFG, new Object[]{c.getPkValue(), e.getPkValue()}, OperateOption.create()).isSuccess());
        // This query filters on the string "1", the form that config() and disabled() use; rows
        // come back in store order.
        assertEquals(Arrays.asList(a.getPkValue(), c.getPkValue(), e.getPkValue()), ids(QueryServiceHelper.query(CFG, "id", new QFilter("enable", "=", "1").toArray())));
        // Once c is enabled, d alone is refused against it.
        assertEquals(singletonList(d.getPkValue() + " " + OVERLAP), enableRefusals(d));
    }

    @Test
    void importOffersOnlyNumberAsOverrideKeyAndSavesOneRowPerBatch() {
        DynamicObject stored = config(t2, "1", "2024-01-01", "2024-12-31");
        stored.set("number", "TL-1");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        TaxLossesConfigImportPlugin plugin = new TaxLossesConfigImportPlugin();
        plugin.initialize(CFG);
        List<String> offered = new ArrayList<>();
        for (ComboItem item : plugin.getOverrideFieldsConfig()) {
            offered.add(item.getValue());
        }
        // Only number is offered as the key for overriding an existing config.
        assertEquals(singletonList("number"), offered);

        DynamicObject first = config(t2, "2", "2025-01-01", null, o1);
        DynamicObject second = config(t2, "2", "2025-06-01", "2025-12-31", o1);
        // One result per row shows each row is saved on its own: the first row is kept although
        // the second, which overlaps it on o1 from June 2025, is refused.
        List<OperationResult> results = plugin.importData("new", null, first, second);
        assertEquals(2, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals(singletonList(OVERLAP), messages(results.get(1)));
        // The stored TL-1 and the first imported row.
        assertEquals(2, QueryServiceHelper.query(CFG, "id", null).size());

        DynamicObject again = config(t2, "1", "2023-01-01", "2023-12-31");
        again.set("number", "TL-1");
        // An override key other than number is rejected with an exception, not with a failed
        // result.
        assertThrows(IllegalArgumentException.class, () -> plugin.importData("override", "startdate", again));
        assertTrue(plugin.importData("override", "number", again).get(0).isSuccess());
        // Matching on number updates TL-1's start date in place, and the count stays at 2.
        assertEquals(date("2023-01-01"), BusinessDataServiceHelper.loadSingle(stored.getPkValue(), CFG).getDate("startdate"));
        assertEquals(2, QueryServiceHelper.query(CFG, "id", null).size());
    }

    /** A new enabled config as the form makes it (id 0, its entries present); end may be null. */
    private static DynamicObject config(DynamicObject tax, String scope, String start, String end, DynamicObject... orgs) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject(CFG);
        c.set("taxationsys", tax);
        c.set("applicationscope", scope);
        c.set("startdate", date(start));
        c.set("enddate", end == null ? null : date(end));
        // enable holds the string "1"; disabled() sets "0".
        c.set("enable", "1");
        DynamicObjectCollection rows = c.getDynamicObjectCollection("orgentryentity");
        for (DynamicObject org : orgs) {
            rows.addNew().set("org", org);
        }
        c.getDynamicObjectCollection("ksmbxeentryentity");
        c.getDynamicObjectCollection("ksmbblentryentity");
        return c;
    }

    /** Adds rows (min, max pairs) to the loss-offset entry ks{kind}entryentity (fields min_{kind}, max_{kind}). */
    private static DynamicObject ranges(DynamicObject c, String kind, double... minMax) {
        DynamicObjectCollection rows = c.getDynamicObjectCollection("ks" + kind + "entryentity");
        // Values are read in pairs, so an odd count makes minMax[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < minMax.length; i += 2) {
            DynamicObject row = rows.addNew();
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 100.01
            // stays 100.01 instead of its binary expansion.
            row.set("min_" + kind, BigDecimal.valueOf(minMax[i]));
            row.set("max_" + kind, BigDecimal.valueOf(minMax[i + 1]));
        }
        return c;
    }

    private static DynamicObject disabled(DynamicObject c) {
        c.set("enable", "0");
        return c;
    }

    private static OperationResult save(DynamicObject... configs) {
        return OperationServiceHelper.executeOperate("save", CFG, configs, OperateOption.create());
    }

    private static List<String> refusals(String op, DynamicObject... configs) {
        // The failure check is left to messages(), which asserts it before collecting.
        return messages(OperationServiceHelper.executeOperate(op, CFG, configs, OperateOption.create()));
    }

    private static List<String> enableRefusals(DynamicObject... configs) {
        // The enable operation takes ids, read from each config's id field, so the configs must
        // already be stored.
        OperationResult r = OperationServiceHelper.executeOperate("enable", CFG, ids(Arrays.asList(configs)).toArray(), OperateOption.create());
        assertFalse(r.isSuccess());
        List<String> out = new ArrayList<>();
        for (OperateErrorInfo e : r.getAllErrorOrValidateInfo()) {
            out.add(e.getPkValue() + " " + e.getMessage());
        }
        return out;
    }

    private static List<String> messages(OperationResult r) {
        // Every message check in this class therefore also asserts that the operation failed,
        // including the import result.
        assertFalse(r.isSuccess());
        return TestData.messages(r);
    }

    /**
     * Reads id from query rows as well as from stored configs.
     */
    private static List<Object> ids(List<DynamicObject> objects) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject o : objects) {
            out.add(o.get("id"));
        }
        return out;
    }

    private static Date date(String s) {
        // valueOf parses yyyy-mm-dd as local midnight and throws IllegalArgumentException on other
        // formats.
        return new Date(java.sql.Date.valueOf(s).getTime());
    }
}
