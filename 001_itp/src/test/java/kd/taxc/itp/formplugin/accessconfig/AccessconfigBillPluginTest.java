/*
 * Drives the access-config bills itp_accessconfig and itp_jtthan_accessconfig through FormHost. A
 * list button opens a new bill, then field changes, lookup (F7) events and button operations are
 * checked against the model, the notifications and the forms the bill shows. seed() stores two tax
 * systems, 001 enabled and 002 disabled. taxOrg(), item() and source() seed tax orgs, fetch items
 * and custom data sources. allowed() turns a lookup's list filters into the set of ids a query
 * returns, so each lookup rule is checked by which seeded records pass it.
 */
package kd.taxc.itp.formplugin.accessconfig;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.itp.TestData.messages;
import static kd.taxc.itp.TestData.store;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The access-config bills (AccessconfigItpPlugin, ItpJtThanAccessconfigPlugin), opened from their lists. */
class AccessconfigBillPluginTest {
    private static final String CONFIG = "itp_accessconfig";
    private static final String JT = "itp_jtthan_accessconfig";
    /**
     * Expected when two entry rows share the same filter condition, amount field and data source.
     */
    private static final String REPEATED = "“过滤条件” “金额字段” “数据源” 的组合值重复，请至少修改一项。";
    /**
     * Used as the id of the tpo_declare_main_tsd source. A jt row given that source gets base data
     * type tpo_col_member.
     */
    private static final long V3_SOURCE = 1944347182954030080L;
    private DynamicObject chn;
    private DynamicObject usa;

    @BeforeEach
    void seed() {
        DataStore.clear();
        chn = store("bd_taxationsys", "number", "001", "enable", true);
        usa = store("bd_taxationsys", "number", "002", "enable", false);
    }

    @AfterEach
    void resetOrg() {
        // Some tests set the context org, so it is reset to 0 afterwards.
        RequestContext.get().setOrgId(0L);
    }

    @Test
    void privateConfigFromListTakesListOrgOffersUnconfiguredItemsAndCopiesItemName() {
        DynamicObject org = taxOrg();
        // Offered below: free and common, which has no tax system. Left out: configured (already
        // in a private config of the org), Group (not a leaf), Child (tax system 002), Off (enable
        // "0"), Foreign (002), and the leaf item stored with a fixed id.
        DynamicObject free = item("Income", chn, true, "1");
        DynamicObject configured = item("Cost", chn, true, "1");
        DynamicObject common = item("Common", null, true, "1");
        store("itp_fetchitem", "number", "Child", "parent", item("Group", chn, false, "1"), "taxationsys", usa, "enable", "1");
        item("Off", chn, true, "0");
        item("Foreign", usa, true, "1");
        store("itp_fetchitem", "id", 1544976651065366530L, "taxationsys", chn, "isleaf", true, "enable", "1");
        store(CONFIG, "org", org, "taxationsys", chn, "ruletype", "private", "accessproject", configured);
        FormView list = FormHost.openList(CONFIG, null);
        // The list's org.id filter is where the new bill takes its org from.
        list.getControlFilters().addFilter("org.id", org.getPkValue());

        FormView bill = newBill(list, "tblpriuse");
        IDataModel m = bill.getModel();
        assertEquals("取数配置", bill.getFormShowParameter().getCaption());
        assertEquals(org.getPkValue(), ((DynamicObject) m.getValue("org")).getPkValue());
        assertEquals("private", m.getValue("ruletype"));
        m.setValue("taxationsys", chn);
        // Row −1 addresses a header field rather than an entry row.
        assertEquals(ids(free, common), allowed(bill, "accessproject", -1));
        m.setValue("accessproject", free);
        // The config name is copied from the item's name, which item() builds as "N" plus the
        // number.
        assertEquals("NIncome", m.getValue("name"));
        // Switching the tax system clears both the chosen item and the copied name.
        m.setValue("taxationsys", usa);
        assertNull(m.getValue("accessproject"));
        assertNull(m.getValue("name"));
    }

