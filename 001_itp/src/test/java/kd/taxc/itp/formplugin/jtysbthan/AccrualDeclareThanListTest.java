package kd.taxc.itp.formplugin.jtysbthan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** The comparison list (AccrualDeclareThanMultiQueryListPlugin): filter defaults, org and parameter checks, row to editor. */
class AccrualDeclareThanListTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
        RequestContext.get().setOrgId(1001L);
    }

    @AfterEach
    void reset() {
        RequestContext.get().setOrgId(0L);
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", null, null);
    }

    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static DynamicObject obj(String entity, Object id, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set("number", number);
        return o;
    }

    private static void taxOrg(long orgId) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
        o.set("org", save(obj("bos_org", orgId, "ORG" + orgId)));
        o.set("enable", true);
        save(o);
    }

    /** A comparison table: its declare main and its comparison record with the same id. */
    private static long comparison(String billNo) {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tpo_declare_main_tsd");
        main.set("billno", billNo);
        main.set("org", 1001L);
        main.set("taxsystem", save(obj("bd_taxationsys", 1L, "1")));
        main.set("templatetype", save(obj("bdtaxr_template_type", "jtysbbd_bd", "jtysbbd_bd")));
        main.set("accountsettype", "bdzt");
        main.set("billstatus", "B");
        main.set("remarks", "v1");
        main.set("comparisontype", "sdbd");
        long id = save(main).getLong("id");
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("itp_accrualdec_than_list");
        for (String f : new String[]{"id", "billno", "org", "taxsystem", "templatetype"}) {
            c.set(f, main.get(f));
        }
        save(c);
        return id;
    }

    private static FilterColumn column(java.util.List<FilterColumn> columns, String field) {
        return columns.stream().filter(c -> field.equals(c.getFieldName())).findFirst().get();
    }

    @Test
    void setsFilterDefaultsHidesComparisonTypeForTsbdAndPassesTheRowToTheEditor() {
        taxOrg(1001L);
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", 1001L, "tsbd");
        Map<String, Object> params = new HashMap<>();
        params.put("nolimit", "false");
        params.put("accountsettype", "jtzt");
        params.put("billstatus", "C");
        FormView list = FormHost.openList("itp_accrualdec_than_list", params);

        assertEquals("1001", column(list.getCommonFilterColumns(), "org.name").getDefaultValue());
        CommonFilterColumn taxsystem = (CommonFilterColumn) column(list.getCommonFilterColumns(), "taxsystem.name");
        assertEquals("1", taxsystem.getDefaultValue());
        assertTrue(taxsystem.isMustInput());
        assertEquals("jtzt", column(list.getCommonFilterColumns(), "accountsettype").getDefaultValue());
        assertEquals("C", column(list.getCommonFilterColumns(), "billstatus").getDefaultValue());
        assertTrue(((SchemeFilterColumn) column(list.getSchemeFilterColumns(), "taxsystem.name")).getComboItems().isEmpty());
        assertEquals(Boolean.FALSE, list.getVisible("comparisontype"));
        assertEquals(Arrays.asList("jtysbbd_bd", "jtysbbd_jt"), list.getListFilters().get(0).getValue());

        FormShowParameter editor = FormHost.showBill(list, comparison("BD-1"));
        assertEquals("itp_accrualdec_than", editor.getFormId());
        assertEquals("B", editor.getCustomParam("papers_status"));
        assertEquals(1L, (Long) editor.getCustomParam("taxationsys"));
        assertEquals("bdzt", editor.getCustomParam("zt_type"));
        assertEquals("v1", editor.getCustomParam("comment"));
        assertEquals("sdbd", editor.getCustomParam("comparisontype"));
        assertEquals("BD-1", editor.getCustomParam("billno"));
    }

    @Test
    void noTaxOrgIsAnErrorAndOtherParameterKeepsComparisonType() {
        FormView none = FormHost.openList("itp_accrualdec_than_list", null);
        assertEquals(Collections.singletonList("当前用户没有可用的税务组织，请前往基础资料进行配置或联系管理员！"), none.getErrorNotifications());

        taxOrg(1001L);
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", 1001L, "fkbd");
        FormView list = FormHost.openList("itp_accrualdec_than_list", null);
        assertTrue(list.getErrorNotifications().isEmpty());
        assertNull(list.getVisible("comparisontype"));
        assertFalse(((CommonFilterColumn) column(list.getCommonFilterColumns(), "taxsystem.name")).isMustInput());
    }

    @Test
    void inheritsViewingTheProvisionBillsOfTheSelectedTable() {
        taxOrg(1001L);
        long id = comparison("BD-1");
        FormView list = FormHost.openList("itp_accrualdec_than_list", null);
        FormHost.selectRows(list, id, comparison("BD-2"));
        assertNull(FormHost.doOperation(list, "checkjtd"));
        assertEquals(Collections.singletonList("请选择一条数据。"), list.getTipNotifications());

        FormHost.selectRows(list, id);
        assertTrue(FormHost.doOperation(list, "checkjtd").isSuccess());
        ListShowParameter bills = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("itp_proviston_taxes", bills.getBillFormId());
        assertEquals("BD-1", bills.getCustomParam("entitynumber"));
        assertEquals("1001", bills.getCustomParam("orgId"));
        assertEquals("1", bills.getCustomParam("taxsystem"));
    }
}
