// Stand-in for the tax base library kd.taxc.bdtaxr: delete operation of a declare list. Deletes the selected declare
// main records of the subclass's model and their detail rows, then lets the subclass delete its own tables.
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

public abstract class DeclareListDeleteOp extends AbstractOperationServicePlugIn {

    public abstract String getModelNumber();

    /** Deletes the subclass's own rows that belong to the deleted declares. */
    protected abstract void businessDelete(List<Object> ids);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject declare : e.getDataEntities()) {
            ids.add(declare.getPkValue());
        }
        if (ids.isEmpty()) {
            return;
        }
        MultiTableEnum table = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        DeleteServiceHelper.delete(table.getDeclareDetailTabled(), new QFilter[]{new QFilter("entryid", "in", ids)});
        DeleteServiceHelper.delete(table.getDeclareMainTable(), new QFilter[]{new QFilter("id", "in", ids)});
        businessDelete(ids);
    }
}
