// Stand-in for the tax base library kd.taxc.bdtaxr: stores the cell values it is handed as detail rows of the declare
// (detail table of the model; entryid = declare id, cellnumber, value), updating rows that already exist.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

public class DeclareReportSaveService {
    private final String modelId;

    public DeclareReportSaveService(String modelId) {
        this.modelId = modelId;
    }

    public void saveTeeData(DeclareRequestModel requestModel, Map<String, String> cells) {
        Object declareId = requestModel.getId();
        if (declareId == null || cells == null || cells.isEmpty()) {
            return;
        }
        String detailTable = MultiTableEnum.getMultiTableByModelNumber(modelId).getDeclareDetailTabled();
        Map<String, DynamicObject> existing = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(detailTable, "id,entryid,cellnumber,value",
                new QFilter[]{new QFilter("entryid", "=", declareId)})) {
            existing.put(row.getString("cellnumber"), row);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            DynamicObject row = existing.get(cell.getKey());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(detailTable);
                row.set("entryid", declareId);
                row.set("cellnumber", cell.getKey());
            }
            row.set("value", cell.getValue());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
