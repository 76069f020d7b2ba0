/*
 * Exercises the save and enable operations of the itp_notconfirm_dysds_plan entity through
 * OperationServiceHelper, against a DataStore that seed() empties and refills before every test
 * with two tax systems, two orgs and one fetch item. plan() builds an unstored plan with one
 * fetch-item row. Plans that set up existing data go in through SaveServiceHelper.save, while
 * plans under test go through the "save" or "enable" operation and their returned messages are
 * compared. refusals and enableRefusals assert that the operation failed before returning its
 * messages, and enableRefusals prefixes each message with the refused plan's primary key so a
 * batch shows which plan was refused.
 */
package kd.taxc.itp.opplugin.baseinfo.notconfimdysds;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.itp.TestData.messages;
import static kd.taxc.itp.TestData.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NotConfirmDysdsPlanOpTest {
    private static final String PLAN = "itp_notconfirm_dysds_plan";
    /**
     * Overlap message expected from both save and enable; enable messages carry it after the
     * plan's primary key and a space.
     */
    private static final String OVERLAP = "在相同有效期内，同一个税务组织不能设置多个方案。";
    private DynamicObject tax;
    private DynamicObject other;
    private DynamicObject o1;
    private DynamicObject o2;
    private DynamicObject item;

    @BeforeEach
    void seed() {
        // Emptying the store first keeps plan counts and enabled-id lists from carrying over
        // between tests.
        DataStore.clear();
        tax = store("bd_taxationsys", "number", "001");
        other = store("bd_taxationsys", "number", "002");
        o1 = store("bos_org", "number", "o1");
        o2 = store("bos_org", "number", "o2");
        item = store("itp_fetchitem", "number", "A01");
    }

    @Test
    void saveRefusesBadPlansWithTheirMessagesAndSavesAGoodOne() {
        // Existing enabled plan for o1 over 2025, stored without the save operation; the overlap
        // case below collides with it, and it is the one plan counted afterwards.
        SaveServiceHelper.save(new DynamicObject[]{enabled(plan(tax, "2025-01-01", "2025-12-31", o1))});
        DynamicObject noItems = plan(tax, "2026-01-01", null, o2);
        // Removing the single item row that plan() adds gives the plan with no fetch items.
        noItems.getDynamicObjectCollection("entryentity_item").clear();

        // Each case breaks one rule: 2025-01-02 is not a month's first day, 2025-12-30 is not a
        // month's last, a March start follows a February end, there are no org rows, there are no
        // item rows, and June 2025 to May 2026 for o1 overlaps the stored o1 plan; o2 in that last
        // plan overlaps nothing, so one message is expected.
        assertEquals(singletonList("起始日期必须为月份第一天。"), refusals("save", plan(tax, "2025-01-02", "2025-12-31", o2)));
        assertEquals(singletonList("截止日期必须为月份最后一天。"), refusals("save", plan(tax, "2025-01-01", "2025-12-30", o2)));
        assertEquals(singletonList("起始日期不能大于截止日期。"), refusals("save", plan(tax, "2025-03-01", "2025-02-28", o2)));
        assertEquals(singletonList("请填写适用组织。"), refusals("save", plan(tax, "2026-01-01", null)));
        assertEquals(singletonList("请填写取数项目。"), refusals("save", noItems));
        assertEquals(singletonList(OVERLAP), refusals("save", plan(tax, "2025-06-01", "2026-05-31", o2, o1)));
        // All six plans were refused, so only the directly stored plan exists.
        assertEquals(1, QueryServiceHelper.query(PLAN, "id", null).size());

        // This plan has the same tax system and dates as the stored plan but is for o2, so it
        // saves: overlap is judged per org.
        DynamicObject good = plan(tax, "2025-01-01", "2025-12-31", o2);
        assertTrue(save(good).isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(good.getPkValue(), PLAN);
        // The dotted paths read the id of the base data in the first row of each entry.
        assertEquals(item.getPkValue(), saved.get("entryentity_item.fetchitem.id"));
        assertEquals(o2.getPkValue(), saved.get("entryentity_org.org.id"));
    }

    @Test
    void saveOverlapTakesAnOpenEndAsUnboundedAndKeepsToTaxSystemAndOrg() {
        // Stored: o1 for 2025, and o2 from 2025-01-01 with no end date.
        SaveServiceHelper.save(new DynamicObject[]{enabled(plan(tax, "2025-01-01", "2025-12-31", o1)), enabled(plan(tax, "2025-01-01", null, o2))});

        // 2030 lies inside the o2 plan only because its missing end counts as unbounded.
        assertEquals(singletonList(OVERLAP), refusals("save", plan(tax, "2030-01-01", null, o2)));
        // Each case shares at least one month with the stored plan of its org: December 2025 for
        // o1, January 2025 for o2 and for o1, and all of 2025 for o1.
        assertEquals(singletonList(OVERLAP), refusals("save", plan(tax, "2025-12-01", null, o1)));
        assertEquals(singletonList(OVERLAP), refusals("save", plan(tax, "2024-01-01", "2025-01-31", o2)));
        assertEquals(singletonList(OVERLAP), refusals("save", plan(tax, "2024-06-01", "2025-01-31", o1)));
        assertEquals(singletonList(OVERLAP), refusals("save", plan(tax, "2024-01-01", "2026-12-31", o1)));
        // These pass: o1 from 2026 starts after the o1 plan ends, both 2024 plans end before the
        // stored ones start, and the last plan uses the other tax system, so orgs are compared
        // only within one tax system; the four also avoid overlapping each other.
        assertTrue(save(plan(tax, "2026-01-01", null, o1), plan(tax, "2024-01-01", "2024-12-31", o2),
                plan(tax, "2024-01-01", "2024-12-31", o1), plan(other, "2025-01-01", null, o1, o2)).isSuccess());
    }

    @Test
    void enableRefusesPlansOverlappingEnabledOnesOrEachOtherAndEnablesTheOthers() {
        // p1 is enabled; p2 overlaps p1 on o1, p4 overlaps the open-ended p3 on o2, and p5
        // overlaps only p2, which stays disabled.
        DynamicObject p1 = enabled(plan(tax, "2025-01-01", "2025-12-31", o1));
        DynamicObject p2 = plan(tax, "2025-06-01", "2026-05-31", o1);
        DynamicObject p3 = plan(tax, "2025-01-01", null, o2);
        DynamicObject p4 = plan(tax, "2026-01-01", "2026-12-31", o2);
        DynamicObject p5 = plan(tax, "2026-01-01", "2026-12-31", o1);
        SaveServiceHelper.save(new DynamicObject[]{p1, p2, p3, p4, p5});

        assertEquals(singletonList(p2.getPkValue() + " " + OVERLAP), enableRefusals(p2));
        // With p3 and p4 in one batch, only p4 is refused, for overlapping p3 earlier in the
        // batch; the operation as a whole still fails.
        assertEquals(singletonList(p4.getPkValue() + " " + OVERLAP), enableRefusals(p3, p4));
        // p5 passes because p2, the only plan it overlaps, was never enabled.
        assertTrue(OperationServiceHelper.executeOperate("enable", PLAN, new Object[]{p3.getPkValue(), p5.getPkValue()}, OperateOption.create()).isSuccess());
        List<Object> enabled = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PLAN, "id", new QFilter("enable", "=", Boolean.TRUE).toArray())) {
            enabled.add(row.get("id"));
        }
        // Query rows are expected in save order, so the list shows exactly p1, p3 and p5 enabled.
        assertEquals(Arrays.asList(p1.getPkValue(), p3.getPkValue(), p5.getPkValue()), enabled);
        assertEquals(singletonList(p4.getPkValue() + " " + OVERLAP), enableRefusals(p4));

        // Marking p4 enabled directly puts two overlapping enabled plans in the store; re-enabling
        // either one is then refused for overlapping the other.
        SaveServiceHelper.save(new DynamicObject[]{enabled(p4)});
        assertEquals(singletonList(p3.getPkValue() + " " + OVERLAP), enableRefusals(p3));
        assertEquals(singletonList(p4.getPkValue() + " " + OVERLAP), enableRefusals(p4));
    }

    /** A new plan as the form makes it (id 0, one fetch item); end may be null. */
    private DynamicObject plan(DynamicObject taxationsys, String start, String end, DynamicObject... orgs) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject(PLAN);
        p.set("taxationsys", taxationsys);
        p.set("startdate", date(start));
        p.set("enddate", end == null ? null : date(end));
        // enable holds the string "0" or "1"; enabled() switches it to "1".
        p.set("enable", "0");
        for (DynamicObject org : orgs) {
            p.getDynamicObjectCollection("entryentity_org").addNew().set("org", org);
        }
        // Every plan gets the same seeded fetch item, which the saved-plan check compares against.
        p.getDynamicObjectCollection("entryentity_item").addNew().set("fetchitem", item);
        return p;
    }

    /**
     * Mutates and returns the same object, so it can wrap plan() inline before the plan is stored.
     */
    private static DynamicObject enabled(DynamicObject p) {
        p.set("enable", "1");
        return p;
    }

    /**
     * Runs the "save" operation, so its checks apply, unlike the direct SaveServiceHelper.save
     * calls used for setup.
     */
    private static OperationResult save(DynamicObject... plans) {
        return OperationServiceHelper.executeOperate("save", PLAN, plans, OperateOption.create());
    }

    /**
     * Asserting failure here makes a case that unexpectedly succeeds fail the test, instead of
     * only showing a message mismatch.
     */
    private static List<String> refusals(String op, DynamicObject... plans) {
        OperationResult r = OperationServiceHelper.executeOperate(op, PLAN, plans, OperateOption.create());
        assertFalse(r.isSuccess());
        return messages(r);
    }

    private static List<String> enableRefusals(DynamicObject... plans) {
        // The enable operation takes primary keys, so the plans must already be stored and have
        // ids.
        Object[] ids = new Object[plans.length];
        for (int i = 0; i < plans.length; i++) {
            ids[i] = plans[i].getPkValue();
        }
        OperationResult r = OperationServiceHelper.executeOperate("enable", PLAN, ids, OperateOption.create());
        assertFalse(r.isSuccess());
        List<String> out = new ArrayList<>();
        for (OperateErrorInfo e : r.getAllErrorOrValidateInfo()) {
            out.add(e.getPkValue() + " " + e.getMessage());
        }
        return out;
    }

    private static Date date(String s) {
        // java.sql.Date.valueOf parses yyyy-mm-dd as local midnight and throws
        // IllegalArgumentException on other formats; the result is rewrapped as a java.util.Date.
        return new Date(java.sql.Date.valueOf(s).getTime());
    }
}
