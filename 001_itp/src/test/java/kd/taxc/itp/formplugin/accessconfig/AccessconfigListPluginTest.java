/*
 * Drives the access-config list plugins through FormHost against an in-memory DataStore, by
 * clicking toolbar items and then reading notifications, shown forms and reloaded records. Each
 * test seeds rules through config() and sharing plans through plan(), and every rule is tied to
 * the one seeded org. The specifiedsharing flow has two steps: a click opens a plan lookup, then
 * closeShown with the chosen plan rows appends the rules to those plans. rules() reloads a plan to
 * read back its ruleentity rows. Two pairs of entities are covered: the income config with its
 * sharing plans, and the jt config with the jt sharing plans.
 */
package kd.taxc.itp.formplugin.accessconfig;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.itp.TestData.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The access-config lists (AccessconfigItpListPlugin, ItpJtThanAccessconfigListPlugin). */
class AccessconfigListPluginTest {
    private static final String CONFIG = "itp_accessconfig";
    private static final String PLAN = "itp_income_shardingplan";
    private static final String JT = "itp_jtthan_accessconfig";
    private static final String JT_PLAN = "itp_jtthan_shardingplan";
    /**
     * Expected error when enabling would leave two enabled private rules with the same org and
     * fetch item.
     */
    private static final String DUPLICATE = "创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。";
    private DynamicObject chn;
    private DynamicObject usa;
    private DynamicObject org;
    private DynamicObject income;
    private DynamicObject cost;

    /**
     * Each test starts from an empty DataStore holding two tax systems, one org registered in
     * tctb_org_entity and two fetch items. Only chn carries number 001 and a name.
     */
    @BeforeEach
    void seed() {
        DataStore.clear();
        chn = store("bd_taxationsys", "number", "001", "name", "中国");
        usa = store("bd_taxationsys", "number", "002");
        org = store("bos_org");
        store("tctb_org_entity", "org", org);
        income = store("itp_fetchitem", "name", "Income");
        cost = store("itp_fetchitem", "name", "Cost");
    }

    @Test
    void specifiedSharingAppendsRulesToChosenPlansSkippingConfiguredRulesAndSameItems() {
        // C1 uses Income, while C2 and C3 share Cost. Plan A already holds C1, plan B holds C3,
        // and plan X belongs to the other tax system.
        DynamicObject c1 = config(CONFIG, "C1", chn, "public", "1", income);
        DynamicObject c2 = config(CONFIG, "C2", chn, "public", "1", cost);
        DynamicObject c3 = config(CONFIG, "C3", chn, "public", "1", cost);
        DynamicObject a = plan(PLAN, "A", chn, c1);
        DynamicObject b = plan(PLAN, "B", chn, c3);
        plan(PLAN, "X", usa);
        FormView list = FormHost.openList(CONFIG, null);
        // The list opens with its first common filter defaulted to the chn tax system id.
        assertEquals(singletonList(chn.getString("id")), list.getCommonFilterColumns().get(0).getDefaultValues());
        FormHost.selectRows(list, c1.getPkValue(), c2.getPkValue());

        assertTrue(FormHost.clickItem(list, "specifiedsharing"));
        ListShowParameter lookup = (ListShowParameter) last(list);
        assertEquals(PLAN, lookup.getBillFormId());
        // The plan lookup's filter matches only plans of the selected rules' tax system, so X is
        // left out.
        assertEquals(ids(a, b), ids(PLAN, lookup.getListFilterParameter().getFilter()));
        FormHost.closeShown(list, "specifiedsharing", rows(a, b));
        // A keeps C1 and gains C2, giving [C1, C2]. B gains C1 but not C2, whose Cost item is
        // already there through C3, giving [C3, C1]. Both skips are reported in one tip, one line
        // per plan, each ending in \r\n.
        assertEquals(ids(c1, c2), rules(a));
        assertEquals(ids(c3, c1), rules(b));
        assertEquals(singletonList("共享方案:A已配置规则:C1\r\n共享方案:B  存在相同的取数项目:Cost\r\n"), list.getTipNotifications());
    }

