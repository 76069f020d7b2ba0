/*
 * Tests the fetch-item form through FormHost. The first test covers when the tax-system field and
 * the OK button are enabled or shown: for a new item, for an item loaded under a stored org, and
 * for one opened from the access-config list under another org. Other tests cover how the parent
 * lookup follows the chosen tax system, how saving sets leaf flags and pushes a changed business
 * type down after a confirm, and the list's default filter. Rows are seeded straight into the
 * store with store and item, while saveNew goes through the form so that its save rules run.
 */
package kd.taxc.itp.formplugin.fetchitem;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FetchItemPluginTest {
    private static final String ITEM = "itp_fetchitem";

    @BeforeEach
    void clear() {
        // An empty store at the start keeps rows, such as the tax system numbered "001", from
        // leaking between tests.
        DataStore.clear();
    }

    @AfterEach
    void resetOrg() {
        // Tests change the context org to check how the form reacts, so it is set back to 0
        // afterwards.
        RequestContext.get().setOrgId(0L);
    }

    @Test
    void newItemEditsTaxSystemLoadedItemLocksItAndGatesSaveButton() {
        assertEquals(Boolean.TRUE, FormHost.openForm(ITEM, null).getEnable("taxationsys"));

        DynamicObject org = store("bos_org", "enable", true);
        DynamicObject item = item("A", store("bd_taxationsys", "number", "001"), null, null, true);
        // The item is opened under a stored, enabled org, so OK is enabled and its visibility is
        // left unset (null).
        RequestContext.get().setOrgId(org.getLong("id"));
        FormView loaded = FormHost.openBill(ITEM, item.getPkValue(), null);
        assertEquals(Boolean.TRUE, loaded.getEnable("btnok"));
        assertNull(loaded.getVisible("btnok"));
        assertEquals(Boolean.FALSE, loaded.getEnable("taxationsys"));

        // Adding one to the id points the context at an org that was never stored; opened from the
        // access-config list, OK is then both disabled and hidden.
        RequestContext.get().setOrgId(org.getLong("id") + 1);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(ITEM);
        p.setPkId(item.getPkValue());
        FormView fromConfig = FormHost.open(p, FormHost.openList("itp_accessconfig", null));
        assertEquals(Boolean.FALSE, fromConfig.getEnable("btnok"));
        assertEquals(Boolean.FALSE, fromConfig.getVisible("btnok"));
        assertEquals(Boolean.FALSE, fromConfig.getEnable("taxationsys"));
    }

    @Test
    void parentLookupKeepsToTaxSystemAndTaxSystemChangeClearsParent() {
        DynamicObject chn = store("bd_taxationsys", "number", "001");
        DynamicObject usa = store("bd_taxationsys", "number", "002");
        DynamicObject chnRoot = item("A", chn, null, null, false);
        item("B", usa, null, null, false);
        FormView v = FormHost.openForm(ITEM, null);

        // With no tax system chosen, the parent lookup is cancelled, an error is shown and no form
        // opens.
        BeforeF7SelectEvent refused = FormHost.f7(v, "parent", -1);
        assertTrue(refused.isCancel());
        assertEquals(singletonList("请先填写税收制度"), v.getErrorNotifications());
        assertTrue(v.getShownForms().isEmpty());

        v.getModel().setValue("taxationsys", chn);
        ListShowParameter lookup = (ListShowParameter) FormHost.f7(v, "parent", -1).getFormShowParameter();
        assertEquals(singletonList(lookup), v.getShownForms());
        // Only item A of tax system 001 passes both the list and the tree filter; item B of 002 is
        // left out.
        assertEquals(singletonList(chnRoot.getPkValue()), ids(lookup.getListFilterParameter().getQFilters()));
        assertEquals(singletonList(chnRoot.getPkValue()), ids(lookup.getTreeFilterParameter().getQFilters()));

        v.getModel().setValue("parent", chnRoot.getPkValue());
        assertEquals(chnRoot.getPkValue(), ((DynamicObject) v.getModel().getValue("parent")).getPkValue());
        v.getModel().setValue("taxationsys", usa);
        assertNull(v.getModel().getValue("parent"));
    }

    @Test
    void itemsSavedThroughTheFormKeepLeafFlagsAndParentBizTypeChangeConfirmsThenPushesDown() {
        DynamicObject chn = store("bd_taxationsys", "number", "001");
        DynamicObject b1 = store("itp_biztype", "number", "YWLB0001");
        DynamicObject b2 = store("itp_biztype", "number", "YWLB0002");
        Object root = saveNew("A", chn, b1, null);
        Object child = saveNew("A01", chn, b1, root);
        // Saving the child with root as parent turns root's leaf flag false, while the child stays
        // a leaf.
        assertEquals(false, QueryServiceHelper.queryOne(ITEM, "isleaf", new QFilter[]{new QFilter("id", "=", root)}).get("isleaf"));
        assertEquals(true, QueryServiceHelper.queryOne(ITEM, "isleaf", new QFilter[]{new QFilter("id", "=", child)}).get("isleaf"));

        FormView v = FormHost.openBill(ITEM, root, null);
        v.getModel().setValue("biztype", b2);
        // Save returns null while it waits on the confirm, and nothing is written yet: root still
        // has b1.
        assertNull(FormHost.doOperation(v, "save"));
        assertEquals("当前取数项目存在下级项目，更改业务类别会同步更新下级项目的业务类别，确定更改吗？", v.getConfirms().get(0).message);
        assertEquals(b1.getPkValue(), biztype(root));
        // Answering Yes saves root, copies b2 down to the child and closes the form.
        FormHost.answerConfirm(v, "save", MessageBoxResult.Yes);
        assertEquals(b2.getPkValue(), biztype(root));
        assertEquals(b2.getPkValue(), biztype(child));
        assertTrue(v.isClosed());
    }

    /**
     * Goes through the form's save, unlike item, which writes straight to the store; it also
     * asserts that no confirm was raised, which holds for a new item without children.
     */
    private static Object saveNew(String number, DynamicObject tax, DynamicObject biz, Object parent) {
        FormView v = FormHost.openForm(ITEM, null);
        v.getModel().setValue("number", number);
        v.getModel().setValue("name", "N" + number);
        v.getModel().setValue("taxationsys", tax);
        v.getModel().setValue("biztype", biz);
        v.getModel().setValue("parent", parent);
        assertTrue(FormHost.doOperation(v, "save").isSuccess());
        assertTrue(v.getConfirms().isEmpty());
        return v.getModel().getDataEntity().getPkValue();
    }

    @Test
    void listDefaultsToChineseTaxSystemAndHidesPresetItem() {
        DynamicObject chn = store("bd_taxationsys", "number", "001");
        // The item stored under this fixed id is expected to be dropped by the list filters,
        // leaving only item A.
        store(ITEM, "id", 1544976651065366530L);
        DynamicObject own = item("A", chn, null, null, true);
        FormView list = FormHost.openList(ITEM, null);
        // The first common filter column defaults to tax system 001, given as its id string.
        assertEquals(singletonList(chn.getString("id")), list.getCommonFilterColumns().get(0).getDefaultValues());
        assertEquals(singletonList(own.getPkValue()), ids(list.getListFilters()));

        // Opened as a lookup from the access-config list, the same list gets no tax-system
        // default.
        FormView lookup = FormHost.open(ShowFormHelper.createShowListForm(ITEM, true), FormHost.openList("itp_accessconfig", null));
        assertTrue(lookup.getCommonFilterColumns().get(0).getDefaultValues().isEmpty());
    }

    private static DynamicObject store(String entity, String key, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(key, value);
        // Every stored row also gets a name of "N" plus the value, so number "001" gives the name
        // "N001".
        o.set("name", "N" + value);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static DynamicObject item(String number, DynamicObject tax, DynamicObject biz, DynamicObject parent, boolean leaf) {
        // Saves twice: store writes the numbered row, then the links and leaf flag are set on the
        // same object and saved again.
        DynamicObject o = store(ITEM, "number", number);
        o.set("taxationsys", tax);
        o.set("biztype", biz);
        o.set("parent", parent);
        o.set("isleaf", leaf);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static Object biztype(Object id) {
        return QueryServiceHelper.queryOne(ITEM, "biztype", new QFilter[]{new QFilter("id", "=", id)}).get("biztype");
    }

    private static List<Object> ids(List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        // Runs the filters against the item entity, so the result is the ids of the items the form
        // would show.
        for (DynamicObject row : QueryServiceHelper.query(ITEM, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
