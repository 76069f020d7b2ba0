/*
 * Tests the draft list's deletejtd and checkjtd operations against provision bills, which are
 * linked to a draft when their entitynumber equals the draft's bill number. draft() stores a draft
 * of org 1001 and tax system 1 that is already marked as having generated a business document.
 * bill() adds a bill with a given status to a draft. Results are checked through bill counts, the
 * reloaded draft, list notifications, shown forms and the last operation log.
 */
package kd.taxc.itp.formplugin.declarereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The draft list (DraftDeclareReportMultiQueryListPlugin): delete and view the provision bills of drafts. */
class DraftListProvisionBillTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * The template type id and number sdsjt_bd mark the draft as a provision worksheet;
     * businessdocno is "JT-" plus the bill number.
     */
    private static long draft(String billNo) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bdtaxr_template_type");
        type.set("id", "sdsjt_bd");
        type.set("number", "sdsjt_bd");
        type.set("name", "所得税计提底稿");
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("tpo_declare_main_tsd");
        d.set("billno", billNo);
        d.set("org", 1001L);
        d.set("taxsystem", 1L);
        d.set("templatetype", type);
        d.set("generatebusinessdoc", true);
        d.set("businessdocno", "JT-" + billNo);
        return save(d).getLong("id");
    }

    private static void bill(String draftNo, String status) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("itp_proviston_taxes");
        b.set("billstatus", status);
        b.set("entitynumber", draftNo);
        b.set("sourcedrafttype", "所得税计提底稿");
        b.set("entitytype", "tpo_declare_main_tsd");
        save(b);
    }

    /**
     * Counts the bills linked to one draft number.
     */
    private static int bills(String draftNo) {
        return QueryServiceHelper.query("itp_proviston_taxes", "id", new QFilter[]{new QFilter("entitynumber", "=", draftNo)}).size();
    }

    /**
     * Needs at least one operation log to exist; the newest one is last.
     */
    private static String lastLog() {
        List<DynamicObject> logs = QueryServiceHelper.query("bos_log_operation", "opdescription", null);
        return logs.get(logs.size() - 1).getString("opdescription");
    }

    @Test
    void deletesTheDraftsProvisionBillsAndResetsItsFlags() {
        long id = draft("DG-1");
        bill("DG-1", "A");
        bill("DG-1", "A");
        bill("DG-2", "A");
        FormView list = FormHost.openList("tpo_declare_main_tsd", null);
        FormHost.selectRows(list, id);

        // Deleting removes both DG-1 bills and leaves DG-2's bill. It then clears the draft's
        // generated flag and document number and refreshes the list.
        assertTrue(FormHost.doOperation(list, "deletejtd").isSuccess());

        assertEquals(0, bills("DG-1"));
        assertEquals(1, bills("DG-2"));
        DynamicObject d = BusinessDataServiceHelper.loadSingle(id, "tpo_declare_main_tsd");
        assertFalse(d.getBoolean("generatebusinessdoc"));
        assertNull(d.get("businessdocno"));
        assertEquals(Collections.singletonList("删除计提单成功。"), list.getSuccessNotifications());
        assertEquals("编号: DG-1删除计提单成功。", lastLog());
        assertEquals(Collections.singletonList("refresh"), list.getInvokedOperations());
    }

    @Test
    void opensTheProvisionBillListOfTheSelectedDraft() {
        long id = draft("DG-1");
        FormView list = FormHost.openList("tpo_declare_main_tsd", null);
        FormHost.selectRows(list, id);

        assertTrue(FormHost.doOperation(list, "checkjtd").isSuccess());

        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("itp_proviston_taxes", shown.getBillFormId());
        assertEquals("DG-1", shown.getCustomParam("entitynumber"));
        // The org and tax system are passed as strings, along with tax type number 003.
        assertEquals("1001", shown.getCustomParam("orgId"));
        assertEquals("1", shown.getCustomParam("taxsystem"));
        assertEquals("003", shown.getCustomParam("taxtype.number"));
        assertEquals("编号:DG-1查看计提单成功。", lastLog());
    }

    @Test
    void listRefusesSeveralRowsToViewAndDraftsWithoutOnlySavedBillsToDelete() {
        long a = draft("DG-A");
        long b = draft("DG-B");
        bill("DG-A", "A");
        bill("DG-A", "C");
        FormView list = FormHost.openList("tpo_declare_main_tsd", null);
        FormHost.selectRows(list, a, b);
        // Two rows cannot be viewed: the refused operation returns null and shows a tip.
        assertNull(FormHost.doOperation(list, "checkjtd"));
        assertEquals(Collections.singletonList("请选择一条数据。"), list.getTipNotifications());

        FormHost.selectRows(list, a);
        assertNull(FormHost.doOperation(list, "deletejtd"));
        // DG-A has one bill in status C beside one in status A, so it is refused.
        assertEquals(Collections.singletonList("DG-A：只有暂存的全部计提单可以删除。"), list.getErrorNotifications());

        // With two rows, every failure is gathered into one bos_operationresult form instead of
        // separate notifications; DG-B has no bills at all. The messages are compared as sets, so
        // their order is not checked.
        FormHost.selectRows(list, a, b);
        assertNull(FormHost.doOperation(list, "deletejtd"));
        FormShowParameter result = list.getShownForms().get(0);
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals(new HashSet<>(Arrays.asList("DG-A：只有暂存的全部计提单可以删除。", "DG-B：当前数据未生成计提单。")),
                new HashSet<>((List<?>) result.getCustomParam("errorMsg")));
        assertEquals(1, list.getShownForms().size());
        // The refusal leaves DG-A's bills in place.
        assertEquals(2, bills("DG-A"));
    }
}