    @Test
    void specifiedSharingRefusesEmptyDisabledPrivateAndMixedTaxSystemSelections() {
        // Four refusals are checked in order: no selection, a disabled rule, a private rule, then
        // rules from two tax systems.
        DynamicObject off = config(CONFIG, "C1", chn, "public", "0", income);
        DynamicObject own = config(CONFIG, "C2", chn, "private", "1", income);
        DynamicObject chnRule = config(CONFIG, "C3", chn, "public", "1", income);
        DynamicObject usaRule = config(CONFIG, "C4", usa, "public", "1", cost);
        FormView list = FormHost.openList(CONFIG, null);
        assertFalse(FormHost.clickItem(list, "specifiedsharing"));
        FormHost.selectRows(list, off.getPkValue());
        assertFalse(FormHost.clickItem(list, "specifiedsharing"));
        FormHost.selectRows(list, own.getPkValue());
        assertFalse(FormHost.clickItem(list, "specifiedsharing"));
        // Tips accumulate on the view, one for each refused click, in the order clicked.
        assertEquals(asList("请选择要执行的数据。", "只有可用的数据才能指定共享方案，请重新选择。", "只有可分配规则才能指定共享方案，请重新选择。"),
                list.getTipNotifications());
        FormHost.selectRows(list, chnRule.getPkValue(), usaRule.getPkValue());
        // The mixed-tax-system case returns true from clickItem, yet it reports an error and opens
        // no lookup.
        assertTrue(FormHost.clickItem(list, "specifiedsharing"));
        assertEquals(singletonList("税收制度只能选择一个"), list.getErrorNotifications());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void newAndCopyPassPermittedOrgAndRuleTypeToTheBill() {
        DynamicObject own = config(CONFIG, "C1", chn, "private", "1", income);
        FormView list = FormHost.openList(CONFIG, null);
        // The list's org filter points at the seeded org, which has a tctb_org_entity row. The new
        // bill gets that org and ruletype public, and setnull stays unset.
        list.getControlFilters().addFilter("org.id", org.getPkValue());
        FormHost.clickItem(list, "tblshare");
        assertEquals(asList(org.getString("id"), "public", null), params(last(list)));
        FormHost.selectRows(list, own.getPkValue());
        // Copy takes ruletype from the selected rule, here private.
        FormHost.clickItem(list, "tblcopy");
        assertEquals(asList(org.getString("id"), "private", null), params(last(list)));

        FormView other = FormHost.openList(CONFIG, null);
        // A fresh org with no tctb_org_entity row gives neither orgid nor ruletype, but setnull is
        // true and the page cache records tblpriuse as "1".
        other.getControlFilters().addFilter("org.id", store("bos_org").getPkValue());
        FormHost.clickItem(other, "tblpriuse");
        assertEquals(asList(null, null, true), params(last(other)));
        assertEquals("1", other.getPageCache().get("tblpriuse"));
    }

    @Test
    void enableRefusesTwoPrivateRulesOfSameOrgAndItemSelectedOrAlreadyEnabled() {
        // p1 and p2 are private and share the Income item, p3 is private with Cost, and shared is
        // public with Cost.
        DynamicObject p1 = config(CONFIG, "C1", chn, "private", "0", income);
        DynamicObject p2 = config(CONFIG, "C2", chn, "private", "0", income);
        DynamicObject p3 = config(CONFIG, "C3", chn, "private", "0", cost);
        DynamicObject shared = config(CONFIG, "C4", chn, "public", "1", cost);
        FormView list = FormHost.openList(CONFIG, null);
        FormHost.selectRows(list, p1.getPkValue(), p2.getPkValue());
        // Selecting p1 and p2 together is refused, since enabling both would give two private
        // Income rules.
        assertFalse(FormHost.clickItem(list, "tblenable"));
        FormHost.selectRows(list, p1.getPkValue(), p3.getPkValue(), shared.getPkValue());
        assertTrue(FormHost.clickItem(list, "tblenable"));
        // p1 and p3 are enabled; p2 was not selected and stays "0".
        assertEquals(asList("1", "1", "0"), enables(p1, p3, p2));
        // C5 is an already enabled private Cost rule, so the same selection now clashes through
        // p3. The public shared rule does not count.
        config(CONFIG, "C5", chn, "private", "1", cost);
        assertFalse(FormHost.clickItem(list, "tblenable"));
        // The list now holds two duplicate messages after the two refused clicks.
        assertEquals(asList(DUPLICATE, DUPLICATE), list.getErrorNotifications());
        // p4 uses a third item, so enabling it beside the public rule goes through.
        DynamicObject p4 = config(CONFIG, "C6", chn, "private", "0", store("itp_fetchitem", "name", "Tax"));
        FormHost.selectRows(list, p4.getPkValue(), shared.getPkValue());
        assertTrue(FormHost.clickItem(list, "tblenable"));
        assertEquals(singletonList("1"), enables(p4));
    }

    @Test
    void jtListRefusesDuplicateEnableAndAppendsRulesToJtPlans() {
        // J3 is an enabled private Cost rule on the jt entity, and C1 is an enabled private Income
        // rule on the income entity.
        DynamicObject j1 = config(JT, "J1", chn, "public", "1", income);
        DynamicObject j2 = config(JT, "J2", chn, "private", "0", cost);
        DynamicObject j4 = config(JT, "J4", chn, "private", "0", income);
        config(JT, "J3", chn, "private", "1", cost);
        config(CONFIG, "C1", chn, "private", "1", income);
        DynamicObject p = plan(JT_PLAN, "P", chn);
        FormView list = FormHost.openList(JT, null);
        FormHost.selectRows(list, j2.getPkValue());
        // j2 clashes with J3 (same org, private, Cost) and is refused.
        assertFalse(FormHost.clickItem(list, "tblenable"));
        FormHost.selectRows(list, j4.getPkValue());
        // j4 is accepted even though C1 has the same item, so the duplicate check looks only at
        // the jt entity.
        assertTrue(FormHost.clickItem(list, "tblenable"));
        assertEquals(asList("0", "1"), enables(j2, j4));
        assertEquals(singletonList(DUPLICATE), list.getErrorNotifications());

        FormHost.selectRows(list, j1.getPkValue());
        assertTrue(FormHost.clickItem(list, "specifiedsharing"));
        ListShowParameter lookup = (ListShowParameter) last(list);
        // The jt list looks up jt plans, and P is the only one for chn.
        assertEquals(JT_PLAN, lookup.getBillFormId());
        assertEquals(ids(p), ids(JT_PLAN, lookup.getListFilterParameter().getFilter()));
        FormHost.closeShown(list, "specifiedsharing", rows(p));
        assertEquals(ids(j1), rules(p));
        // When nothing is skipped, a success message is shown instead of a tip.
        assertEquals(singletonList("指定共享方案成功。"), list.getSuccessNotifications());

        DynamicObject q = plan(JT_PLAN, "Q", chn);
        // J5 is another public Income rule. Q gets j1 only, and J5 is skipped because its item is
        // the same.
        FormHost.selectRows(list, j1.getPkValue(), config(JT, "J5", chn, "public", "1", income).getPkValue());
        FormHost.clickItem(list, "specifiedsharing");
        FormHost.closeShown(list, "specifiedsharing", rows(q));
        assertEquals(ids(j1), rules(q));
        assertEquals(singletonList("共享方案:Q  存在相同的取数项目:Income\r\n"), list.getTipNotifications());
    }

    /**
     * Reads the three custom params that a new or copied bill is opened with; a param that was not
     * set comes back null.
     */
    private static List<Object> params(FormShowParameter p) {
        Map<String, Object> c = p.getCustomParams();
        return asList(c.get("orgid"), c.get("ruletype"), c.get("setnull"));
    }

    /**
     * Returns the form the view showed most recently; the view must have shown at least one form.
     */
    private static FormShowParameter last(FormView v) {
        List<FormShowParameter> shown = v.getShownForms();
        return shown.get(shown.size() - 1);
    }

    /**
     * Builds the selection handed back when the plan lookup closes, one row per plan primary key.
     */
    private static ListSelectedRowCollection rows(DynamicObject... plans) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject p : plans) {
            rows.add(new ListSelectedRow(p.getPkValue(), null));
        }
        return rows;
    }

    /**
     * Reloads the plan under its own entity name and returns its ruleentity rule ids in entry
     * order, so appended rules follow the existing ones.
     */
    private static List<Object> rules(DynamicObject plan) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : BusinessDataServiceHelper.loadSingle(plan.getPkValue(), plan.getDataEntityType().getName()).getDynamicObjectCollection("ruleentity")) {
            ids.add(r.getLong("rule.id"));
        }
        return ids;
    }

    /**
     * Reloads each config so the enable value reflects what the list operation saved, not the
     * in-memory object.
     */
    private static List<String> enables(DynamicObject... configs) {
        List<String> out = new ArrayList<>();
        for (DynamicObject c : configs) {
            out.add(BusinessDataServiceHelper.loadSingle(c.getPkValue(), c.getDataEntityType().getName()).getString("enable"));
        }
        return out;
    }

    /**
     * Runs a lookup's filter against the entity and returns the matching ids.
     */
    private static List<Object> ids(String entity, QFilter filter) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, "id", new QFilter[]{filter})) {
            ids.add(r.get("id"));
        }
        return ids;
    }

    private static List<Object> ids(DynamicObject... objects) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : objects) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    /**
     * Every config belongs to the seeded org, so configs of one entity can clash on org and item.
     */
    private DynamicObject config(String entity, String number, DynamicObject tax, String ruleType, String enable, DynamicObject item) {
        return store(entity, "number", number, "org", org, "taxationsys", tax, "ruletype", ruleType, "enable", enable, "accessproject", item);
    }

    /**
     * Adds one ruleentity row per given rule, then saves so that rules() sees the rows after a
     * reload. With no rules the plan starts empty.
     */
    private static DynamicObject plan(String entity, String name, DynamicObject tax, DynamicObject... rules) {
        DynamicObject p = store(entity, "name", name, "taxationsys", tax);
        for (DynamicObject r : rules) {
            p.getDynamicObjectCollection("ruleentity").addNew().set("rule", r);
        }
        SaveServiceHelper.save(new DynamicObject[]{p});
        return p;
    }
}
