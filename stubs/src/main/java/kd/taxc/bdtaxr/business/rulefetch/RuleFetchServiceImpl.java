// Stand-in for the tax base library kd.taxc.bdtaxr: keeps the trace of a rule fetch (one row per fetched cell) in the store.
package kd.taxc.bdtaxr.business.rulefetch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;

public class RuleFetchServiceImpl {
    public static final String CELL_ENTITY = "bdtaxr_rulefetch_cell";

    public void addCellData(RuleFetchMainDto ruleFetchMainDto) {
        List<DynamicObject> rows = new ArrayList<>();
        for (RuleFetchCellSummaryDto cell : ruleFetchMainDto.getRuleFetchCellSummaryList()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CELL_ENTITY);
            row.set("ruleid", cell.getRuleId());
            row.set("ruleitem", cell.getRuleItem());
            row.set("reportitem", cell.getReportItem());
            row.set("entrykey", cell.getFetchEntryentity());
            row.set("amount", cell.getAmount());
            row.set("originamount", cell.getOriginAmount());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