    @Test
    void sharedConfigOffersConfiguredItemsAndLookupsKeepToPermittedOrgsValidTaxSystemsAndPeekRule() {
        DynamicObject org = taxOrg();
        DynamicObject other = taxOrg();
        // This org has no tctb_org_entity record, so the org lookup leaves it out.
        store("bos_org");
        DynamicObject configured = item("Cost", chn, true, "1");
        store(CONFIG, "org", org, "taxationsys", chn, "ruletype", "private", "accessproject", configured);
        DynamicObject rule = store("tctb_datasource_peek_rule", "billno", "RULE-CIT-WP");
        DynamicObject source = source(1L, "gl_balance", rule);
        source(2L, "gl_voucher", store("tctb_datasource_peek_rule", "billno", "RULE-OTHER"));
        // With no org filter on the list, the shared bill defaults to the context org.
        RequestContext.get().setOrgId(other.getLong("id"));

        FormView bill = newBill(FormHost.openList(CONFIG, null), "tblshare");
        assertEquals("public", bill.getModel().getValue("ruletype"));
        assertEquals(other.getPkValue(), ((DynamicObject) bill.getModel().getValue("org")).getPkValue());
        bill.getModel().setValue("org", org);
        bill.getModel().setValue("taxationsys", chn);
        // The shared config offers only items that already have a private config, the opposite of
        // the private case.
        assertEquals(ids(configured), allowed(bill, "accessproject", -1));
        assertEquals(ids(org, other), allowed(bill, "org", -1));
        assertEquals(ids(chn), allowed(bill, "taxationsys", -1));
        // Only sources linked to peek rule RULE-CIT-WP are offered: source 1 is in and source 2 is
        // out.
        assertEquals(ids(source), allowed(bill, "table", -1));
    }

    @Test
    void withoutTaxOrgsBillWarnsAndFetchItemLookupNeedsTaxSystemAndOrg() {
        FormView bill = newBill(FormHost.openList(CONFIG, null), "tblpriuse");
        // With no tax org seeded, opening the bill raises this warning.
        assertEquals(singletonList("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。"), bill.getErrorNotifications());
        assertTrue(FormHost.f7(bill, "accessproject", -1).isCancel());
        bill.getModel().setValue("taxationsys", chn);
        assertTrue(FormHost.f7(bill, "accessproject", -1).isCancel());
        // After the warning, the two cancels give their reasons in order: tax system first, then
        // org.
        assertEquals(asList("请先填写税收制度。", "请先填写创建组织。"), bill.getErrorNotifications().subList(1, 3));
        // Cancelled lookups open no form.
        assertTrue(bill.getShownForms().isEmpty());
    }

