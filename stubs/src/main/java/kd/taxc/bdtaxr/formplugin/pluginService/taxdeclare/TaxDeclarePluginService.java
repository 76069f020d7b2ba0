// Stand-in for the tax base library kd.taxc.bdtaxr: declare-plugin services (new declare ids).
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import kd.bos.db.DB;

public class TaxDeclarePluginService {
    public static Long generateSBBId(String mainTable) {
        return DB.genLongId(mainTable);
    }
}
