/*
 * Exercises the GAAP-difference jobs. GaapDifferenceTask creates a sub-task through the task
 * monitor. GappDifferenceInfoTask computes, for each group subject of an enabled subject map, the
 * group-book closing balance, the local-book balances of its mapped local subjects, and the
 * difference between them. It stores these as info rows under one itp_gaap_difference header per
 * org and period. seed() builds one org, an enabled account set linking it to books GROUP and
 * LOCAL and to account tables GT and LT, a small account tree, one subject map and the period
 * balances. rows() renders the stored rows as strings keyed by group subject number, so a whole
 * result compares in one assertion.
 */
package kd.taxc.itp.business.task;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.itp.TestData.store;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.metadata.AppMetadata;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.gaap.CreateGaapDifferences;
import kd.taxc.tctb.servicehelper.ServiceFactory;
import kd.taxc.tctb.servicehelper.TaskMonistorService;

class GaapDifferenceTaskTest {
    /**
     * The monitor's lists of created tasks and updates build up across tests, so assertions read
     * the last entry or compare counts.
     */
    private static final TaskMonistorService MONITOR = (TaskMonistorService) ServiceFactory.getService("TaskMonistorService");
    /**
     * Accounts keyed by short number, meaning the last segment of the long number. accounts()
     * fills this map, and subjectMap(), balance() and rows() read it.
     */
    private final Map<String, DynamicObject> accounts = new HashMap<>();
    private DynamicObject org;

    @BeforeEach
    void seed() {
        DataStore.clear();
        // Only this org is entered in the account set's entry, so it is the only org the task
        // computes for.
        org = store("bos_org", "number", "O");
        DynamicObject set = store("itp_gaap_accountset", "enable", true, "groupaccount", "GROUP", "localaccount", "LOCAL",
                "groupsubjects", "GT", "localsubjects", "LT");
        set.getDynamicObjectCollection("entryentity").addNew().set("org", org);
        SaveServiceHelper.save(new DynamicObject[]{set});
        // G101 is a child of G1 and L201 a child of L2, so the child balances count toward the
        // parents' totals below.
        accounts("G1:GT", "G1.G101:GT", "G2:GT", "L1:LT", "L2:LT", "L2.L201:LT", "L3:LT");
        subjectMap("G1:L1", "G1:L2", "G2:L3");
        // Worked totals for period 03 of 2024: G1 group = 60 + 40 + 50 (G101) = 150, and G1's
        // LOCAL 999 is ignored. L1 = 70, since the period-04 1000 is ignored. L2 = 30 + 20 = 50.
        // So G1's difference is 150 − (70 + 50) = 30, and G2's is 10 − 25 = −15.
        balance("G1", "GROUP", "03", 60, 40);
        balance("G101", "GROUP", "03", 50);
        balance("G1", "LOCAL", "03", 999);
        balance("G2", "GROUP", "03", 10);
        balance("L1", "LOCAL", "03", 70);
        balance("L1", "LOCAL", "04", 1000);
        balance("L2", "LOCAL", "03", 30);
        balance("L201", "LOCAL", "03", 20);
        balance("L3", "LOCAL", "03", 25);
    }

    @AfterEach
    void resetUser() {
        // The batch test runs as user 7. This resets the context so later tests run as user 0.
        RequestContext.get().setCurrUserId(0L);
    }