    @Test
    void jtEntryResetsRowOnTableChangeSetsAdvancedDefaultsAndWritesDialogResultsBack() {
        DynamicObject org = taxOrg();
        DynamicObject v3 = source(V3_SOURCE, "tpo_declare_main_tsd", null);
        DynamicObject amount = store("tctb_datasource_entry", "fieldname", "amount");
        FormView list = FormHost.openList(JT, null);
        list.getControlFilters().addFilter("org.id", org.getPkValue());
        FormView bill = newBill(list, "tblshare");
        IDataModel m = bill.getModel();
        assertEquals("取数配置", bill.getFormShowParameter().getCaption());
        // Adds row 0 to the jt entry.
        FormHost.doOperation(bill, "newentry1");
        m.setValue("filtercondition1", "old", 0);
        m.setValue("absolute1", true, 0);

        // Changing the table resets the row: the filter description is cleared, absolute turns
        // false, and the base data type follows the new source.
        m.setValue("table1", v3, 0);
        assertNull(m.getValue("filtercondition1", 0));
        assertEquals(Boolean.FALSE, m.getValue("absolute1", 0));
        assertEquals("tpo_col_member", m.getValue("basedatatype1", 0));
        m.setValue("amountfield1", amount, 0);
        // Picking an amount field fills the default advanced config "snzhqs" into both the json
        // and the display field.
        assertEquals("snzhqs", m.getValue("advancedconfjson1", 0));
        assertEquals("snzhqs", m.getValue("advancedconf1", 0));
        assertEquals("列维成员选择", FormHost.f7(bill, "amountfield1", 0).getFormShowParameter().getCaption());

        m.setValue("conditionjson1", "{old}", 0);
        FormHost.doOperation(bill, "setting1");
        FormShowParameter filter = last(bill);
        assertEquals("bdtaxr_filterconditions", filter.getFormId());
        // The filter dialog receives the source id and entity number, the row's current json, a
        // null description, the rule type, and the org id as text.
        assertEquals(asList(V3_SOURCE, "tpo_declare_main_tsd", "{old}", null, "public", org.getString("id")),
                asList(filter.getCustomParam("entityId"), filter.getCustomParam("entityNumber"), filter.getCustomParam("filterJson"),
                        filter.getCustomParam("description"), filter.getCustomParam("ruletype"), filter.getCustomParam("orgid")));
        // Closing the dialog with its returned map writes the description and json back into row
        // 0.
        FormHost.closeShown(bill, "setting1", map("filterdescription", "amount > 0", "filtervalue", "{new}"));
        assertEquals(asList("amount > 0", "{new}"), asList(m.getValue("filtercondition1", 0), m.getValue("conditionjson1", 0)));

        m.setValue("datatype1", "jsflqs", 0);
        m.setValue("vatrate1", new BigDecimal("0.13"), 0);
        FormHost.doOperation(bill, "setadvancedconf1");
        FormShowParameter adv = last(bill);
        assertEquals("bdtaxr_advancedconf", adv.getFormId());
        // The advanced-config dialog gets "column-logic" from the access logic of the source's
        // column entry, plus the current config, data type and rate.
        assertEquals(asList(V3_SOURCE, "column-logic", "snzhqs", "jsflqs", new BigDecimal("0.13")),
                asList(adv.getCustomParam("entityId"), adv.getCustomParam("advancedConfData"), adv.getCustomParam("advancedConfValue"),
                        adv.getCustomParam("datatype"), adv.getCustomParam("vatrate")));
        // The dialog's config, json and rate are written back over the row's values.
        FormHost.closeShown(bill, "setadvancedconf1", map("advancedconf", "A", "advancedconfjson", "{adv}", "vatrate", new BigDecimal("0.09")));
        assertEquals(asList("A", "{adv}", new BigDecimal("0.09")),
                asList(m.getValue("advancedconf1", 0), m.getValue("advancedconfjson1", 0), m.getValue("vatrate1", 0)));
    }

