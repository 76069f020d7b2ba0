/*
 * Checks the comparison editor end to end: what it fills in on open, how field changes reload a
 * table or are refused, and which saves and unaudits are rejected with which messages. It also
 * checks the fetch request the editor builds and caches. world seeds orgs and tax systems, table
 * seeds a declare main row, and param sets the jtsdshjsbd app parameter. values and run read the
 * form back as plain strings, so most checks are a single string comparison. Each test starts with
 * an empty store and org 11 in the context, and the parameter is cleared afterwards.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import static kd.taxc.itp.TestData.store;
import static kd.taxc.itp.formplugin.jtysbthan.ThanSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** The comparison editor (AccrualDeclareThanMultiPlugin) driven through the stand-in host; Y = last year. */
class AccrualDeclareThanEditorTest {
    /**
     * Computed once when the class loads: if the current year is N, Y is N-1, and date replaces
     * each Y in a pattern such as "Y-07-01".
     */
    static final String Y = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);

    @BeforeEach
    void clear() {
        DataStore.clear();
        // A freshly opened editor starts on this org, which is why the org checks expect 11.
        RequestContext.get().setOrgId(11L);
    }

    @AfterEach
    void reset() {
        RequestContext.get().setOrgId(0L);
        // Clearing the parameter keeps a value such as fkbd or tsbd from carrying into the next
        // test.
        param(null);
    }

    static void param(String value) {
        SystemParamUtil.setAppParameter("itp", "jtsdshjsbd", null, value);
    }

    /** Orgs 11, 12 (taxpayers) and 13, tax systems 1 ("001") and 2. */
    static void world() {
        for (long org : new long[]{11L, 12L, 13L}) {
            // Each org gets a tctb_tax_main row linked to its stored bos_org row; org 13's false
            // flag is what later makes its save refused.
            store("tctb_tax_main", "orgid", store("bos_org", "id", org), "istaxpayer", org != 13L);
        }
        store("bd_taxationsys", "id", 1L, "number", "001", "enable", true);
        store("bd_taxationsys", "id", 2L, "number", "002", "enable", true);
    }

    static Date date(String s) {
        return DateUtils.stringToDate(s.replace("Y", Y));
    }

    /** A comparison table (declare main, bdzt, jtysbbd_bd). */
    static DynamicObject table(long org, String start, String end, long sys, String type, String billNo, String status) {
        // Org and tax system are loaded as objects so the fields hold references, and start and
        // end pass through date so that "Y" becomes last year.
        return store("tpo_declare_main_tsd", "org", BusinessDataServiceHelper.loadSingle(org, "bos_org"), "skssqq", date(start), "skssqz", date(end),
                "templatetype", "jtysbbd_bd", "taxsystem", BusinessDataServiceHelper.loadSingle(sys, "bd_taxationsys"), "accountsettype", "bdzt",
                "comparisontype", type, "billno", billNo, "billstatus", status);
    }

    static String preview() {
        // Gives the number a new table would get, so a test can read it before saving and compare
        // it with the saved bill number.
        return ServiceFactory.getService(ICodeRuleService.class).readNumber("itp_accrualdec_than_list", null, null);
    }

    static FormView open() {
        return FormHost.openForm("itp_accrualdec_than", null);
    }

    /** The fields' values, space-separated (base data as id, dates as yyyy-MM-dd). */
    static String values(FormView v, String... keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            Object o = v.getModel().getValue(key);
            // Base data prints as its id and dates through DateUtils.format; a null value prints
            // as "null" through String.valueOf.
            out.add(String.valueOf(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o instanceof Date ? DateUtils.format((Date) o) : o));
        }
        return String.join(" ", out);
    }

    static String last(List<String> messages) {
        // Returns null on an empty list, so run can fall through to the next kind of message.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    static String allowed(String entity, QFilter filter) {
        // Lists the ids of the rows that match filter, for example "[11, 12]", so a lookup's
        // filter is checked by its result.
        return QueryServiceHelper.query(entity, "id", new QFilter[]{filter}).stream().map(r -> r.get("id")).collect(Collectors.toList()).toString();
    }

    @Test
    void opensOnLastYearWithTaxSystem1ComparisonTypeOfTheParameterAndAFreshNumber() {
        world();
        param("fkbd");
        store("itp_accrualdec_than_list", "billno", preview());
        FormView v = open();
        // The expected words follow the order of the keys passed to values; with fkbd the editor
        // opens on comparison type sdbd and status A.
        assertEquals("bdzt 1 Y-01-01 Y-12-31 sdbd A ".replace("Y", Y) + preview(),
                values(v, "zt_type", "taxationsys", "skssqq", "skssqz", "comparisontype", "papers_status", "number"));
    }

    @Test
    void opensOnTheFirstValidTaxSystemTheListsReadOnlyPeriodAndHidesComparisonTypeForTsbd() {
        store("bd_taxationsys", "id", 1L, "enable", false);
        // With tax system 1 disabled and no other stored, opening throws.
        assertThrows(KDBizException.class, AccrualDeclareThanEditorTest::open);
        store("bd_taxationsys", "id", 5L, "enable", true);
        param("tsbd");
        // Custom params preset the period and status; tax system 5, the only enabled one, is
        // chosen, and tsbd gives sdhjbd with the field hidden.
        FormView v = FormHost.openForm("itp_accrualdec_than", map("readonly", true, "skssqq", "2023-01-01", "skssqz", "2023-12-31", "papers_status", "C"));
        assertEquals("5 2023-01-01 2023-12-31 C sdhjbd", values(v, "taxationsys", "skssqq", "skssqz", "papers_status", "comparisontype"));
        assertEquals(Boolean.FALSE, v.getVisible("comparisontype"));
    }

    @Test
    void fieldChangesReloadWithTheirNumberOrgChangeMeetsTheLicenceRefusalAndF7Filters() {
        world();
        table(11L, "2023-03-01", "2023-12-31", 1L, "sdhjbd", "BD-23", "A");
        FormView v = open();
        // This start matches the stored table, so the editor shows its end and its number BD-23.
        v.getModel().setValue("skssqq", date("2023-03-01"));
        assertEquals("2023-12-31 BD-23", values(v, "skssqz", "number"));
        // Tax system 2 has no table for the period, so the start stays and the new id is cached
        // under "taxationsys".
        v.getModel().setValue("taxationsys", 2L);
        assertEquals("2023-03-01 2", values(v, "skssqq") + " " + v.getPageCache().get("taxationsys"));
        // Back on tax system 1, the period resets to the whole of last year.
        v.getModel().setValue("taxationsys", 1L);
        assertEquals(Y + "-01-01 " + Y + "-12-31", values(v, "skssqq", "skssqz"));
        // Switching to jtzt rebuilds the cached request with template type jtysbbd_jt and shows a
        // fresh number.
        v.getModel().setValue("zt_type", "jtzt");
        DeclareRequestModel request = JSON.parseObject(v.getPageCache().get("declarerequest"), DeclareRequestModel.class);
        assertEquals("jtysbbd_jt jtzt " + preview(), request.getTemplateType() + " " + request.getExtendParams().get("accountsettype") + " " + values(v, "number"));

        // With no audited sdbd table, choosing hjbd is refused: the type falls back to sdhjbd and
        // the error is shown.
        v.getModel().setValue("comparisontype", "hjbd");
        assertEquals("sdhjbd 计提与审定数、汇缴数比对参数设置分开比对时，请先生成已审核状态的审定比对类型比对表", values(v, "comparisontype") + " " + last(v.getErrorNotifications()));
        // Three attempts at org 12 and one at null leave the org at 11, with that error counted
        // three times.
        v.getModel().setValue("org", 12L);
        v.getModel().setValue("org", 12L);
        v.getModel().setValue("org", null);
        v.getModel().setValue("org", 12L);
        assertEquals("11 3", values(v, "org") + " " + java.util.Collections.frequency(v.getErrorNotifications(), "未找到可用的纳税主体。"));

        // The org lookup's tree filter lets through only the taxpayer orgs 11 and 12.
        assertEquals("[11, 12]", allowed("bos_org", ((ListShowParameter) FormHost.f7(v, "org", -1).getFormShowParameter()).getTreeFilterParameter().getQFilters().get(0)));
        store("bd_taxationsys", "id", 3L, "enable", false);
        // Tax system 3, stored disabled, is left out of the tax-system lookup.
        assertEquals("[1, 2]", allowed("bd_taxationsys", ((ListShowParameter) FormHost.f7(v, "taxationsys", -1).getFormShowParameter()).getListFilterParameter().getFilter()));
    }

    /** Runs the operation; the last message shown (error, else tip, else success). */
    static String run(FormView v, String op) {
        FormHost.doOperation(v, op);
        // Only the last notification of each kind counts: an error wins over a tip and a tip over
        // a success, and if all three are empty the result is null.
        String m = last(v.getErrorNotifications());
        m = m != null ? m : last(v.getTipNotifications());
        return m != null ? m : last(v.getSuccessNotifications());
    }

    /** Parameter fkbd: the message of saving last year's table of the comparison type after the seeding (all tables then unaudited). */
    static String saving(Runnable seed, String comparisonType) {
        // Clears the store itself because one test calls it several times, and each call needs
        // only its own seed.
        DataStore.clear();
        world();
        param("fkbd");
        seed.run();
        FormView v = open();
        v.getModel().setValue("comparisontype", comparisonType);
        // The status update runs after open and after the comparison type change, so those steps
        // still see the seeded status, such as the C table in the hjbd case.
        QueryServiceHelper.query("tpo_declare_main_tsd", "id", null).forEach(t -> update("tpo_declare_main_tsd", t.get("id"), "billstatus", "A"));
        return run(v, "save");
    }

    @Test
    void saveRefusesWithItsMessagesAndSavesAGoodTable() {
        world();
        param("fkbd");
        FormView v = open();
        // Org 12's table takes the number the editor shows, so saving hits a duplicate number even
        // across orgs.
        table(12L, "Y-01-01", "Y-12-31", 1L, "sdbd", values(v, "number"), "A");
        assertEquals("编号已存在。", run(v, "save"));
        // Each seed breaks one rule: another tax system in the same year, an overlapping half-year
        // period, an existing sdhjbd table, or hjbd without an audited sdbd table.
        assertEquals("同一个组织同一比对年度同一比对类型下只能有一个税收制度。", saving(() -> table(11L, "Y-01-01", "Y-12-31", 2L, "sdbd", "X", "A"), "sdbd"));
        assertEquals("计提与申报比对的比对年度不允许存在交集。", saving(() -> table(11L, "Y-07-01", "Y-12-31", 1L, "sdbd", "O", "A"), "sdbd"));
        assertEquals("当前组织已存在计提与申报比对表，不能重复生成。", saving(() -> table(11L, "Y-01-01", "Y-12-31", 1L, "sdhjbd", "S", "A"), "sdbd"));
        assertEquals("计提与审定数、汇缴数比对参数设置分开比对时，请先生成已审核状态的审定比对类型比对表",
                saving(() -> table(11L, "Y-01-01", "Y-12-31", 1L, "sdbd", "D", "C"), "hjbd"));

        // Read before saving, the previewed number is the one the saved table gets, together with
        // sdbd, bdzt and jtysbbd_bd.
        String number = preview();
        assertEquals("保存成功。", saving(() -> { }, "sdbd"));
        DynamicObject t = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "billno,comparisontype,accountsettype,templatetype", null);
        assertEquals(number + " sdbd bdzt jtysbbd_bd", String.join(" ", t.getString("billno"), t.getString("comparisontype"), t.getString("accountsettype"), t.getString("templatetype")));
    }

    @Test
    void aSavedTableShowsInTheComparisonListAndTheNextNewTableGetsTheNextNumber() {
        String number = preview();
        assertEquals("保存成功。", saving(() -> { }, "sdbd"));
        // Only rows that pass the list's own filters are counted, so the saved table must match
        // the list's defaults.
        QFilter[] shown = FormHost.openList("itp_accrualdec_than_list", null).getListFilters().toArray(new QFilter[0]);
        assertEquals("[" + number + "]", QueryServiceHelper.query("itp_accrualdec_than_list", "billno", shown).stream().map(r -> r.get("billno")).collect(Collectors.toList()).toString());
        FormView next = open();
        // A different start gives a different period, so the second save does not collide with the
        // first and takes another number.
        next.getModel().setValue("skssqq", date("2023-01-01"));
        assertEquals("保存成功。", run(next, "save"));
        assertNotEquals(number, values(next, "number"));
    }

    @Test
    void unauditIsRefusedOnCalibratedTablesAndUnderAnHjbdTableAndButtonsNeedATaxpayer() {
        world();
        param("fkbd");
        DynamicObject sdbd = table(11L, "Y-01-01", "Y-12-31", 1L, "sdbd", "BD-D", "C");
        // A single entry row flagged isadjuest "yes" is enough to refuse the unaudit.
        sdbd.getDynamicObjectCollection("entryentity").addNew().set("isadjuest", "yes");
        SaveServiceHelper.save(new DynamicObject[]{sdbd});
        FormView v = open();
        assertEquals("已校准底稿的数据不允许反审核。", run(v, "unaudit"));
        sdbd.getDynamicObjectCollection("entryentity").get(0).set("isadjuest", "no");
        SaveServiceHelper.save(new DynamicObject[]{sdbd});
        DynamicObject hjbd = table(11L, "Y-01-01", "Y-12-31", 1L, "hjbd", "BD-H", "A");
        // Once the flag is cleared, an hjbd table of the same org and year blocks the unaudit, and
        // the message is led by the sdbd table's number.
        assertEquals("BD-D:计提与审定数、汇缴数比对参数设置分开比对时，请先删除汇缴比对类型比对表。", run(v, "unaudit"));
        // Changing that table's comparison type lifts the block, and the unaudit then sets the
        // sdbd table back to status A.
        update("tpo_declare_main_tsd", hjbd.get("id"), "comparisontype", "x");
        FormHost.doOperation(v, "unaudit");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(sdbd.get("id"), "tpo_declare_main_tsd").getString("billstatus"));

        // The form is opened without the parameter; after fkbd is set, edit changes its comparison
        // type to sdbd.
        param(null);
        FormView sdhjbd = open();
        param("fkbd");
        FormHost.doOperation(sdhjbd, "edit");
        assertEquals("sdbd", values(sdhjbd, "comparisontype"));
        // Org 13 is not a taxpayer, so save returns null and a tip is shown instead.
        FormView other = FormHost.openForm("itp_accrualdec_than", map("orgid", "13"));
        assertNull(FormHost.doOperation(other, "save"));
        assertEquals("该组织该税制的纳税主体未审核，无法执行当前操作。", last(other.getTipNotifications()));
    }

    @Test
    void refreshFetchesTheFixedRowsOverTheOrgsGroupAndSharedJtConfigs() {
        world();
        store("tpo_template", "templatetype", "jtysbbd_bd");
        config(11L, "private", 1544976649957721088L, "entryentity");
        config(12L, "private", 1544976649957721088L, "entryentity");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("itp_jtthan_shardingplan");
        // The enabled plan for tax system 1 shares a public config over org 11 only, through its
        // rule and org entries.
        map("enable", true, "taxationsys", 1L).forEach(plan::set);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", config(99L, "public", 1947992929025288192L, "entryentity1"));
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", 11L);
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("tctb_org_group");
        map("taxtype", "qysds", "status", "2", "effectdate", date("2000-01-01"), "invaliddate", date("2099-12-31")).forEach(group::set);
        map("orgid", 11L, "declaration", "2").forEach(group.getDynamicObjectCollection("orgrow").addNew()::set);
        map("orgid", 12L, "declaration", "3").forEach(group.getDynamicObjectCollection("orgrow").addNew()::set);
        SaveServiceHelper.save(new DynamicObject[]{plan, group});
        // Expected sums: the first cell adds 10 from org 11 and 5 from org 12, giving 15; the
        // second takes only org 11's 4, not org 12's 100; the source in 2000 falls outside the
        // period.
        source(11L, Y + "-03-01", Y + "-03-31", "10", "4");
        source(12L, Y + "-05-01", Y + "-05-31", "5", "100");
        source(11L, "2000-12-01", "2000-12-31", "1000", "1000");

        // Opening the editor alone builds the fetch request and caches it as JSON under
        // "declarerequest".
        DeclareRequestModel request = JSON.parseObject(open().getPageCache().get("declarerequest"), DeclareRequestModel.class);

        assertEquals(map("dqsds_sqlr_bd#jtysbbd_sds", "15", "dqsds_sedm#jtysbbd_hjs", "4"), map(request.getBusinessMap()));
        assertHas(request.getExtendParams(), "draftpurpose", "sbjtThan", "comparisontype", "sdhjbd", "taxsystem", "1", "accountsettype", "bdzt", "billstatus", "A");
        assertEquals(1L, request.getTaxationsys());
    }

    @Test
    void aStartDateChangeShowsTheSavedTableOfThePeriodElseFetches() {
        world();
        param("fkbd");
        store("tpo_template", "templatetype", "jtysbbd_bd");
        config(11L, "private", 1544976649957721088L, "entryentity");
        String p = String.valueOf(Integer.parseInt(Y) - 1);
        source(11L, p + "-03-01", p + "-03-31", "999", "0");
        DynamicObject saved = table(11L, p + "-01-01", p + "-12-31", 1L, "sdbd", "BD-P", "C");
        store("tpo_declare_detail_tsd", "entryid", saved.getLong("id"), "cellnumber", "dqsds_sqlr_bd#jtysbbd_sds", "value", "88.80");
        FormView v = open();

        // A start at the saved table's year shows its stored 88.80; a mid-year start matches no
        // saved table, so 999 is fetched from the source.
        v.getModel().setValue("skssqq", date(p + "-01-01"));
        assertEquals("88.80", JSON.parseObject(v.getPageCache().get("showData")).get("dqsds_sqlr_bd#jtysbbd_sds"));
        v.getModel().setValue("skssqq", date(p + "-07-01"));
        assertEquals("999", JSON.parseObject(v.getPageCache().get("showData")).get("dqsds_sqlr_bd#jtysbbd_sds"));
    }
}
