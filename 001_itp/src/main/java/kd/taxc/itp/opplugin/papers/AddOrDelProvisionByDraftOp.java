/*
 * Handles two operations on provision drafts inside the operation transaction. For deletejtd, it
 * clears each draft's generated-business-document flag and document number in
 * tpo_declare_main_tsd, saves the drafts, and deletes the matching itp_proviston_taxes bills. For
 * newjtd, it asks GenerateProvisionBillServiceImpl to build bills and then marks the drafts that
 * succeeded as generated. In both branches, a draft that fails gets a fatal error in the operation
 * result and is removed from the data entities, so later stages of the operation see only the
 * successful drafts.
 */
package kd.taxc.itp.opplugin.papers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.itp.business.provision.impl.GenerateProvisionBillServiceImpl;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AddOrDelProvisionByDraftOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        if (StringUtils.equalsIgnoreCase(operationKey, "deletejtd")) {
            //将生成业务单据删除
            //1、更新状态
            DynamicObject[] dataEntities = args.getDataEntities();
            // The selected drafts are reloaded in full from tpo_declare_main_tsd by primary key,
            // and the flag reset is applied to those loaded copies.
            List<Object> idList = Arrays.stream(dataEntities).map(o -> o.getPkValue()).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("tpo_declare_main_tsd"));
            Arrays.stream(dynamicObjects).forEach(row -> {
                row.set("generatebusinessdoc", false);
                row.set("businessdocno", null);
            });
            // Only the records returned by save count as successful. Their ids, bill numbers and
            // template type names drive both the delete filter and the per-row check below.
            Object[] successResult = SaveServiceHelper.save(dynamicObjects);
            List<String> successDraftBillNoList = new ArrayList<>();
            Set<String> sourceDraftTypeList = new HashSet<>();
            List<DynamicObject> successObjs = new ArrayList<>();
            List<Long> successIdList = new ArrayList<>();
            Arrays.stream(successResult).forEach(o -> {
                successIdList.add(((DynamicObject) o).getLong("id"));
                successDraftBillNoList.add(((DynamicObject) o).getString("billno"));
                sourceDraftTypeList.add(((DynamicObject) o).getString("templatetype.name"));
            });
            QFilter billNoQ = new QFilter("entitynumber", "in", successDraftBillNoList);
            QFilter sourceDraftTypeQ = new QFilter("sourcedrafttype", "in", sourceDraftTypeList);
            QFilter entitytypeQ = new QFilter("entitytype", "=", "tpo_declare_main_tsd");
            // All three filters must hold, so only provision bills whose entity number, source
            // draft type and entity type match the successfully saved drafts are removed.
            DeleteServiceHelper.delete("itp_proviston_taxes", new QFilter[]{billNoQ, sourceDraftTypeQ, entitytypeQ});
            for (DynamicObject entity : dataEntities) {
                // For example, if three drafts are selected and two save, the third gets a fatal
                // "删除计提单失败" error and only the first two stay in the data entities.
                if (successIdList.contains(entity.getLong("id"))) {
                    successObjs.add(entity);
                } else {
                    String msg = String.format(ResManager.loadKDString("%s：删除计提单失败", "AddOrDelProvisionByDraftOp_0", "taxc-itp-opplugin", new Object[0]), entity.getString("billno"));
                    ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_Proviston_fail", ResManager.loadKDString("删除计提单", "AddOrDelProvisionByDraftOp_1", "taxc-itp-opplugin", new Object[0]), msg, ErrorLevel.FatalError);
                    this.operationResult.addErrorInfo(info);
                }
            }
            // Replacing the data entities drops the failed drafts from the rest of the operation.
            args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        } else if (StringUtils.equalsIgnoreCase(operationKey, "newjtd")) {
            //生成业务单据
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Long> draftIds = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
            GenerateProvisionBillServiceImpl service = new GenerateProvisionBillServiceImpl();
            // The result is keyed by success. The true entry holds the draft ids whose bills were
            // generated, and the false entry maps draft ids to a failure message.
            Map<Boolean, Map<Long, String>> resultMap = service.generateProvisionBill(draftIds);
            Set<Long> successDraftIdList = new HashSet<>();
            for (Map.Entry<Boolean, Map<Long, String>> entry : resultMap.entrySet()) {
                // Boolean keys allow at most one true entry, so the set ends up holding that
                // entry's draft ids, or stays empty if there is none.
                successDraftIdList = entry.getKey() ? entry.getValue().entrySet().stream().map(o -> o.getKey()).collect(Collectors.toSet()) : successDraftIdList;
            }
            List<DynamicObject> successDraftObjectList = new ArrayList<>();
            List<Long> saveSuccDraftId = new ArrayList<>();
            // When no bill was generated, nothing is loaded or saved, and every selected draft is
            // reported as failed below.
            if (ObjectUtils.isNotEmpty(successDraftIdList)) {
                // Drafts are reloaded using the entity type of the running operation, not a fixed
                // form name.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(successDraftIdList.toArray(), MetadataServiceHelper.getDataEntityType(billEntityType.getName()));
                Arrays.stream(dynamicObjects).forEach(row -> row.set("generatebusinessdoc", true));
                Object[] successResult = SaveServiceHelper.save(dynamicObjects);
                Arrays.stream(successResult).forEach(o -> saveSuccDraftId.add(((DynamicObject) o).getLong("id")));
            }
            for (DynamicObject rowObject : dataEntities) {
                Long draftId = rowObject.getLong("id");
                // A draft counts as a success only if its bill was generated and the flag save
                // returned it. A draft whose bill was generated but whose flag save failed is
                // still reported as failed.
                if (saveSuccDraftId.contains(rowObject.getLong("id"))) {
                    successDraftObjectList.add(rowObject);
                } else {
                    String title = ResManager.loadKDString("生成计提单", "AddOrDelProvisionByDraftOp_2", "taxc-itp-opplugin", new Object[0]);
                    String msg = String.format(ResManager.loadKDString("%s：生成计提单失败。", "AddOrDelProvisionByDraftOp_3", "taxc-itp-opplugin", new Object[0]), rowObject.getString("billno"));
                    Map<Long, String> failMap = resultMap.get(false);
                    // The service's own failure message is preferred, and the generic "生成计提单失败"
                    // text covers drafts that have no message.
                    if (ObjectUtils.isNotEmpty(failMap.get(draftId))) {
                        ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "generate_Proviston_fail", title, failMap.get(draftId), ErrorLevel.FatalError);
                        this.operationResult.addErrorInfo(info);
                    } else {
                        ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "generate_Proviston_fail", title, msg, ErrorLevel.FatalError);
                        this.operationResult.addErrorInfo(info);
                    }
                }
            }
            args.setDataEntities(successDraftObjectList.toArray(new DynamicObject[0]));
        }
    }
}