    @Test
    void jtEntryNeedsSourceAndFieldFiltersItsLookupsAndMarksBalanceFieldsAbsolute() {
        DynamicObject org = taxOrg();
        DynamicObject rule = store("tctb_datasource_peek_rule", "billno", "RULE-CIT-WP");
        DynamicObject balance = source(3L, "tdm_balance_new", rule);
        balance.set("subname", "tdm_balance_sub");
        balance.set("ischild", "false");
        SaveServiceHelper.save(new DynamicObject[]{balance});
        source(4L, "tdm_other", null);
        // closing gets the id of the balance source's first column row, which ties the field to
        // the column whose access logic is "column-logic".
        long rowId = balance.getDynamicObjectCollection("entryentity").get(0).getLong("id");
        DynamicObject closing = store("tctb_datasource_entry", "id", rowId, "tableid", balance.getPkValue(), "fieldname", "closinglocalcurrency",
                "fieldsubname", "tdm_balance_new", "state", "1", "isamount", "1");
        // With isamount "0", this field is kept out of the amount lookup.
        store("tctb_datasource_entry", "tableid", balance.getPkValue(), "fieldname", "remark", "state", "1", "isamount", "0");
        FormView list = FormHost.openList(JT, null);
        list.getControlFilters().addFilter("org.id", org.getPkValue());
        FormView bill = newBill(list, "tblpriuse");
        IDataModel m = bill.getModel();
        FormHost.doOperation(bill, "newentry1");
        m.setValue("datatype1", "ybqs", 0);

        // Without a table, both the amount lookup and the filter dialog are refused with the same
        // tip.
        assertTrue(FormHost.f7(bill, "amountfield1", 0).isCancel());
        FormHost.doOperation(bill, "setting1");
        assertEquals(asList("请先选择数据源。", "请先选择数据源。"), bill.getTipNotifications());
        assertTrue(bill.getShownForms().isEmpty());
        BeforeF7SelectEvent tables = FormHost.f7(bill, "table1", 0);
        // The table lookup runs in the bill's org.
        assertEquals(org.getPkValue(), ((ListShowParameter) tables.getFormShowParameter()).getUseOrgId());
        // Source 4 has no peek rule, so only balance is offered.
        assertEquals(ids(balance), allowed(bill, "table1", 0));

        m.setValue("table1", balance, 0);
        // An ordinary source gives base data type tctb_datasource_entry instead of tpo_col_member.
        assertEquals("tctb_datasource_entry", m.getValue("basedatatype1", 0));
        FormHost.doOperation(bill, "setadvancedconf1");
        // The third tip: the advanced config needs an amount field first.
        assertEquals("请先选择取数字段。", bill.getTipNotifications().get(2));
        assertEquals(ids(closing), allowed(bill, "amountfield1", 0));
        m.setValue("amountfield1", closing, 0);
        // Choosing the closing-balance field marks the row absolute.
        assertEquals(Boolean.TRUE, m.getValue("absolute1", 0));
        FormHost.doOperation(bill, "setting1");
        // The filter dialog uses the source's subname as the entity number when one is set.
        assertEquals("tdm_balance_sub", last(bill).getCustomParam("entityNumber"));
        FormHost.doOperation(bill, "setadvancedconf1");
        // With no rate set on the row, the dialog receives zero.
        assertEquals(asList("column-logic", BigDecimal.ZERO), asList(last(bill).getCustomParam("advancedConfData"), last(bill).getCustomParam("vatrate")));
    }

    @Test
    void jtBillDefaultsToUsersTaxOrgAndLeavesOutItemsOfJtPrivateConfigs() {
        DynamicObject first = taxOrg();
        DynamicObject mine = taxOrg();
        DynamicObject free = item("Income", chn, true, "1");
        DynamicObject configured = item("Cost", chn, true, "1");
        // Only the jt bill's own private config hides an item. The itp_accessconfig config below
        // does not, so free stays offered.
        store(JT, "org", mine, "taxationsys", chn, "ruletype", "private", "accessproject", configured);
        store(CONFIG, "org", mine, "taxationsys", chn, "ruletype", "private", "accessproject", free);
        RequestContext.get().setOrgId(mine.getLong("id"));
        FormView bill = newBill(FormHost.openList(JT, null), "tblpriuse");
        assertEquals(mine.getPkValue(), ((DynamicObject) bill.getModel().getValue("org")).getPkValue());
        bill.getModel().setValue("taxationsys", chn);
        assertEquals(ids(free), allowed(bill, "accessproject", -1));

        // The context org is not a tax org, so the bill falls back to the first tax org.
        RequestContext.get().setOrgId(store("bos_org").getLong("id"));
        FormView other = newBill(FormHost.openList(JT, null), "tblpriuse");
        assertEquals(first.getPkValue(), ((DynamicObject) other.getModel().getValue("org")).getPkValue());
    }

    private static FormView newBill(FormView list, String button) {
        // The button must be handled, and the form it shows last is the bill that opens.
        assertTrue(FormHost.clickItem(list, button));
        return FormHost.open(last(list), list);
    }

    private static FormShowParameter last(FormView v) {
        List<FormShowParameter> shown = v.getShownForms();
        return shown.get(shown.size() - 1);
    }

