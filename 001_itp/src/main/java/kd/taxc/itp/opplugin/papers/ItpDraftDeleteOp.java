/*
 * Adds a pre-delete check and the clean-up of linked rows to the inherited declaration-list
 * delete. The validator collects the ids of the selected drafts and looks up their comparison
 * records through ProvisionDeclarationComparisonBusiness. It rejects every draft whose record is
 * flagged as calibrated to the start of the year. businessDelete then removes rows tied by draftid
 * from two tables, and getModelNumber supplies the TSD001 model to the parent.
 */
package kd.taxc.itp.opplugin.papers;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;
import kd.taxc.itp.business.papers.ProvisionDeclarationComparisonBusiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 申报表列表删除
 */
public class ItpDraftDeleteOp extends DeclareListDeleteOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 已校准年初的底稿不允许删除
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // With nothing selected there is nothing to check, so no error is added and
                // deletion is not blocked here.
                if (ObjectUtils.isEmpty(dataEntities)) return;
                List<Long> idList = new ArrayList<>(12);
                for (ExtendedDataEntity objs : dataEntities) {
                    long id = objs.getDataEntity().getLong("id");
                    idList.add(id);
                }
                // One lookup covers all selected ids; if it returns nothing, no draft is
                // calibrated and the method returns without errors.
                DynamicObject[] adjustJtysbbdDraft = ProvisionDeclarationComparisonBusiness.getAdjustJtysbbdDraft(idList);
                if (ObjectUtils.isEmpty(adjustJtysbbdDraft)) return;
                List<Long> isAdjuestIdList = new ArrayList<>(12);
                for (DynamicObject obj : adjustJtysbbdDraft) {
                    // Only the first entry row of each record is read; a record with no entry rows
                    // counts as not calibrated. The check ignores case, so "YES" also blocks
                    // deletion.
                    if (ObjectUtils.isEmpty(obj.getDynamicObjectCollection("entryentity"))) continue;
                    if (!"yes".equalsIgnoreCase(obj.getDynamicObjectCollection("entryentity").get(0).getString("isadjuest")))
                        continue;
                    isAdjuestIdList.add(obj.getDynamicObjectCollection("entryentity").get(0).getLong("draftid"));
                }
                // Errors are attached per entity, so calibrated drafts are rejected while the rest
                // of the selection can still be deleted.
                for (ExtendedDataEntity obj : dataEntities) {
                    long id = obj.getDataEntity().getLong("id");
                    if (isAdjuestIdList.contains(id)) {
                        addErrorMessage(obj, ResManager.loadKDString("当前底稿已校准年初，不能删除，请先取消校准。", "ItpDraftDeleteOp_0", "taxc-itp-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    protected void businessDelete(List<Object> list) {
        // Both tables are filtered by the same draftid list, so each deleted draft loses its rows
        // in both.
        DeleteServiceHelper.delete("itp_draft_tab", new QFilter[]{new QFilter("draftid", "in", list)});
        DeleteServiceHelper.delete("itp_draft_etr", new QFilter[]{new QFilter("draftid", "in", list)});
    }
}
