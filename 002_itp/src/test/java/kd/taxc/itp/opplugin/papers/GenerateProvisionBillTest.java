package kd.taxc.itp.opplugin.papers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** Op newjtd (AddOrDelProvisionByDraftOp -> GenerateProvisionBillServiceImpl -> TaxprovisionService) on drafts. */
class GenerateProvisionBillTest {
    /**
     * App parameters the tests set. They are cleared after each test so one test's settings never
     * reach the next.
     */
    private static final String[] PARAMS = {"dysdszcfzfkrz", "zcjtsqz", "sjtzrznd"};

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @AfterEach
    void resetParams() {
        for (String p : PARAMS) {
            SystemParamUtil.setAppParameter("itp", p, null, null);
        }
    }

    private static DynamicObject object(String entity, Object... fieldValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return o;
    }

    private static long save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    /**
     * Every draft uses tax system 1 and account set "bdzt". The template type is named type + "
     * 底稿", and that name turns up as the bill's sourcedrafttype.
     */
    private static DynamicObject draft(String billNo, String template, String type, long org, String start, String end) {
        return object("tpo_declare_main_tsd", "billno", billNo, "org", org, "taxsystem", 1L, "accountsettype", "bdzt",
                "skssqq", DateUtils.stringToDate(start), "skssqz", DateUtils.stringToDate(end),
                "templateid", object("tpo_template", "number", template),
                "templatetype", object("bdtaxr_template_type", "id", type, "number", type, "name", type + " 底稿"));
    }

    /**
     * A cell is tied to its draft through entryid. Only dynamic-row cells carry dynrowno and
     * index.
     */
    private static void cell(long draftId, String cellNumber, String value, Object... dynRow) {
        DynamicObject c = object("tpo_declare_detail_tsd", "entryid", draftId, "cellnumber", cellNumber, "value", value);
        if (dynRow.length > 0) {
            c.set("dynrowno", dynRow[0]);
            c.set("index", dynRow[1]);
        }
        save(c);
    }

    /** A dynamic row of the temporary-difference sheet: fetch item, year-end balance (jts), confirmed change (sjtz). */
    private static void row(long draftId, String dynRowNo, int index, long fetchItem, String jts, String sjtz) {
        // The cell number is "<row>#<index>#<field>", e.g. "dqsds_gaaptz_cyxm#1#1#jtysbbd_sjtz".
        String prefix = dynRowNo + "#" + index + "#";
        cell(draftId, prefix + "dqsds_bbxm", String.valueOf(fetchItem), dynRowNo, index);
        cell(draftId, prefix + "jtysbbd_jts", jts, dynRowNo, index);
        cell(draftId, prefix + "jtysbbd_sjtz", sjtz, dynRowNo, index);
    }

    private static long fetchItem(String bizType) {
        return save(object("itp_fetchitem", "enable", true, "isleaf", true, "taxationsys", 1L,
                "biztype", object("bd_biztype", "number", bizType)));
    }

    private static long item(String number) {
        return save(object("itp_proviston_item", "number", number, "enable", true, "taxsystem", 1L, "taxtype", 3L));
    }

    /** The provision bills of a draft by provision item id. */
    private static Map<Long, DynamicObject> bills(String draftNo) {
        Map<Long, DynamicObject> out = new HashMap<>();
        for (DynamicObject b : BusinessDataServiceHelper.load("itp_proviston_taxes", "id",
                new QFilter[]{new QFilter("entitynumber", "=", draftNo)})) {
            out.put(b.getLong("provistonitem"), b);
        }
        return out;
    }

