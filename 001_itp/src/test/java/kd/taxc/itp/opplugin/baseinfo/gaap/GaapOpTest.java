/*
 * Tests the save validators of two GAAP entities: account sets, whose entry rows list accounting
 * orgs, and subject maps, whose rows link a group subject to a local subject with a compare form
 * and field. Existing records are seeded directly with SaveServiceHelper, and candidates go
 * through the save operation. Each refused candidate must fail with exactly one message and leave
 * the stored records unchanged. Valid candidates are then saved and read back through
 * QueryServiceHelper.
 */
package kd.taxc.itp.opplugin.baseinfo.gaap;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.itp.TestData.messages;
import static kd.taxc.itp.TestData.store;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GaapOpTest {
    private static final String SET = "itp_gaap_accountset";
    private static final String MAP = "itp_gaap_subject";

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void accountSetSaveRefusesOrgsWithoutPermissionTakenOrTwiceAndSavesAGoodSet() {
        DynamicObject a = store("bos_org", "number", "A", "enable", true);
        DynamicObject b = store("bos_org", "number", "B", "enable", true);
        DynamicObject c = store("bos_org", "number", "C", "enable", true);
        DynamicObject d = store("bos_org", "number", "D", "enable", false);
        // An enabled set holding B is seeded directly. It is what makes a later set with B count
        // as a conflict.
        DynamicObject taken = accountSet(true, b);
        SaveServiceHelper.save(new DynamicObject[]{taken});
        SaveServiceHelper.save(new DynamicObject[]{accountSet(false, c)});

        // Org D has enable false, so the set is refused naming D. Org A in the same set triggers
        // no message.
        assertEquals(singletonList("组织D不可用或无权限。"), refusals(SET, accountSet(true, a, d)));
        assertEquals(singletonList("核算组织B已存在一个可用的方案。"), refusals(SET, accountSet(true, b)));
        // The same org twice in one set is refused even though A is not used elsewhere.
        assertEquals(singletonList("重复引入核算组织A。"), refusals(SET, accountSet(true, a, a)));
        // Only the two seeded sets exist, so none of the refused ones was stored.
        assertEquals(2, QueryServiceHelper.query(SET, "id", null).size());

        assertTrue(save(SET, accountSet(true, a, c)).isSuccess());
        // Re-saving the seeded set succeeds, so its own B is not counted as taken by another set.
        assertTrue(save(SET, BusinessDataServiceHelper.loadSingle(taken.getPkValue(), SET)).isSuccess());
        List<Object> orgsOfEnabled = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(SET, "entryentity.org.number", new QFilter[]{new QFilter("enable", "=", true)})) {
            orgsOfEnabled.add(row.get("entryentity.org.number"));
        }
        // Org numbers of enabled sets come back as B from the seeded set, then A and C in their
        // entry order.
        assertEquals(java.util.Arrays.asList("B", "A", "C"), orgsOfEnabled);
    }

    @Test
    void subjectMapSaveRefusesTwoCompareFieldsForOneGroupSubjectAndRepeatedPairs() {
        DynamicObject g1 = store("tdm_account", "number", "G1");
        DynamicObject g2 = store("tdm_account", "number", "G2");
        DynamicObject l1 = store("tdm_account", "number", "L1");
        DynamicObject l2 = store("tdm_account", "number", "L2");
        DynamicObject form = store("tctb_custom_datasource", "entityname", "tdm_balance_new");
        DynamicObject x = store("tctb_datasource_entry", "fieldname", "closinglocalcurrency");
        DynamicObject y = store("tctb_datasource_entry", "fieldname", "openinglocalcurrency");

        assertEquals(singletonList("同一个集团科目编号比对表单和比对字段需保持一致。"),
                refusals(MAP, subjectMap(new DynamicObject[][]{{g1, l1, form, x}, {g1, l2, form, y}})));
        assertEquals(singletonList("集团科目编号、本地科目编号组合存在相同记录。"),
                refusals(MAP, subjectMap(new DynamicObject[][]{{g1, l1, form, x}, {g1, l1, form, x}})));
        assertEquals(singletonList("同一个集团科目编号比对表单和比对字段需保持一致。"),
                refusals(MAP, subjectMap(new DynamicObject[][]{{g1, null, form, x}, {g1, null, form, y}})));
        assertTrue(QueryServiceHelper.query(MAP, "id", null).isEmpty());

        // G1 may map to several local subjects if form and field stay the same, and G2 may use
        // another field.
        assertTrue(save(MAP, subjectMap(new DynamicObject[][]{{g1, l1, form, x}, {g1, l2, form, x}, {g2, l1, form, y}})).isSuccess());
        assertEquals(3, QueryServiceHelper.query(MAP, "entryentity.localsubjectsid", null).size());
    }

    /**
     * Adds one entry row per org given, repeats included. The group and local account values are
     * fixed strings.
     */
    private static DynamicObject accountSet(boolean enable, DynamicObject... orgs) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(SET);
        o.set("enable", enable);
        o.set("groupaccount", "GROUP");
        o.set("localaccount", "LOCAL");
        for (DynamicObject org : orgs) {
            o.getDynamicObjectCollection("entryentity").addNew().set("org", org);
        }
        return o;
    }

    /**
     * Each inner array is read as group subject, local subject, compare form and compare field, in
     * that order.
     */
    private static DynamicObject subjectMap(DynamicObject[][] rows) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(MAP);
        for (DynamicObject[] r : rows) {
            DynamicObject row = o.getDynamicObjectCollection("entryentity").addNew();
            row.set("groupsubjectsid", r[0]);
            row.set("localsubjectsid", r[1]);
            row.set("compareform", r[2]);
            row.set("comparefield", r[3]);
        }
        return o;
    }

    private static OperationResult save(String entity, DynamicObject o) {
        return OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{o}, OperateOption.create());
    }

    /**
     * Asserts that the save failed, then returns its messages.
     */
    private static List<String> refusals(String entity, DynamicObject o) {
        OperationResult r = save(entity, o);
        assertFalse(r.isSuccess());
        return messages(r);
    }
}
