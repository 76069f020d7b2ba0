/*
 * Tests the comparison list. It covers the error shown when the user has no tax org, and the
 * defaults and required flag the list puts on its filter columns. It also covers its template-type
 * filter, the custom params it hands to the editor for a row, and the checkjtd operation on the
 * selected tables. Org 1001 is the context org in each test, and its jtsdshjsbd parameter is
 * cleared afterwards.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import static kd.taxc.itp.TestData.store;
import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.metadata.DataStore;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** The comparison list (AccrualDeclareThanMultiQueryListPlugin). */
class AccrualDeclareThanListTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
        RequestContext.get().setOrgId(1001L);
    }

    @AfterEach
    void reset() {
        RequestContext.get().setOrgId(0L);
        // The parameter is set per org here, so it is cleared for org 1001 in particular.
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", 1001L, null);
    }

    static void taxOrg() {
        // Without this enabled tctb_org_entity row for org 1001, the list opens with only an
        // error.
        store("tctb_org_entity", "org", store("bos_org", "id", 1001L), "enable", true);
    }

    /** A comparison table (its declare main). */
    static long table(String billNo) {
        // The template type is a bdtaxr_template_type row whose id and number are both jtysbbd_bd;
        // remarks v1 and status B come back in the editor's params.
        DynamicObject main = store("tpo_declare_main_tsd", "billno", billNo, "org", 1001L, "taxsystem", store("bd_taxationsys", "id", 1L),
                "templatetype", store("bdtaxr_template_type", "id", "jtysbbd_bd", "number", "jtysbbd_bd"), "accountsettype", "bdzt",
                "billstatus", "B", "remarks", "v1", "comparisontype", "sdbd");
        return main.getLong("id");
    }

    static FilterColumn column(List<FilterColumn> columns, String field) {
        // get() throws when no column has that field name, which fails the test.
        return columns.stream().filter(c -> field.equals(c.getFieldName())).findFirst().get();
    }

    @Test
    void setsFilterDefaultsHidesComparisonTypeForTsbdAndPassesTheRowToTheEditor() {
        FormView none = FormHost.openList("itp_accrualdec_than_list", null);
        assertEquals(Collections.singletonList("当前用户没有可用的税务组织，请前往基础资料进行配置或联系管理员！"), none.getErrorNotifications());
        taxOrg();
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", 1001L, "fkbd");
        // Under fkbd the list leaves the visibility of comparisontype unset.
        assertNull(FormHost.openList("itp_accrualdec_than_list", null).getVisible("comparisontype"));
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", 1001L, "tsbd");
        FormView list = FormHost.openList("itp_accrualdec_than_list", map("nolimit", "false", "accountsettype", "jtzt", "billstatus", "C"));

        List<FilterColumn> common = list.getCommonFilterColumns();
        // Org defaults to 1001 and tax system to 1, the seeded rows, while account set type and
        // status take the values passed in the params.
        assertEquals("1001 1 jtzt C", column(common, "org.name").getDefaultValue() + " " + column(common, "taxsystem.name").getDefaultValue() + " "
                + column(common, "accountsettype").getDefaultValue() + " " + column(common, "billstatus").getDefaultValue());
        assertTrue(((CommonFilterColumn) column(common, "taxsystem.name")).isMustInput());
        assertTrue(((SchemeFilterColumn) column(list.getSchemeFilterColumns(), "taxsystem.name")).getComboItems().isEmpty());
        assertEquals(Boolean.FALSE, list.getVisible("comparisontype"));
        // The first list filter admits both template types, jtysbbd_bd and jtysbbd_jt.
        assertEquals(Arrays.asList("jtysbbd_bd", "jtysbbd_jt"), list.getListFilters().get(0).getValue());

        FormShowParameter editor = FormHost.showBill(list, table("BD-1"));
        assertEquals("itp_accrualdec_than", editor.getFormId());
        // The params rename fields for the editor: remarks becomes comment, billstatus becomes
        // papers_status, taxsystem becomes taxationsys and accountsettype becomes zt_type.
        assertHas(editor.getCustomParams(), "billno", "BD-1", "comment", "v1", "comparisontype", "sdbd", "papers_status", "B", "taxationsys", 1L, "zt_type", "bdzt");
    }

    @Test
    void inheritsViewingTheProvisionBillsOfTheSelectedTable() {
        taxOrg();
        long id = table("BD-1");
        FormView list = FormHost.openList("itp_accrualdec_than_list", null);
        FormHost.selectRows(list, id, table("BD-2"));
        // With two rows selected, checkjtd returns null and shows a tip.
        assertNull(FormHost.doOperation(list, "checkjtd"));
        assertEquals(Collections.singletonList("请选择一条数据。"), list.getTipNotifications());

        FormHost.selectRows(list, id);
        assertTrue(FormHost.doOperation(list, "checkjtd").isSuccess());
        FormShowParameter bills = list.getShownForms().get(0);
        // The table's bill number goes in as entitynumber, and the org and tax system go in as
        // strings.
        assertHas(bills.getCustomParams(), "entitynumber", "BD-1", "orgId", "1001", "taxsystem", "1");
    }
}