    private static void assertBill(String total, String entryDate, DynamicObject bill) {
        // compareTo ignores scale, so "20" matches a stored 20.00.
        assertEquals(0, new BigDecimal(total).compareTo(bill.getBigDecimal("total")), () -> "total " + bill.get("total"));
        assertEquals(entryDate, new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("entrydate")));
        // Account org 2001 comes from the take relation saved for tax org 1001.
        assertEquals(2001L, bill.getLong("accountorg"));
    }

    private static boolean flagged(long draftId) {
        return BusinessDataServiceHelper.loadSingle(draftId, "tpo_declare_main_tsd").getBoolean("generatebusinessdoc");
    }

    /**
     * With dysdszcfzfkrz "false", the three cells become items 0002, 0003 and 0004, each dated at
     * the draft's period end.
     */
    @Test
    void generatesTheDraftsProvisionBillsFromTheDraftList() {
        SystemParamUtil.setAppParameter("itp", "dysdszcfzfkrz", null, "false");
        long id = save(draft("DG-1", "INCOME-TAX-ADJ-BD", "sdsjt_bd", 1001L, "2025-10-01", "2025-12-31"));
        cell(id, "sjjs_dqsdsfy_bqtz#sjjs_je", "100.50");
        cell(id, "sjjs_dqsdszcfz_ydqmye#sjjs_je", "20");
        cell(id, "sjjs_dqsdszcfz_zmyjt#sjjs_je", "30");
        long tax = item("JTSX-0002");
        long balance = item("JTSX-0003");
        long offset = item("JTSX-0004");
        save(object("tctb_org_take_relation", "taxorg", 1001L, "org", 2001L));
        FormView list = FormHost.openList("tpo_declare_main_tsd", null);
        FormHost.selectRows(list, id);

        assertTrue(FormHost.doOperation(list, "newjtd").isSuccess());

        Map<Long, DynamicObject> bills = bills("DG-1");
        assertEquals(3, bills.size());
        assertBill("100.50", "2025-12-31", bills.get(tax));
        assertBill("20", "2025-12-31", bills.get(balance));
        // Cell 30 is booked negated, as -30.
        assertBill("-30", "2025-12-31", bills.get(offset));
        DynamicObject bill = bills.get(tax);
        assertEquals(1001L, bill.getLong("taxorg"));
        assertEquals(3L, bill.getLong("taxtype"));
        assertEquals("本地账簿", bill.getString("accountsettype"));
        // accountsettype "bdzt" is shown as "本地账簿", and sourcedrafttype is the template type's
        // name.
        assertEquals("sdsjt_bd 底稿", bill.getString("sourcedrafttype"));
        assertEquals("A", bill.getString("billstatus"));
        assertTrue(flagged(id));
        assertEquals(Collections.singletonList("生成计提单成功。"), list.getSuccessNotifications());
    }

    /**
     * Rate 25 comes from the provision draft DG-9. Expected: positive item 400 × 25% = 100.00,
     * negative item 200 × 25% = 50.00. The YWLB0002 row's 1000 and the empty sjtz reach neither
     * bill. The tax item takes the 80 cell as it stands.
     */
    @Test
    void comparisonDraftItemsSumFetchItemRowsBySignTimesTheProvisionDraftsRate() {
        SystemParamUtil.setAppParameter("itp", "dysdszcfzfkrz", null, "true");
        SystemParamUtil.setAppParameter("itp", "zcjtsqz", null, "qmye");
        SystemParamUtil.setAppParameter("itp", "sjtzrznd", null, "jtzt_sn,bdzt_bn");
        DynamicObject d = draft("BD-1", "PRO-DECLARE-THAN-BD", "jtysbbd_bd", 1001L, "2025-01-01", "2025-12-31");
        d.set("comparisontype", "sdbd");
        long id = save(d);
        DynamicObject provision = draft("DG-9", "INCOME-TAX-ADJ-BD", "sdsjt_bd", 1001L, "2025-10-01", "2025-12-31");
        provision.set("billstatus", "C");
        cell(save(provision), "dysds_dysdsl#dysds_snqnjts", "25");
        cell(id, "dqsds_sjynsdse#jtysbbd_sjtz", "80");
        row(id, "dqsds_gaaptz_cyxm#1", 1, fetchItem("YWLB0001"), "10", "400");
        row(id, "dqsds_zsxcy_cyxm#1", 1, fetchItem("YWLB0004"), "-5", "200");
        row(id, "dqsds_zsxcy_cyxm#1", 2, fetchItem("YWLB0002"), "1", "1000");
        row(id, "dqsds_gaaptz_cyxm#1", 2, fetchItem("YWLB0001"), "3", "");
        long tax = item("JTSX-0005");
        long positive = item("JTSX-YS-0005");
        long negative = item("JTSX-YS-0007");
        save(object("tctb_org_take_relation", "taxorg", 1001L, "org", 2001L));

        OperationResult result = OperationServiceHelper.executeOperate("newjtd", "tpo_declare_main_tsd", new Object[]{id}, OperateOption.create());

        assertTrue(result.isSuccess());
        LocalDate now = LocalDate.now();
        // With dysdszcfzfkrz "true", the entry date is the end of last month, or of this month in
        // January. Run on 2026-03-15 it gives 2026-02-28; run on 2026-01-10 it gives 2026-01-31.
        String entryDate = (now.getMonthValue() == 1 ? now : now.minusMonths(1)).withDayOfMonth(1).plusMonths(1).minusDays(1).toString();
        Map<Long, DynamicObject> bills = bills("BD-1");
        assertEquals(3, bills.size());
        assertBill("80", entryDate, bills.get(tax));
        assertBill("100.00", entryDate, bills.get(positive));
        assertBill("50.00", entryDate, bills.get(negative));
        assertTrue(flagged(id));
    }

    /**
     * Rate 12.5 is applied as it stands: 1000 × 12.5% = 125.00, where a rate rounded to 13 would
     * give 130.00. With dysdszcfzfkrz unset, the entry date stays at the period end.
     */
    @Test
    void temporaryDifferenceItemTakesTheProvisionDraftsRateUnrounded() {
        SystemParamUtil.setAppParameter("itp", "sjtzrznd", null, "bdzt_sn");
        DynamicObject d = draft("BD-2", "PRO-DECLARE-THAN-BD", "jtysbbd_bd", 1001L, "2025-01-01", "2025-12-31");
        d.set("comparisontype", "sdbd");
        long id = save(d);
        DynamicObject template = object("tpo_template", "number", "INCOME-TAX-ADJ-BD");
        save(template);
        DynamicObject provision = draft("DG-8", "INCOME-TAX-ADJ-BD", "sdsjt_bd", 1001L, "2025-10-01", "2025-12-31");
        provision.set("templateid", template);
        cell(save(provision), "dysds_dysdsl#dysds_snqnjts", "12.5");
        cell(id, "dqsds_zsxcy#jtysbbd_sjtz", "1000");
        long difference = item("JTSX-0006");
        save(object("tctb_org_take_relation", "taxorg", 1001L, "org", 2001L));

        assertTrue(OperationServiceHelper.executeOperate("newjtd", "tpo_declare_main_tsd", new Object[]{id}, OperateOption.create()).isSuccess());
        assertBill("125.00", "2025-12-31", bills("BD-2").get(difference));
    }

    /**
     * Four drafts, each failing for its own reason: template VAT-TPL, tax system 2 (all items are
     * on system 1), a comparison draft whose items are not saved, and org 1009, which has no take
     * relation.
     */
    @Test
    void draftsThatCannotBeProvisionedFailWithTheirReason() {
        SystemParamUtil.setAppParameter("itp", "dysdszcfzfkrz", null, "false");
        item("JTSX-0002");
        item("JTSX-0003");
        item("JTSX-0004");
        save(object("tctb_org_take_relation", "taxorg", 1001L, "org", 2001L));
        DynamicObject otherSystem = draft("DG-S", "INCOME-TAX-ADJ-BD", "sdsjt_bd", 1001L, "2025-10-01", "2025-12-31");
        otherSystem.set("taxsystem", 2L);
        Object[] ids = {save(draft("DG-T", "VAT-TPL", "sdsjt_bd", 1001L, "2025-10-01", "2025-12-31")), save(otherSystem),
                save(draft("BD-N", "PRO-DECLARE-THAN-BD", "jtysbbd_bd", 1001L, "2025-01-01", "2025-12-31")),
                save(draft("DG-O", "INCOME-TAX-ADJ-BD", "sdsjt_bd", 1009L, "2025-10-01", "2025-12-31"))};

        OperationResult result = OperationServiceHelper.executeOperate("newjtd", "tpo_declare_main_tsd", ids, OperateOption.create());

        assertFalse(result.isSuccess());
        Set<String> messages = new HashSet<>();
        for (OperateErrorInfo e : result.getAllErrorOrValidateInfo()) {
            messages.add(e.getMessage());
        }
        // Each message is prefixed with the draft's bill number.
        assertEquals(new HashSet<>(Arrays.asList("DG-T： 底稿的模板编号VAT-TPL暂不支持生成计提单。",
                "DG-S： 税收制度不支持或找不到可用的计提事项，请检查。", "BD-N： 找不到可用的计提事项，请检查。",
                "DG-O： 找不到或存在多个委托的核算组织，请检查。")), messages);
        // One operation with four failing drafts stores no bill and flags no draft.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(0, BusinessDataServiceHelper.load("itp_proviston_taxes", "id", null).length);
        for (Object id : ids) {
            assertFalse(flagged((Long) id));
        }
    }
}
