/*
 * Exercises the GAAP subject map form through FormHost on three points: which fields are required
 * or editable, what the F7 lookups on entry rows offer, and how a change of account table on a map
 * with rows is confirmed. Accounts, peek rules and custom datasources are stored in the in-memory
 * DataStore. row() adds entry rows, and lookup() opens F7 lookups on entry row 2. One test changes
 * the request context's org, and resetOrg sets it back to 0 after every test.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.itp.TestData.store;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SubjectMapPluginTest {
    private static final String MAP = "itp_gaap_subject";

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /**
     * The saved-map test sets the context org to decide permission; resetting it keeps later tests
     * from inheriting that org.
     */
    @AfterEach
    void resetOrg() {
        RequestContext.get().setOrgId(0L);
    }

    @Test
    void sameDecidesMustInputSavedMapIsLockedAndReadOnlyWithoutPermission() {
        DynamicObject g1 = account("G1", "GT", true);
        DynamicObject l1 = account("L1", "LT", true);
        DynamicObject form = store("tctb_custom_datasource", "enable", "1");
        DynamicObject field = store("tctb_datasource_entry", "fieldname", "closinglocalcurrency");
        FormView v = FormHost.openForm(MAP, null);
        // A new map requires both account tables. Ticking issame drops both requirements, and the
        // enable state of groupsubjects stays unset (null).
        assertTrue(v.isMustInput("groupsubjects") && v.isMustInput("localsubjects"));
        v.getModel().setValue("issame", true);
        assertFalse(v.isMustInput("groupsubjects") || v.isMustInput("localsubjects"));
        assertNull(v.getEnable("groupsubjects"));

        v.getModel().setValue("groupsubjects", "GT");
        v.getModel().setValue("localsubjects", "LT");
        v.getModel().setValue("checkmodify", true);
        row(v, g1, l1, form, field);
        // After a successful save, the two tables and issame are locked.
        assertTrue(FormHost.doOperation(v, "save").isSuccess());
        for (String key : asList("groupsubjects", "localsubjects", "issame")) {
            assertEquals(Boolean.FALSE, v.getEnable(key));
        }

        Object pk = v.getModel().getDataEntity().getPkValue();
        // The reopened map keeps checkmodify true when the current org is enabled, and the tables
        // stay locked.
        RequestContext.get().setOrgId(store("bos_org", "enable", true).getLong("id"));
        FormView permitted = FormHost.openBill(MAP, pk, null);
        assertEquals(Boolean.TRUE, permitted.getModel().getValue("checkmodify"));
        assertEquals(Boolean.FALSE, permitted.getEnable("groupsubjects"));
        RequestContext.get().setOrgId(store("bos_org", "enable", false).getLong("id"));
        // When the context org is disabled, checkmodify is switched off on open.
        assertEquals(Boolean.FALSE, FormHost.openBill(MAP, pk, null).getModel().getValue("checkmodify"));
    }

    @Test
    void lookupsKeepToTheTablesUnusedSubjectsPeekRuleAndAmountFields() {
        // Each table gets three enabled accounts and one disabled one; G4 and L4 are never
        // offered.
        DynamicObject g1 = account("G1", "GT", true);
        DynamicObject g2 = account("G2", "GT", true);
        DynamicObject g3 = account("G3", "GT", true);
        account("G4", "GT", false);
        DynamicObject l1 = account("L1", "LT", true);
        DynamicObject l2 = account("L2", "LT", true);
        DynamicObject l3 = account("L3", "LT", true);
        account("L4", "LT", false);
        DynamicObject rule = store("tctb_datasource_peek_rule", "billno", "RULE-CIT-WP");
        // source is the only enabled datasource under the rule numbered RULE-CIT-WP. Its three
        // entry rows have isamount flags true, false, true. The other two datasources differ in
        // rule or in enable flag.
        DynamicObject source = datasource(rule, "1", true, false, true);
        datasource(store("tctb_datasource_peek_rule", "billno", "RULE-OTHER"), "1", true);
        datasource(rule, "0", true);
        FormView v = FormHost.openForm(MAP, null);
        v.getModel().setValue("groupsubjects", "GT");
        v.getModel().setValue("localsubjects", "LT");
        v.getModel().setValue("issame", true);
        row(v, g1, l1, null, null);
        row(v, g2, l2, null, null);
        // Rows 0 and 1 use G1 and G2, and row 2 repeats G1 with no local subject. The lookups
        // below run on row 2.
        row(v, g1, null, null, null);

        ListShowParameter group = lookup(v, "groupsubjectsid");
        // With issame ticked, group subjects already used in any row are hidden, which leaves G3
        // in both the list and the tree filters.
        assertEquals(singletonList(g3.getPkValue()), ids("tdm_account", group.getListFilterParameter().getFilter(), group.getListFilterParameter().getQFilters()));
        assertEquals(singletonList(g3.getPkValue()), ids("tdm_account", null, group.getTreeFilterParameter().getQFilters()));
        v.getModel().setValue("issame", false);
        group = lookup(v, "groupsubjectsid");
        // Unticking issame lets used group subjects be chosen again, so G1 to G3 come back.
        assertEquals(asList(g1.getPkValue(), g2.getPkValue(), g3.getPkValue()), ids("tdm_account", group.getListFilterParameter().getFilter(), group.getListFilterParameter().getQFilters()));

        ListShowParameter local = lookup(v, "localsubjectsid");
        assertFalse(local.isMultiSelect());
        // The local lookup is single-select and offers L2 and L3, leaving out L1 and the disabled
        // L4.
        assertEquals(asList(l2.getPkValue(), l3.getPkValue()), ids("tdm_account", local.getListFilterParameter().getFilter(), local.getListFilterParameter().getQFilters()));

        ListShowParameter forms = lookup(v, "compareform");
        // Datasources are filtered by the peek rule RULE-CIT-WP and by the enable flag; once that
        // rule is deleted there is nothing to pick.
        assertEquals(singletonList(source.getPkValue()), ids("tctb_custom_datasource", forms.getListFilterParameter().getFilter(), new ArrayList<>()));
        DeleteServiceHelper.delete("tctb_datasource_peek_rule", new QFilter[]{new QFilter("id", "=", rule.getPkValue())});
        forms = lookup(v, "compareform");
        assertTrue(ids("tctb_custom_datasource", forms.getListFilterParameter().getFilter(), new ArrayList<>()).isEmpty());

        // The field lookup is cancelled with an error while row 2 has no compare form.
        BeforeF7SelectEvent noForm = FormHost.f7(v, "comparefield", 2);
        assertTrue(noForm.isCancel());
        assertEquals(singletonList("请先选择比对表单。"), v.getErrorNotifications());
        v.getModel().setValue("compareform", source, 2);
        QFilter fields = lookup(v, "comparefield").getListFilterParameter().getFilter();
        List<DynamicObject> rows = source.getDynamicObjectCollection("entryentity");
        // Once row 2's form is set, the field filter's value lists the ids of that form's entry
        // rows with isamount true, which are rows 0 and 2.
        assertEquals(asList(rows.get(0).getPkValue(), rows.get(2).getPkValue()), fields.getValue());
    }

    @Test
    void changingAnAccountTableOfAMapWithRowsAsksThenClearsOrRestores() {
        DynamicObject g1 = account("G1", "GT", true);
        DynamicObject l1 = account("L1", "LT", true);
        FormView v = FormHost.openForm(MAP, null);
        v.getModel().setValue("groupsubjects", "GT");
        v.getModel().setValue("localsubjects", "LT");
        // Setting the tables while there are no rows asks nothing.
        assertTrue(v.getConfirms().isEmpty());

        row(v, g1, null, null, null);
        v.getModel().setValue("groupsubjects", "GT2");
        FormView.Confirm asked = v.getConfirms().get(0);
        assertEquals("修改【集团科目表】，将清空科目映射中的数据，确认要修改吗？", asked.message);
        assertEquals(MessageBoxOptions.OKCancel, asked.options);
        // Answering Yes keeps the new table and the row but clears the row's group subject.
        FormHost.answerConfirm(v, "groupsubjects", MessageBoxResult.Yes);
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertNull(v.getModel().getValue("groupsubjectsid", 0));
        assertEquals("GT2", v.getModel().getValue("groupsubjects"));

        v.getModel().setValue("localsubjectsid", l1, 0);
        v.getModel().setValue("localsubjects", "LT2");
        assertEquals("修改【本地科目表】，将清空科目映射中的数据，确认要修改吗？", v.getConfirms().get(1).message);
        // Cancel restores the old local table and leaves the row's local subject in place.
        FormHost.answerConfirm(v, "localsubjects", MessageBoxResult.Cancel);
        assertEquals("LT", v.getModel().getValue("localsubjects"));
        assertEquals(l1.getPkValue(), ((DynamicObject) v.getModel().getValue("localsubjectsid", 0)).getPkValue());
        // Restoring the old value does not ask again, and a further change raises a third confirm.
        assertEquals(2, v.getConfirms().size());
        v.getModel().setValue("localsubjects", "LT3");
        assertEquals(3, v.getConfirms().size());
    }

    /**
     * Opens the F7 of a field on entry row 2 and fails the test if the plugin cancels it.
     */
    private static ListShowParameter lookup(FormView v, String field) {
        BeforeF7SelectEvent e = FormHost.f7(v, field, 2);
        assertFalse(e.isCancel());
        return (ListShowParameter) e.getFormShowParameter();
    }

    /**
     * Appends an entry row and sets all four fields, null values included.
     */
    private static void row(FormView v, DynamicObject group, DynamicObject local, DynamicObject form, DynamicObject field) {
        int i = v.getModel().createNewEntryRow("entryentity");
        v.getModel().setValue("groupsubjectsid", group, i);
        v.getModel().setValue("localsubjectsid", local, i);
        v.getModel().setValue("compareform", form, i);
        v.getModel().setValue("comparefield", field, i);
    }

    /**
     * Queries the list's extra QFilters together with its main filter; the tree check passes null
     * as the main filter.
     */
    private static List<Object> ids(String entity, QFilter filter, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(filter);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", all.toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    private static DynamicObject account(String number, String table, boolean enable) {
        return store("tdm_account", "number", number, "accounttable", table, "enable", enable);
    }

    /**
     * Adds one peekrule row pointing at the rule's id, then one entry row per amount flag, in
     * order.
     */
    private static DynamicObject datasource(DynamicObject rule, String enable, boolean... amountFields) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        o.set("enable", enable);
        o.getDynamicObjectCollection("peekrule").addNew().set("fbasedataid", rule.getPkValue());
        for (boolean amount : amountFields) {
            o.getDynamicObjectCollection("entryentity").addNew().set("isamount", amount);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
