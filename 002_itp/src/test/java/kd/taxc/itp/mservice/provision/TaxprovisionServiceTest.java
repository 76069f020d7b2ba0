/*
 * Calls the itp TaxprovisionService both through DispatchServiceHelper with a JSON array of rows
 * and directly with null. The reply is JSON with a code, and on success the data lists one map per
 * row from entitynumber to the created itp_proviston_taxes bill number. Each bill is then loaded
 * by that number and its fields are checked.
 */
package kd.taxc.itp.mservice.provision;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaxprovisionServiceTest {

    @Test
    void createsOneBillPerRowWithNumbersAndSourceDraftType() {
        // The entity's name "计提底稿" is what row B, which gives no sourcedrafttype, is expected to
        // get as its source draft type through its entitytype.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", "itp_draft_test");
        entity.set("name", "计提底稿");
        SaveServiceHelper.save(new DynamicObject[]{entity});
        // Row A sets every field, including its own sourcedrafttype. Row B has only a tax org, a
        // negative total, an entity type and a number.
        String json = "[{\"taxorg\":1001,\"accountorg\":1002,\"taxsystem\":1,\"taxtype\":3,\"provistonitem\":11,\"startdate\":\"2026-01-01\","
                + "\"enddate\":\"2026-03-31\",\"entrydate\":\"2026-03-31 00:00:00\",\"total\":\"1250.00\",\"entitytype\":\"itp_draft_test\","
                + "\"entitynumber\":\"DG-A\",\"sourcedrafttype\":\"所得税计提底稿\"},"
                + "{\"taxorg\":1003,\"total\":\"-80.50\",\"entitytype\":\"itp_draft_test\",\"entitynumber\":\"DG-B\"}]";

        String reply = (String) DispatchServiceHelper.invokeBizService("taxc", "itp", "TaxprovisionService", "createTaxprovision", json);

        Map<String, Object> result = SerializationUtils.fromJsonString(reply, Map.class);
        assertEquals("200", result.get("code"));
        // One map per input row, in input order, so index 0 holds DG-A's bill number and index 1
        // holds DG-B's.
        List<Map<String, String>> numbers = (List<Map<String, String>>) result.get("data");
        assertEquals(2, numbers.size());
        DynamicObject billA = BusinessDataServiceHelper.loadSingle("itp_proviston_taxes", "billno",
                new QFilter[]{new QFilter("billno", "=", numbers.get(0).get("DG-A"))});
        assertEquals(1001L, billA.getLong("taxorg"));
        assertEquals(1002L, billA.getLong("accountorg"));
        assertEquals(0, new BigDecimal("1250.00").compareTo(billA.getBigDecimal("total")));
        assertEquals("所得税计提底稿", billA.getString("sourcedrafttype"));
        assertEquals("2026-03-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(billA.getDate("enddate")));
        assertEquals("A", billA.getString("billstatus"));
        DynamicObject billB = BusinessDataServiceHelper.loadSingle("itp_proviston_taxes", "billno",
                new QFilter[]{new QFilter("billno", "=", numbers.get(1).get("DG-B"))});
        assertEquals("计提底稿", billB.getString("sourcedrafttype"));
        assertEquals("DG-B", billB.getString("entitynumber"));
    }

    @Test
    void nullParamsFail() {
        // Called on the implementation directly, without dispatch; a null parameter gives code
        // "500" rather than an exception.
        Map<String, Object> result = SerializationUtils.fromJsonString(new TaxprovisionServiceImpl().createTaxprovision(null), Map.class);
        assertEquals("500", result.get("code"));
        assertEquals("参数不能为空", result.get("message"));
    }
}
