/*
 * Tests the save and delete operations of fetch items, which form a tree through their parent
 * reference. Items are seeded directly with SaveServiceHelper and then sent through
 * OperationServiceHelper, so only the operation runs the plugins and validators. The save tests
 * check that a root's business type reaches every descendant and that bad edits are refused
 * without being stored. The delete test checks that refusals apply per item within one call. The
 * DataStore is cleared before each test.
 */
package kd.taxc.itp.opplugin.baseinfo.fetchitem;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.itp.TestData.messages;
import static kd.taxc.itp.TestData.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FetchItemOpTest {
    private static final String ITEM = "itp_fetchitem";

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void saveGivesEveryDescendantTheItemsBizType() {
        DynamicObject chn = store("bd_taxationsys", "number", "001");
        DynamicObject b1 = store("itp_biztype", "number", "YWLB0001");
        DynamicObject b2 = store("itp_biztype", "number", "YWLB0002");
        DynamicObject root = item("A", chn, b1, null, false, false);
        DynamicObject mid = item("A01", chn, b1, root, false, false);
        DynamicObject leaf = item("A0101", chn, b1, mid, true, false);
        DynamicObject leaf2 = item("A02", chn, b1, root, true, false);
        DynamicObject other = item("B", chn, b1, null, true, false);
        DynamicObject edited = load(root);
        edited.set("biztype", b2);

        // Only the root is sent to the operation, yet the new type must reach the child A01, the
        // grandchild A0101 and A02.
        assertTrue(OperationServiceHelper.executeOperate("save", ITEM, new DynamicObject[]{edited}, OperateOption.create()).isSuccess());
        for (DynamicObject o : new DynamicObject[]{root, mid, leaf, leaf2}) {
            assertEquals(b2.getPkValue(), load(o).getLong("biztype.id"));
        }
        assertEquals(b1.getPkValue(), load(other).getLong("biztype.id"));

        edited = load(root);
        edited.set("biztype", null);
        assertTrue(OperationServiceHelper.executeOperate("save", ITEM, new DynamicObject[]{edited}, OperateOption.create()).isSuccess());
        // Clearing the root's type clears it down the tree too, and an empty reference reads back
        // as 0.
        assertEquals(0L, load(leaf).getLong("biztype.id"));
    }

    @Test
    void saveValidatorsRefuseBadItemsWithTheirMessages() {
        DynamicObject chn = store("bd_taxationsys", "number", "001");
        DynamicObject usa = store("bd_taxationsys", "number", "002");
        DynamicObject b1 = store("itp_biztype", "number", "YWLB0001");
        DynamicObject b2 = store("itp_biztype", "number", "YWLB0002");
        DynamicObject root = item("A", chn, b1, null, false, false);
        // B was stored with chn. Its reloaded copy is moved to usa, which the first check below
        // refuses.
        DynamicObject moved = load(item("B", chn, b1, null, true, false));
        moved.set("taxationsys", usa);
        DynamicObject preset = load(item("A01", chn, b1, root, true, true));
        preset.set("name", "renamed");

        assertEquals(singletonList("取数项目新增后，税收制度不可修改。"), refusals("save", moved));
        // A new item under the chn root but set to usa fails the parent tax-system check.
        assertEquals(singletonList("上级项目税制与税收制度不匹配。"), refusals("save", newItem(usa, b1, load(root))));
        // Same tax system, but a business type that differs from the parent's is refused.
        assertEquals(singletonList("当前取数项目业务类别与上级不一致，请先修改上级。"), refusals("save", newItem(chn, b2, load(root))));
        // A preset item (issystem true) whose name was changed is refused, because only its
        // business type may change.
        assertEquals(singletonList("系统预设的数据只能修改业务类别。"), refusals("save", preset));
        assertEquals(3, QueryServiceHelper.query(ITEM, "id", null).size());
        assertEquals(chn.getPkValue(), load(moved).getLong("taxationsys.id"));
        assertEquals("NA01", load(preset).getString("name"));
    }

    @Test
    void deleteRefusesReferencedAndPresetItemsAndDeletesTheOthersOfTheSameCall() {
        DynamicObject referenced = item("A", null, null, null, true, false);
        DynamicObject preset = item("B", null, null, null, true, true);
        DynamicObject plain = item("C", null, null, null, true, false);
        // The two column rows differ only in model. The declare-detail row pointing at the first
        // one makes A referenced. C's row uses the other model, so C is not treated as referenced.
        DynamicObject reportItemColumn = store("tpo_col_member", "model", 1532683517396254720L, "number", "dqsds_bbxm");
        DynamicObject otherModelColumn = store("tpo_col_member", "model", 1L, "number", "dqsds_bbxm");
        store("tpo_declare_detail_tsd", "column", reportItemColumn.getPkValue(), "value", referenced.getString("id"));
        store("tpo_declare_detail_tsd", "column", otherModelColumn.getPkValue(), "value", plain.getString("id"));

        // One call carries all three items. A and B are refused with one message each, while C is
        // still deleted, although the whole result is not a success.
        assertEquals(Arrays.asList("数据被引用无法删除。", "预设数据无法删除。"), refusals("delete", load(referenced), load(preset), load(plain)));
        List<Object> left = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ITEM, "id", null)) {
            left.add(row.get("id"));
        }
        assertEquals(Arrays.asList(referenced.getPkValue(), preset.getPkValue()), left);
    }

    /**
     * Asserts that the operation failed, then returns its messages.
     */
    private static List<String> refusals(String op, DynamicObject... items) {
        OperationResult r = OperationServiceHelper.executeOperate(op, ITEM, items, OperateOption.create());
        assertFalse(r.isSuccess());
        return messages(r);
    }

    /**
     * Builds an item without saving it, so it can go straight into a save operation.
     */
    private static DynamicObject newItem(DynamicObject tax, DynamicObject biz, DynamicObject parent) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(ITEM);
        o.set("taxationsys", tax);
        o.set("biztype", biz);
        o.set("parent", parent);
        return o;
    }

    private static DynamicObject item(String number, DynamicObject tax, DynamicObject biz, DynamicObject parent, boolean leaf, boolean preset) {
        DynamicObject o = newItem(tax, biz, parent);
        o.set("number", number);
        // The name is "N" plus the number, so preset A01 is expected to keep the name NA01.
        o.set("name", "N" + number);
        o.set("isleaf", leaf);
        o.set("issystem", preset);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Reloads from storage, so checks see what was stored rather than the in-memory copy.
     */
    private static DynamicObject load(DynamicObject o) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), ITEM);
    }
}
