/*
 * Calls the provision-bill micro-service as a host would. Two provision rows are serialised as a
 * JSON array string and dispatched to createTaxprovision of TaxprovisionService in the taxc cloud
 * and itp app, and the reply is printed.
 */
package kd.taxc.itp.example;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The README's example: plays the host and dispatches the provision-bill micro-service for two provision rows.
 */
public class CreateTaxprovisionExample {

    public static void main(String[] args) {
        // Dates are yyyy-MM-dd strings and totals are decimal strings; the second row carries a
        // negative total of -80.50.
        String json = "[{\"taxorg\":1001,\"accountorg\":1001,\"taxsystem\":1,\"taxtype\":3,\"provistonitem\":11,"
                + "\"startdate\":\"2026-01-01\",\"enddate\":\"2026-03-31\",\"entrydate\":\"2026-03-31\",\"coins\":1,\"total\":\"1250.00\","
                + "\"entitytype\":\"tpo_declare_main_tsd\",\"entitynumber\":\"JTDG-2026-Q1\",\"accountsettype\":\"集团账簿\",\"sourcedrafttype\":\"所得税计提底稿\"},"
                + "{\"taxorg\":1002,\"accountorg\":1002,\"taxsystem\":1,\"taxtype\":3,\"provistonitem\":12,"
                + "\"startdate\":\"2026-01-01\",\"enddate\":\"2026-03-31\",\"entrydate\":\"2026-03-31\",\"coins\":1,\"total\":\"-80.50\","
                + "\"entitytype\":\"tpo_declare_main_tsd\",\"entitynumber\":\"JTDG-2026-Q1-B\",\"accountsettype\":\"本地账簿\",\"sourcedrafttype\":\"所得税计提底稿\"}]";
        Object reply = DispatchServiceHelper.invokeBizService("taxc", "itp", "TaxprovisionService", "createTaxprovision", json);
        System.out.println(reply);
    }
}
