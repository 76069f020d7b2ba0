/*
 * Tests the delete operation on declare mains used as drafts and on comparison lists, run against
 * an in-memory DataStore. Helpers build a declare main with one detail cell, add comparison entry
 * rows that point at a draft with an adjust flag, count rows by one field, and run the platform
 * delete operation by entity and id. The first test checks two cases: a draft referenced with flag
 * "yes" is refused, and a draft referenced with "no" is deleted together with its cells and its
 * itp_draft_tab and itp_draft_etr rows. The second test deletes through itp_accrualdec_than_list.
 */
package kd.taxc.itp.opplugin.papers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** Deleting drafts (ItpDraftDeleteOp) and comparison records (ItpJtysbThanDeleteOp) through the declare-list delete base. */
class DeclareListDeleteOpsTest {

    @BeforeEach
    void clear() {
        // Each test counts rows across the whole store, so records left by an earlier test would
        // change its counts.
        DataStore.clear();
    }

    private static long save(String entity, Object id, String field, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{o});
        // Callers pass a null id, so the id is read back from the object after the save and used
        // in later filters.
        return o.getLong("id");
    }

    /** A declare main with one detail cell. */
    private static long main(String billNo) {
        long id = save("tpo_declare_main_tsd", null, "billno", billNo);
        // The detail cell links to its main through entryid, and the delete assertions count by
        // that field.
        save("tpo_declare_detail_tsd", null, "entryid", id);
        return id;
    }

    /** A comparison table (its declare main) whose entry row refers to a draft. */
    private static void comparison(long id, long draftId, String isAdjust) {
        DynamicObject c = BusinessDataServiceHelper.loadSingle(id, "tpo_declare_main_tsd");
        DynamicObject row = c.getDynamicObjectCollection("entryentity").addNew();
        row.set("draftid", draftId);
        // The flag decides the outcome: "yes" marks the referenced draft as calibrated so deleting
        // it is refused, and "no" leaves it deletable.
        row.set("isadjuest", isAdjust);
        SaveServiceHelper.save(new DynamicObject[]{c});
    }

    private static int count(String entity, String field, long id) {
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(field, "=", id)}).size();
    }

    private static OperationResult delete(String entity, long id) {
        return OperationServiceHelper.executeOperate("delete", entity, new Object[]{id}, OperateOption.create());
    }

    @Test
    void refusesCalibratedDraftsAndDeletesOthersWithTheirTabAndEtrRows() {
        long free = main("DG-1");
        long calibrated = main("DG-2");
        // The comparison tables are declare mains too: BD-1 marks the calibrated draft with "yes",
        // and BD-2 refers to the free draft with "no".
        comparison(main("BD-1"), calibrated, "yes");
        comparison(main("BD-2"), free, "no");
        for (long id : new long[]{free, calibrated}) {
            save("itp_draft_tab", null, "draftid", id);
            save("itp_draft_etr", null, "draftid", id);
        }

        OperationResult refused = delete("tpo_declare_main_tsd", calibrated);
        assertFalse(refused.isSuccess());
        assertEquals("当前底稿已校准年初，不能删除，请先取消校准。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        // A refused delete leaves the draft in place, and also its tab and detail rows, as the
        // last two assertions confirm.
        assertEquals(1, count("tpo_declare_main_tsd", "id", calibrated));

        assertTrue(delete("tpo_declare_main_tsd", free).isSuccess());
        assertEquals(0, count("tpo_declare_main_tsd", "id", free));
        assertEquals(0, count("tpo_declare_detail_tsd", "entryid", free));
        assertEquals(0, count("itp_draft_tab", "draftid", free));
        assertEquals(0, count("itp_draft_etr", "draftid", free));
        assertEquals(1, count("itp_draft_tab", "draftid", calibrated));
        assertEquals(1, count("tpo_declare_detail_tsd", "entryid", calibrated));
    }

    @Test
    void deletesComparisonRecordsWithTheirDeclareMainAndCells() {
        long kept = main("BD-1");
        long gone = main("BD-2");
        comparison(kept, 1L, "no");
        comparison(gone, 2L, "no");

        // The comparison list is deleted by the same id as its declare main, and the main and its
        // cells go with it while the other comparison stays.
        assertTrue(delete("itp_accrualdec_than_list", gone).isSuccess());

        assertEquals(0, count("itp_accrualdec_than_list", "id", gone));
        assertEquals(0, count("tpo_declare_main_tsd", "id", gone));
        assertEquals(0, count("tpo_declare_detail_tsd", "entryid", gone));
        assertEquals(1, count("itp_accrualdec_than_list", "id", kept));
        assertEquals(1, count("tpo_declare_main_tsd", "id", kept));
    }
}
