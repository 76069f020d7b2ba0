/*
 * Runs the save operation of two access-config entities on hand-built detail rows and checks the
 * refusal messages. Each test starts from an emptied DataStore that holds one data source and two
 * of its fields. A refused save must leave the entity with no stored record, and a valid config
 * must then save as exactly one. The jt entity has two detail entries, picked by a field-name
 * suffix, and its messages say which entry and row failed.
 */
package kd.taxc.itp.opplugin.baseinfo.accessconfig;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.itp.TestData.messages;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AccessConfigSaveOpTest {
    /**
     * Expected once per save, not once for each repeated row.
     */
    private static final String REPEATED = "“过滤条件” “金额字段” “数据源” 的组合值重复，请至少修改一项。";
    private DynamicObject ds;
    private DynamicObject amount;
    private DynamicObject tax;

    @BeforeEach
    void seed() {
        DataStore.clear();
        ds = store("tctb_custom_datasource");
        amount = store("tctb_datasource_entry");
        tax = store("tctb_datasource_entry");
    }

    @Test
    void saveRefusesRepeatedRowsAndZeroVatRateAndSavesValidConfig() {
        DynamicObject bad = BusinessDataServiceHelper.newDynamicObject("itp_accessconfig");
        row(bad, "", ds, amount, "{a}", "jsflqs", "0.13");
        // Rows 1 and 2 match on filter, field and data source and give one repeat message. Row 3
        // differs only by field, so it does not count as a repeat.
        row(bad, "", ds, amount, "{a}", "jsflqs", "0.13");
        // A zero VAT rate is refused for the cysldsqs data type, and also for jsflqs in the jt
        // test. A ybqs row with zero saves.
        row(bad, "", ds, tax, "{a}", "cysldsqs", "0");
        row(bad, "", ds, amount, "{b}", "cysldsqs", "0");
        // Messages arrive in this order: the repeat first, then the rate errors for rows 3 and 4,
        // numbered from 1.
        assertEquals(asList(REPEATED, "第3行增值税税率需大于0。", "第4行增值税税率需大于0。"), refusals("itp_accessconfig", bad));

        DynamicObject good = BusinessDataServiceHelper.newDynamicObject("itp_accessconfig");
        row(good, "", ds, amount, "{a}", "jsflqs", "0.13");
        row(good, "", ds, amount, "{b}", "ybqs", "0");
        assertTrue(OperationServiceHelper.executeOperate("save", "itp_accessconfig", new DynamicObject[]{good}, OperateOption.create()).isSuccess());
        assertEquals(1, QueryServiceHelper.query("itp_accessconfig", "id", null).size());
    }

    @Test
    void jtSaveRefusesConfigWithoutRowsAndChecksBothEntries() {
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("itp_jtthan_accessconfig");
        // A config with no row in either entry gets one message and is not stored.
        assertEquals(singletonList("没有维护取数明细，请维护。"), refusals("itp_jtthan_accessconfig", empty));

        DynamicObject bad = BusinessDataServiceHelper.newDynamicObject("itp_jtthan_accessconfig");
        row(bad, "", ds, amount, "{a}", "jsflqs", "0");
        // The empty suffix fills the entry the messages call audited figures, and suffix 1 fills
        // the settlement-figures entry. Rows are numbered within each entry, so the cysldsqs row
        // is reported as row 3.
        row(bad, "1", ds, amount, "{a}", "ybqs", "0");
        row(bad, "1", ds, amount, "{a}", "ybqs", "0");
        row(bad, "1", ds, tax, "{a}", "cysldsqs", "0");
        assertEquals(asList("审定数取数明细第1行增值税税率需大于0。", REPEATED, "汇缴数取数明细第3行增值税税率需大于0。"),
                refusals("itp_jtthan_accessconfig", bad));

        DynamicObject onlyTotals = BusinessDataServiceHelper.newDynamicObject("itp_jtthan_accessconfig");
        row(onlyTotals, "1", ds, amount, "{a}", "jsflqs", "0.06");
        // A single valid row in the second entry alone is enough for the save to succeed.
        assertTrue(OperationServiceHelper.executeOperate("save", "itp_jtthan_accessconfig", new DynamicObject[]{onlyTotals}, OperateOption.create()).isSuccess());
        assertEquals(1, QueryServiceHelper.query("itp_jtthan_accessconfig", "id", null).size());
    }

    /**
     * The suffix chooses both the entry collection and each field name of the new row. The rate is
     * passed as text so the BigDecimal holds exactly that value.
     */
    private static void row(DynamicObject config, String suffix, DynamicObject table, DynamicObject field, String condition, String dataType, String vatRate) {
        DynamicObject r = config.getDynamicObjectCollection("entryentity" + suffix).addNew();
        r.set("table" + suffix, table);
        r.set("amountfield" + suffix, field);
        r.set("conditionjson" + suffix, condition);
        r.set("datatype" + suffix, dataType);
        r.set("vatrate" + suffix, new BigDecimal(vatRate));
    }

    private static List<String> refusals(String entity, DynamicObject config) {
        OperationResult r = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{config}, OperateOption.create());
        List<String> messages = messages(r);
        // Besides collecting messages, checks that the refused save stored nothing.
        assertEquals(0, QueryServiceHelper.query(entity, "id", null).size());
        return messages;
    }

    private static DynamicObject store(String entity) {
        // Saved with no fields set so that rows can refer to it by key.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