    @Test
    void batchTaskCreatesItsSubTaskThroughTheMonitorWhichRunsIt() {
        // The user id becomes the "operater" of both the task and its sub-task.
        RequestContext.get().setCurrUserId(7L);
        GaapDifferenceTask task = new GaapDifferenceTask();
        task.setTaskId("batch-1");
        Map<String, Object> params = params(singletonList(org.getLong("id")));
        task.execute(RequestContext.get(), params);

        // This run's task is the last one the monitor recorded.
        Map<String, Object> created = last(MONITOR.getCreatedTasks());
        assertEquals(asList("itp", "GaapDifferenceTask", "kd.taxc.itp.business.task.GaapDifferenceTask", "2XPYDNLL2WZH", "2", "batch-1", 7L),
                values(created, "appid", "taskName", "taskClassName", "taskdefineId", "executeType", "taskId", "operater"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> subs = (List<Map<String, Object>>) created.get("subTasks");
        assertEquals(1, subs.size());
        // The sub-task's skssqq is kjqj parsed to a date, and its businessParams equal the batch
        // task's params.
        assertEquals(asList("GappDifferenceInfoTask", "kd.taxc.itp.business.task.GappDifferenceInfoTask", "2XQ+1WYTB9YN", 7L,
                DateUtils.stringToDate("2024-03-01"), params, "true"),
                values(subs.get(0), "taskName", "taskClassName", "taskdefineId", "operater", "skssqq", "businessParams", "state"));
        // Two stored rows show that the monitor ran the sub-task at once.
        assertEquals(2, rows().size());
    }

    @Test
    void infoTaskStoresGroupLocalAndDifferencePerGroupSubjectAndReports() {
        GappDifferenceInfoTask task = new GappDifferenceInfoTask();
        task.setTaskId("sub-1");
        // Org P has no account set, so it gives no header.
        Map<String, Object> params = params(asList(org.getLong("id"), store("bos_org", "number", "P").getLong("id")));
        params.put("taskSerialNumber", "S1");
        task.execute(RequestContext.get(), params);

        DynamicObjectCollection headers = QueryServiceHelper.query("itp_gaap_difference", "org,kjnd,billno,groupaccount,localaccount,billstatus", null);
        assertEquals(1, headers.size());
        // The bill number comes from the entity name plus a sequence, and the header is stored
        // with status "A".
        assertEquals(asList(org.getLong("id"), DateUtils.stringToDate("2024-03-01"), "itp_gaap_difference-000001", "GROUP", "LOCAL", "A"),
                values(headers.get(0), "org", "kjnd", "billno", "groupaccount", "localaccount", "billstatus"));
        Map<String, String> expected = new TreeMap<>();
        expected.put("G1", "150 30 L1=70 L2=50");
        expected.put("G2", "10 -15 L3=25");
        assertEquals(expected, rows());
        // The task reports success to the monitor, echoing the serial number, its own task id and
        // the period start.
        assertEquals(asList("S1", "sub-1", "true", DateUtils.stringToDate("2024-03-01")),
                values(last(MONITOR.getTaskUpdates()), "taskSerialNumber", "taskid", "success", "skssqq"));
    }

    @Test
    void recalculationReplacesTheRowsWhileARunWithoutItKeepsThem() {
        // The first run stores G2 as −15 with L3 = 25.
        Map<String, Object> params = params(singletonList(org.getLong("id")));
        new GappDifferenceInfoTask().execute(RequestContext.get(), params);
        Object header = QueryServiceHelper.queryOne("itp_gaap_difference", "id", null).get("id");
        // Adds 5 to L3's local balance, making it 30.
        balance("L3", "LOCAL", "03", 5);

        // A second run without the recalculation flag leaves the existing rows unchanged.
        new GappDifferenceInfoTask().execute(RequestContext.get(), params);
        assertEquals("10 -15 L3=25", rows().get("G2"));

        // With the flag set, the rows are rebuilt from the new balances: G2 becomes 10 − 30 = −20,
        // while the header keeps its id and stays the only one.
        CreateGaapDifferences.createDifferencesDetails(org.getLong("id"), DateUtils.stringToDate("2024-03-01"), true);
        assertEquals(header, QueryServiceHelper.queryOne("itp_gaap_difference", "id", null).get("id"));
        assertEquals(1, QueryServiceHelper.query("itp_gaap_difference", "id", null).size());
        Map<String, String> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("150 30 L1=70 L2=50", rows.get("G1"));
        assertEquals("10 -20 L3=30", rows.get("G2"));
    }

    @Test
    void twoSubjectMapsOfTheAccountSetGiveOneRowPerGroupSubject() {
        // A second enabled subject map adds G3 against L4, and its row joins the same header: 40 −
        // 15 = 25.
        accounts("G3:GT", "L4:LT");
        subjectMap("G3:L4");
        balance("G3", "GROUP", "03", 40);
        balance("L4", "LOCAL", "03", 15);
        new GappDifferenceInfoTask().execute(RequestContext.get(), params(singletonList(org.getLong("id"))));

        assertEquals(3, QueryServiceHelper.query("itp_gaap_difference_info", "id", null).size());
        Map<String, String> expected = new TreeMap<>();
        expected.put("G1", "150 30 L1=70 L2=50");
        expected.put("G2", "10 -15 L3=25");
        expected.put("G3", "40 25 L4=15");
        assertEquals(expected, rows());
    }

    @Test
    void aRefusedSaveOfTheRowsFailsTheTaskInsteadOfReportingSuccess() {
        // The entity's metadata properties: "op.save" names a plugin class run on save. It is
        // removed in finally so later tests save normally.
        Properties meta = AppMetadata.get("itp_gaap_difference_info");
        meta.setProperty("op.save", RefuseAll.class.getName());
        int updates = MONITOR.getTaskUpdates().size();
        try {
            assertThrows(KDException.class, () -> new GappDifferenceInfoTask().execute(RequestContext.get(), params(singletonList(org.getLong("id")))));
        } finally {
            meta.remove("op.save");
        }
        // The failing run records no task update, so no success is reported for it.
        assertEquals(updates, MONITOR.getTaskUpdates().size());
    }

    /** A save validator that refuses every object, as a failing save does. */
    public static class RefuseAll extends AbstractOperationServicePlugIn {
        /**
         * Registers a validator that adds an error to every entity being saved, so the whole save
         * fails.
         */
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity d : dataEntities) {
                        addErrorMessage(d, "refused");
                    }
                }
            });
        }
    }

    /**
     * A spec "G1.G101:GT" stores number G101, long number G1.G101, parent G1 and table GT. The
     * parent is looked up by the first segment only, so it must be listed earlier and trees have
     * one level.
     */
    private void accounts(String... specs) {
        for (String a : specs) {
            String longNumber = a.substring(0, a.indexOf(':'));
            String number = longNumber.substring(longNumber.lastIndexOf('.') + 1);
            DynamicObject parent = longNumber.contains(".") ? accounts.get(longNumber.substring(0, longNumber.indexOf('.'))) : null;
            accounts.put(number, store("tdm_account", "number", number, "longnumber", longNumber, "parent", parent,
                    "accounttable", a.substring(a.indexOf(':') + 1), "org", org.getPkValue(), "enable", true));
        }
    }

    /** An enabled subject map GT -> LT with these "group:local" rows over the closing balance. */
    private void subjectMap(String... pairs) {
        // Each row of the map compares the closing-balance field of tdm_balance_new.
        DynamicObject form = store("tctb_custom_datasource", "entityname", "tdm_balance_new");
        DynamicObject field = store("tctb_datasource_entry", "fieldname", "closinglocalcurrency");
        DynamicObject map = store("itp_gaap_subject", "enable", true, "groupsubjects", "GT", "localsubjects", "LT");
        for (String pair : pairs) {
            DynamicObject row = map.getDynamicObjectCollection("entryentity").addNew();
            // The split takes the first two characters and everything after the colon, so group
            // numbers must be two characters long: "G1:L2" gives G1 and L2.
            row.set("groupsubjectsid", accounts.get(pair.substring(0, 2)));
            row.set("localsubjectsid", accounts.get(pair.substring(3)));
            row.set("compareform", form);
            row.set("comparefield", field);
        }
        SaveServiceHelper.save(new DynamicObject[]{map});
    }

    private static Map<String, Object> params(List<Long> orgIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgIds", orgIds);
        // Period start as text; the tasks turn it into the 2024-03-01 seen as skssqq and kjnd.
        params.put("kjqj", "2024-03-01");
        return params;
    }

    /** Difference rows by group subject number: "group difference local=amount ...". */
    private Map<String, String> rows() {
        // Inverts the account map, because info rows reference accounts by id.
        Map<String, String> numbers = new HashMap<>();
        accounts.forEach((n, a) -> numbers.put(a.getString("id"), n));
        Map<String, String> out = new TreeMap<>();
        // Loads the info rows of the header found by queryOne without a filter, so the rendering
        // assumes a single header.
        for (DynamicObject info : BusinessDataServiceHelper.load("itp_gaap_difference_info", "id", new QFilter[]{
                new QFilter("gid", "=", QueryServiceHelper.queryOne("itp_gaap_difference", "id", null).get("id"))})) {
            // toPlainString keeps amounts such as 150 free of exponent notation, so the strings
            // compare exactly.
            StringBuilder s = new StringBuilder(info.getBigDecimal("groupaccountvalue").toPlainString())
                    .append(' ').append(info.getBigDecimal("gaapdifference").toPlainString());
            for (DynamicObject local : info.getDynamicObjectCollection("entryentity")) {
                s.append(' ').append(numbers.get(local.getString("localsubjectsid"))).append('=')
                        .append(local.getBigDecimal("localaccountvalue").toPlainString());
            }
            out.put(numbers.get(info.getString("groupsubjectsid")), s.toString());
        }
        return out;
    }

    /**
     * One balance record per account, book type and period of 2024, with each amount as its own
     * entry row. G1's 60 and 40 show that the task sums these rows.
     */
    private void balance(String account, String book, String period, int... amounts) {
        DynamicObject o = store("tdm_balance_new", "org", org.getPkValue(), "accountyear", "2024", "accountperiod", period,
                "balance", accounts.get(account), "accountbookstype", book);
        for (int amount : amounts) {
            o.getDynamicObjectCollection("entryentity").addNew().set("subclosinglocalcurrency", BigDecimal.valueOf(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /**
     * Values are returned in key order, with null for a missing key.
     */
    private static List<Object> values(Map<String, Object> map, String... keys) {
        List<Object> out = new java.util.ArrayList<>();
        for (String k : keys) {
            out.add(map.get(k));
        }
        return out;
    }

    private static List<Object> values(DynamicObject o, String... keys) {
        List<Object> out = new java.util.ArrayList<>();
        for (String k : keys) {
            out.add(o.get(k));
        }
        return out;
    }

    private static <T> T last(List<T> list) {
        // An empty list fails the assertion here instead of raising an index error.
        assertTrue(!list.isEmpty());
        return list.get(list.size() - 1);
    }
}
