/*
 * Form for editing the remark on a provision working paper. On creation it shows the remark passed
 * in the caller's custom parameters. On the confirm operation it loads the declaration record
 * named by the sbbid parameter and logs the remark action. Only when the text differs from the
 * stored remark does it write the new remark along with the current time and user.
 */
package kd.taxc.itp.report.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 计提底稿备注
 */
public class ItpDraftRemarkPlugin extends AbstractFormPlugin {
    /**
     * Operation key that triggers saving; every other operation is ignored.
     */
    private static final String CONFIRM = "confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("remarks", customParams.get("remarks"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (CONFIRM.equals(evt.getOperateKey())) {
            //申报表
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(customParams.get("sbbid"), "tpo_declare_main_tsd");
            String remarks = (String) this.getModel().getValue("remarks");
            String remark = ResManager.loadKDString("备注", "ItpDraftRemarkPlugin_0", "taxc-itp-report", new Object[0]);
            if (ObjectUtils.isNotEmpty(dyo)) {
                // The log entry is written whenever the record exists, even if the remark is
                // unchanged.
                OperatorDialogUtils.operateDialog("sdsjt", "itp_effective_taxrate_rpt", remark, String.format(ResManager.loadKDString("计提底稿编号:%s,备注成功", "ItpDraftRemarkPlugin_1", "taxc-itp-report", new Object[0]), dyo.getString("billno")));
            }

            // Comparing first skips the save and the modify stamps when the user confirms without
            // changing the text; StringUtils.equals treats two nulls as equal.
            if (dyo != null && !StringUtils.equals(remarks, dyo.getString("remarks"))) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(1);
                dyo.set("remarks", remarks);
                dyo.set("modifytime", new Date());
                dyo.set("modifier", RequestContext.get().getCurrUserId());
                modifyDynamicObjects.add(dyo);
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
            }
        }
    }
}
