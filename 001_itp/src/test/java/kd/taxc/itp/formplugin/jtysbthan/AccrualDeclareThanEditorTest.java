package kd.taxc.itp.formplugin.jtysbthan;

import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.assertHas;
import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.config;
import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.map;
import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.save;
import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** The comparison editor (AccrualDeclareThanMultiPlugin) driven through the stand-in host. */
class AccrualDeclareThanEditorTest {
    static final int Y = Calendar.getInstance().get(Calendar.YEAR) - 1;

    @BeforeEach
    void clear() {
        DataStore.clear();
        RequestContext.get().setOrgId(11L);
    }

    @AfterEach
    void reset() {
        RequestContext.get().setOrgId(0L);
        param(null);
    }

    static void param(String value) {
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", null, value);
    }

    /** Orgs 11, 12 (taxpayers) and 13, tax systems 1 ("001") and 2. */
    static void world() {
        for (long org : new long[]{11L, 12L, 13L}) {
            save("tctb_tax_main", "orgid", save("bos_org", "id", org), "istaxpayer", org != 13L);
        }
        save("bd_taxationsys", "id", 1L, "number", "001", "enable", true);
        save("bd_taxationsys", "id", 2L, "number", "002", "enable", true);
    }

    static Date date(String s) {
        return DateUtils.stringToDate(s.replace("Y", String.valueOf(Y)));
    }

    static String day(Object d) {
        return DateUtils.format((Date) d);
    }

    /** A comparison table (declare main) of org and tax system 1..., bdzt, jtysbbd_bd. */
    static DynamicObject table(long org, String start, String end, long sys, String type, String billNo, String status) {
        return save("tpo_declare_main_tsd", "org", BusinessDataServiceHelper.loadSingle(org, "bos_org"), "skssqq", date(start), "skssqz", date(end),
                "templatetype", "jtysbbd_bd", "taxsystem", BusinessDataServiceHelper.loadSingle(sys, "bd_taxationsys"), "accountsettype", "bdzt",
                "comparisontype", type, "billno", billNo, "billstatus", status);
    }

    static String preview() {
        return ServiceFactory.getService(ICodeRuleService.class).readNumber("itp_accrualdec_than_list", null, null);
    }

    static FormView open() {
        return FormHost.openForm("itp_accrualdec_than", null);
    }

    static Object value(FormView v, String key) {
        Object o = v.getModel().getValue(key);
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o instanceof Date ? day(o) : o;
    }

    static String last(List<String> messages) {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    static List<Object> allowed(String entity, QFilter filter) {
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query(entity, "id", new QFilter[]{filter}).forEach(r -> ids.add(r.get("id")));
        return ids;
    }

    @Test
    void opensOnLastYearWithTaxSystem1ComparisonTypeOfTheParameterAndAFreshNumber() {
        world();
        param("fkbd");
        save("itp_accrualdec_than_list", "billno", preview());

        FormView v = open();

        assertHas(map("zt_type", value(v, "zt_type"), "taxationsys", value(v, "taxationsys"), "skssqq", value(v, "skssqq"), "skssqz", value(v, "skssqz"),
                        "comparisontype", value(v, "comparisontype"), "papers_status", value(v, "papers_status"), "number", value(v, "number")),
                "zt_type", "bdzt", "taxationsys", 1L, "skssqq", Y + "-01-01", "skssqz", Y + "-12-31", "comparisontype", "sdbd", "papers_status", "A", "number", preview());
    }

    @Test
    void opensOnTheFirstValidTaxSystemTheListsReadOnlyPeriodAndHidesComparisonTypeForTsbd() {
        save("bd_taxationsys", "id", 1L, "enable", false);
        assertThrows(KDBizException.class, AccrualDeclareThanEditorTest::open);
        save("bd_taxationsys", "id", 5L, "number", "005", "enable", true);
        param("tsbd");

        FormView v = FormHost.openForm("itp_accrualdec_than", map("readonly", true, "skssqq", "2023-01-01", "skssqz", "2023-12-31", "papers_status", "C"));

        assertEquals("5 2023-01-01 2023-12-31 C sdhjbd false", value(v, "taxationsys") + " " + value(v, "skssqq") + " " + value(v, "skssqz") + " "
                + value(v, "papers_status") + " " + value(v, "comparisontype") + " " + v.getVisible("comparisontype"));
    }

    @Test
    void fieldChangesReloadWithTheirNumberOrgChangeMeetsTheLicenceRefusalAndF7Filters() {
        world();
        table(11L, "2023-03-01", "2023-12-31", 1L, "sdhjbd", "BD-23", "A");
        FormView v = open();
        v.getModel().setValue("skssqq", date("2023-03-01"));
        assertEquals("2023-12-31 BD-23", value(v, "skssqz") + " " + value(v, "number"));
        v.getModel().setValue("taxationsys", 2L);
        assertEquals("2023-03-01 2", value(v, "skssqq") + " " + v.getPageCache().get("taxationsys"));
        v.getModel().setValue("taxationsys", 1L);
        assertEquals(Y + "-01-01 " + Y + "-12-31", value(v, "skssqq") + " " + value(v, "skssqz"));
        v.getModel().setValue("zt_type", "jtzt");
        DeclareRequestModel request = JSON.parseObject(v.getPageCache().get("declarerequest"), DeclareRequestModel.class);
        assertEquals("jtysbbd_jt jtzt " + preview(), request.getTemplateType() + " " + request.getExtendParams().get("accountsettype") + " " + value(v, "number"));

        v.getModel().setValue("comparisontype", "hjbd");
        assertEquals("sdhjbd", value(v, "comparisontype"));
        assertEquals("计提与审定数、汇缴数比对参数设置分开比对时，请先生成已审核状态的审定比对类型比对表", last(v.getErrorNotifications()));
        v.getModel().setValue("org", 12L);
        assertEquals("11 未找到可用的纳税主体。", value(v, "org") + " " + last(v.getErrorNotifications()));

        ListShowParameter orgs = (ListShowParameter) FormHost.f7(v, "org", -1).getFormShowParameter();
        assertEquals("[11, 12]", allowed("bos_org", orgs.getTreeFilterParameter().getQFilters().get(0)).toString());
        save("bd_taxationsys", "id", 3L, "enable", false);
        assertEquals("[1, 2]", allowed("bd_taxationsys", ((ListShowParameter) FormHost.f7(v, "taxationsys", -1).getFormShowParameter()).getListFilterParameter().getFilter()).toString());
    }
}
