// Stand-in for the Kingdee Cosmic platform (kd.bos): base of import plug-ins, and (stand-in only) the platform's batch import
// that calls them. The import offers the imported entity's header fields as override keys (getOverrideFieldsConfig) and saves
// the rows through the entity's save operation (option variable importtype), in batches of getBatchImportSize() rows when
// isForceBatch(), else in one batch; with importtype "override" a row takes the id of the stored record that has the same
// value of the chosen override field.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {
    private String entityNumber;

    /** Stand-in only: the import host tells the plug-in the entity it imports into. */
    public void initialize(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityNumber).getFields().values()) {
            ComboItem item = new ComboItem();
            item.setValue(p.getName());
            item.setCaption(p.getDisplayName());
            items.add(item);
        }
        return items;
    }

    protected boolean isForceBatch() { return false; }

    protected int getBatchImportSize() { return 0; }

    /** Stand-in only: imports the rows ("new", or "override" by a field the plug-in offers); one result per batch. */
    public List<OperationResult> importData(String importType, String overrideField, DynamicObject... rows) {
        boolean override = "override".equals(importType);
        if (override && getOverrideFieldsConfig().stream().noneMatch(i -> i.getValue().equals(overrideField))) {
            throw new IllegalArgumentException("not an override field: " + overrideField);
        }
        int size = isForceBatch() && getBatchImportSize() > 0 ? getBatchImportSize() : Math.max(rows.length, 1);
        List<OperationResult> results = new ArrayList<>();
        for (int from = 0; from < rows.length; from += size) {
            DynamicObject[] batch = Arrays.copyOfRange(rows, from, Math.min(rows.length, from + size));
            if (override) {
                for (DynamicObject row : batch) {
                    DynamicObject old = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter(overrideField, "=", row.get(overrideField)).toArray());
                    if (old != null) {
                        row.set("id", old.get("id"));
                    }
                }
            }
            OperateOption option = OperateOption.create();
            option.getVariables().put("importtype", importType);
            results.add(OperationServiceHelper.executeOperate("save", entityNumber, batch, option));
        }
        return results;
    }
}
