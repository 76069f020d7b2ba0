/*
 * Tests the AccrualService generate micro-service through the dispatcher; each request is a JSON
 * string, and the JSON reply is parsed into a map of success, message and data. One test shows a
 * complete request for a taxpayer being refused by the org check. The other shows that missing
 * fields or an unknown category fail with their own messages.
 */
package kd.taxc.itp.mservice.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ItpDeclareReportServiceTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void generateOfTaxpayerIsRefusedByTheOrgLicenceCheck() {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("orgid", 7001L);
        // A tctb_tax_main record for org 7001 is stored, yet the org filter's licence check still
        // refuses the request.
        SaveServiceHelper.save(new DynamicObject[]{main});

        Map<String, Object> reply = generate("{\"orgId\":\"7001\",\"taxsystem\":1,\"category\":\"sdsjt_jt\","
                + "\"skssqq\":\"2026-01-01\",\"skssqz\":\"2026-03-31\"}");

        assertEquals(Boolean.FALSE, reply.get("success"));
        assertEquals("请维护当前组织信息", reply.get("message"));
        Map<String, Object> data = (Map<String, Object>) reply.get("data");
        // The refused reply still echoes the period, with each date formatted with a midnight
        // time.
        assertEquals("2026-01-01 00:00:00", data.get("skssqq"));
        assertEquals("2026-03-31 00:00:00", data.get("skssqz"));
        // A refused generation leaves no declare main behind.
        assertFalse(QueryServiceHelper.exists("tpo_declare_main_tsd", null));
    }

    @Test
    void incompleteOrUnknownRequestsFail() {
        // A request without a category and period dates is refused as empty, and an unknown
        // category gets a different message.
        assertEquals("请求参数不能为空！", generate("{\"orgId\":\"7001\",\"taxsystem\":1}").get("message"));
        assertEquals("无可用底稿生成服务！", generate("{\"orgId\":\"7001\",\"taxsystem\":1,\"category\":\"other\"}").get("message"));
        // A request missing only orgId is refused with the same empty-request message.
        Map<String, Object> reply = generate("{\"taxsystem\":1,\"category\":\"sdsjt_bd\",\"skssqq\":\"2026-01-01\",\"skssqz\":\"2026-03-31\"}");
        assertEquals(Boolean.FALSE, reply.get("success"));
        assertEquals("请求参数不能为空！", reply.get("message"));
    }

    private static Map<String, Object> generate(String json) {
        String reply = (String) DispatchServiceHelper.invokeBizService("taxc", "itp", "AccrualService", "generate", json);
        return SerializationUtils.fromJsonString(reply, Map.class);
    }
}
