/*
 * Checks that ItpFetchDataBussiness.getFetchConfigParams turns the requesting org's enabled access
 * configs into a map from report cell to fetched amount, and that it writes the matched template
 * id back into the request. The test seeds a template and two fetch items bound to its cells. It
 * stores one private config of org 11 and one public config of org 99, which an income sharding
 * plan assigns to org 11. Source rows are spread over several months and two orgs, so the sum must
 * keep to the right org and date range.
 */
package kd.taxc.itp.business.fetchdata;

import static kd.taxc.itp.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Rule fetch of a draft's fixed cells: private and shared access configs of the org, data-source amounts summed. */
public class ItpFetchDataBussinessTest {

    /**
     * Every test starts from an empty store, so records seeded by another test cannot match these
     * queries.
     */
    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /** A fetch item filling a report item of the template, with an access config of the given rule type over the source field. */
    public static DynamicObject item(long template, String cell, String ruleType, long org, DynamicObject field) {
        // Builds the chain that a fetch follows: a business type, then a fetch item numbered by
        // the cell, then a rule-fetch formula "{P[cell]}" named after the item's id, then the
        // template's link from that cell to the formula. Last comes an enabled config whose single
        // entry row reads the given amount field from table 1.
        DynamicObject biz = store("itp_biztype", "number", "YWLB0006");
        DynamicObject item = store("itp_fetchitem", "number", cell, "biztype", biz);
        long formula = store("tpo_rule_fetch", "name", item.getString("id"), "datatype", "number", "formula", "{P[" + cell + "]}").getLong("id");
        store("tpo_template_rule_fetch", "template", template, "reportitem", cell, "formula", formula);
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("itp_accessconfig");
        cfg.set("name", cell);
        cfg.set("org", org);
        cfg.set("ruletype", ruleType);
        cfg.set("enable", Boolean.TRUE);
        cfg.set("taxationsys", 1L);
        cfg.set("accessproject", item);
        DynamicObject row = cfg.getDynamicObjectCollection("entryentity").addNew();
        row.set("bizname", "src");
        row.set("table", 1L);
        row.set("amountfield", field);
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        return cfg;
    }

    /**
     * The amount goes in as a BigDecimal parsed from the string, so sums keep the scale of inputs
     * such as "100.50".
     */
    public static void source(long org, String start, String end, String amount) {
        store("itp_src", "org", org, "skssqq", DateUtils.stringToDate(start), "skssqz", DateUtils.stringToDate(end), "amount", new BigDecimal(amount));
    }

    /**
     * The template type matches the one set on the request, which is how the fetch finds this
     * template.
     */
    public static long template() {
        return store("tpo_template", "templatetype", "sdsjt_bd", "number", "INCOME-TAX-ADJ-BD").getLong("id");
    }

    /**
     * The field points at column "amount" of "itp_src", the same table and column that source()
     * fills.
     */
    public static DynamicObject field() {
        return store("tctb_datasource_entry", "fieldsubname", "itp_src", "fieldname", "amount");
    }

    @Test
    void sumsTheOrgsPrivateAndSharedConfigsSourceRowsOfTheYearToPeriodEnd() {
        long template = template();
        DynamicObject field = field();
        item(template, "a#1", "private", 11L, field);
        // The public config belongs to org 99. Only the plan's rule row and org row below tie it
        // to org 11.
        DynamicObject shared = item(template, "b#1", "public", 99L, field);
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("itp_income_shardingplan");
        plan.set("enable", Boolean.TRUE);
        plan.set("taxationsys", 1L);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", shared);
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", 11L);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // Worked sum: January 100.50 plus February 20 gives 120.50. The March row ends after the
        // period end of 2026-02-28, and the 1000 belongs to org 12, so both are left out.
        source(11L, "2026-01-01", "2026-01-31", "100.50");
        source(11L, "2026-02-01", "2026-02-28", "20");
        source(11L, "2026-03-01", "2026-03-31", "7");
        source(12L, "2026-02-01", "2026-02-28", "1000");

        DeclareRequestModel request = new DeclareRequestModel();
        request.setTemplateType("sdsjt_bd");
        request.setOrgId(11L);
        request.setTaxationsys(1L);
        request.setSkssqq("2026-02-01");
        request.setSkssqz("2026-02-28");
        Map<String, String> expected = new HashMap<>();
        expected.put("a#1", "120.50");
        expected.put("b#1", "120.50");
        // Both cells come to 120.50 because both configs read the same field of org 11's rows.
        assertEquals(expected, ItpFetchDataBussiness.getFetchConfigParams(request));
        assertEquals(template, request.getTemplateId());
    }
}
