// Stand-in for the Kingdee Cosmic platform (kd.bos): stand-in-only runner of an entity operation, used by OperationServiceHelper
// and the form host. It runs the op plug-ins registered in app metadata (metadata/<entity>.properties, op.<opKey>=classes) in order:
// onPreparePropertys, onAddValidators (then the validators; an entity with an error drops out, the others go on; the errors
// stand in the same result, which succeeds only when none failed), beforeExecuteOperationTransaction (cancel honoured),
// beginOperationTransaction, the op's own effect (save: SaveServiceHelper.save; delete: DeleteServiceHelper.delete by ids;
// enable: enable set to "1", then saved; other keys: none), endOperationTransaction, afterExecuteOperationTransaction.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.metadata.AppMetadata;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationHost {
    public static OperationResult execute(String opKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : AppMetadata.list(entityNumber, "op." + opKey)) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                p.initialize(type, opt, result);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + name, e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(addValidators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator v : addValidators.getValidators()) {
            v.setDataEntities(extended);
            v.validate();
            ValidateResult vr = v.getValidateResult();
            if (!vr.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(vr);
                vr.getAllErrorInfo().forEach(e -> failed.add(e.getDataEntityIndex()));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        if (passed.isEmpty() && dataEntities.length > 0) {
            return finish(result, dataEntities, new DynamicObject[0]);
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, passed.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                String msg = before.getCancelMessage() == null ? "" : before.getCancelMessage();
                result.setMessage(msg);
                result.addErrorInfo(new OperateErrorInfo(null, "cancel", "", msg, ErrorLevel.Error));
                return finish(result, dataEntities, new DynamicObject[0]);
            }
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, before.getDataEntities());
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
        }
        // The save, delete or enable effect runs here with the begin and end hooks but outside any
        // database transaction, so an exception from a later plug-in leaves the stored change in
        // place, unlike the platform, where these steps share one transaction that is rolled back
        // on failure.
        DynamicObject[] done = begin.getDataEntities();
        if ("save".equals(opKey) && done.length > 0) {
            SaveServiceHelper.save(done);
        } else if ("delete".equals(opKey) && done.length > 0) {
            Object[] ids = new Object[done.length];
            for (int i = 0; i < done.length; i++) {
                ids[i] = done[i].getPkValue();
            }
            DeleteServiceHelper.delete(type, ids);
        } else if ("enable".equals(opKey) && done.length > 0) {
            for (DynamicObject o : done) {
                o.set("enable", "1");
            }
            SaveServiceHelper.save(done);
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, done);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(end);
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, end.getDataEntities());
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        return finish(result, dataEntities, after.getDataEntities());
    }

    /** Success ids are those of the entities that came through; success means no error was recorded. */
    private static OperationResult finish(OperationResult result, DynamicObject[] given, DynamicObject[] done) {
        for (DynamicObject o : given) {
            if (o.getPkValue() != null) {
                result.getBillNos().put(o.getPkValue(), o.containsProperty("billno") ? o.getString("billno") : null);
            }
        }
        for (DynamicObject o : done) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }
}