    private static Set<Object> allowed(FormView v, String field, int row) {
        // Runs the field's lookup event and reads the list parameters it prepared.
        ListShowParameter p = (ListShowParameter) FormHost.f7(v, field, row).getFormShowParameter();
        List<QFilter> filters = p.getListFilterParameter().getQFilters();
        // The main filter is added to the QFilters so rules set there also limit the query.
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        Set<Object> ids = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query(p.getBillFormId(), "id", filters.toArray(new QFilter[0]))) {
            ids.add(r.get("id"));
        }
        return ids;
    }

    @Test
    void billSaveRefusesRepeatedAndZeroRateRowsThenStoresTheRows() {
        DynamicObject ds = source(1L, "gl_balance", null);
        DynamicObject amount = store("tctb_datasource_entry", "fieldname", "amount");
        // The jt bill's message names its entry before the row number. Both bills report the
        // repeat with the same text.
        assertEquals(asList("第2行增值税税率需大于0。", REPEATED), saveFromBill(CONFIG, ds, amount));
        assertEquals(asList("审定数取数明细第2行增值税税率需大于0。", REPEATED), saveFromBill(JT, ds, amount));
    }

    private static List<String> saveFromBill(String entity, DynamicObject ds, DynamicObject amount) {
        FormView bill = newBill(FormHost.openList(entity, null), "tblpriuse");
        IDataModel m = bill.getModel();
        // Rows 0 and 2 share condition {a}, the table and the amount field, so they repeat. Rows 1
        // and 2 use cysldsqs with rate 0, and the expected messages name only row 2.
        for (String condition : asList("{a}", "{b}", "{a}")) {
            int row = m.createNewEntryRow("entryentity");
            m.setValue("table", ds, row);
            m.setValue("amountfield", amount, row);
            m.setValue("conditionjson", condition, row);
            m.setValue("datatype", row == 0 ? "jsflqs" : "cysldsqs", row);
            m.setValue("vatrate", row == 0 ? new BigDecimal("0.13") : BigDecimal.ZERO, row);
        }
        // The first save is refused, and its messages are kept to return.
        List<String> refused = messages(FormHost.doOperation(bill, "save"));
        // Row 1 gets a positive rate, and row 2 gets its own condition and data type ybqs, after
        // which the save succeeds.
        m.setValue("vatrate", new BigDecimal("0.06"), 1);
        m.setValue("conditionjson", "{c}", 2);
        m.setValue("datatype", "ybqs", 2);
        assertTrue(FormHost.doOperation(bill, "save").isSuccess());
        // Reloads from the store to show that row 1's values were saved.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(m.getDataEntity().getPkValue(), entity).getDynamicObjectCollection("entryentity").get(1);
        assertEquals(asList("{b}", "cysldsqs", new BigDecimal("0.06"), amount.getPkValue()),
                asList(row.get("conditionjson"), row.get("datatype"), row.get("vatrate"), row.getDynamicObject("amountfield").getPkValue()));
        return refused;
    }

    private static Set<Object> ids(DynamicObject... objects) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject o : objects) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private DynamicObject taxOrg() {
        // The tctb_org_entity record makes the org count as a tax org in the lookups and defaults
        // above.
        DynamicObject org = store("bos_org");
        store("tctb_org_entity", "org", org);
        return org;
    }

    private static DynamicObject item(String number, DynamicObject tax, boolean leaf, String enable) {
        // enable is stored as text "1" or "0", and the name as "N" plus the number.
        return store("itp_fetchitem", "number", number, "name", "N" + number, "taxationsys", tax, "isleaf", leaf, "enable", enable);
    }

    private static DynamicObject source(long id, String name, DynamicObject peekRule) {
        // A data source with a fixed id, its entity name used as its name, one column entry with
        // access logic "column-logic", and a link to the peek rule when one is given.
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        s.set("id", id);
        s.set("name", name);
        s.set("entityname", name);
        DynamicObject column = s.getDynamicObjectCollection("entryentity").addNew();
        column.set("fieldname", "column");
        column.set("accesslogic", "column-logic");
        if (peekRule != null) {
            s.getDynamicObjectCollection("peekrule").addNew().set("fbasedataid", peekRule.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        return s;
    }
}
