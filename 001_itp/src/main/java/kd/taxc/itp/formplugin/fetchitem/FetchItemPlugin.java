/*
 * Form plugin for a fetch item record. On load it enables the OK button only for users with edit
 * rights in the current org, and hides the button when the form is opened from itp_accessconfig.
 * It limits the parent picker to the chosen taxationsys and clears parent when taxationsys
 * changes. A save of a non-leaf item whose biztype changed is cancelled and replaced by a confirm
 * box. That box uses the callback id "save", which ties it to confirmCallBack; confirmCallBack
 * then saves through the operation service and closes the form on success.
 */
package kd.taxc.itp.formplugin.fetchitem;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.common.constant.PermItemConst;

/**
 * 取数项目
 */
public class FetchItemPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Makes this plugin the F7 listener of the parent field, so beforeF7Select runs before the
     * parent selection list opens.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit parentEdit = this.getControl("parent");
        parentEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New records start with taxationsys editable, while setSaveButton locks it on loaded
        // records.
        this.getView().setEnable(true, "taxationsys");
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        this.setSaveButton();
    }

    /**
     * 设置保存按钮的状态
     */
    private void setSaveButton() {
        Long userId = RequestContext.get().getCurrUserId();
        IFormView view = this.getView();
        String appNumber = view.getFormShowParameter().getAppId();
        AppMetadataCache.getAppInfo(appNumber).getId();
        // The OK button is enabled only when the current org is among the orgs where the user
        // holds the edit permission item; an empty list disables it.
        List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(this.getView(), PermItemConst.EDIT);
        boolean canEdit = allPermOrgs.contains(RequestContext.get().getOrgId());
        this.getView().setEnable(canEdit, "btnok");

        // A form shown from an itp_accessconfig view has the button hidden whatever the permission
        // check gave; getParentView is null for a form with no parent view, which skips this step.
        if (this.getView().getParentView() != null) {
            String parentEntityId = this.getView().getParentView().getEntityId();
            if ("itp_accessconfig".equalsIgnoreCase(parentEntityId)) {
                this.getView().setVisible(false, "btnok");
            }
        }

        // 该字段不允许编辑；
        this.getView().setEnable(false, "taxationsys");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("parent".equals(key)) {
            DynamicObject taxationsys = (DynamicObject) this.getModel().getValue("taxationsys");
            if (taxationsys != null) {
                // The same filter is added to both the list and the tree, so the picker offers
                // only parents within the same taxation system.
                QFilter filter = new QFilter("taxationsys", "=", taxationsys.getLong("id"));
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
                formShowParameter.getTreeFilterParameter().getQFilters().add(filter);
            } else {
                // With no taxation system there is nothing to filter by, so the picker is
                // cancelled with an error notification.
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写税收制度", "FetchItemPlugin_0", "taxc-itp-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("taxationsys".equals(name)) {
            // Clearing parent drops a value that was picked under the old taxation system's
            // filter.
            this.getModel().setValue("parent", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            // Unsaved records with no id, records not found in the database and leaf items all
            // save normally with no prompt.
            Object id = this.getModel().getValue("id");
            if (Objects.isNull(id)) {
                return;
            }
            QFilter idFilter = new QFilter("id", "=", id);
            DynamicObject dbFetchItem = QueryServiceHelper.queryOne("itp_fetchitem", "id,number,name,isleaf,biztype", new QFilter[]{idFilter});
            if (Objects.isNull(dbFetchItem)) {
                return;
            }
            // A null isleaf counts as a leaf, so such items also skip the prompt.
            boolean isLeaf = dbFetchItem.get("isleaf") == null ? true : dbFetchItem.getBoolean("isleaf");
            if (isLeaf) {
                return;
            }
            DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
            // An empty biztype compares as 0, so clearing the type on a non-leaf item that had one
            // also triggers the prompt.
            long bizTypeId = bizType == null ? 0L : bizType.getLong("id");
            if (bizTypeId != dbFetchItem.getLong("biztype")) {
                //弹出提示框
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("save", this);
                this.getView().showConfirm(ResManager.loadKDString("当前取数项目存在下级项目，更改业务类别会同步更新下级项目的业务类别，确定更改吗？", "FetchItemPlugin_2", "taxc-itp-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);

                // The original save is cancelled here; the record is saved only in
                // confirmCallBack, and only if the user confirms.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        //保存
        if ("save".equalsIgnoreCase(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            //调用保存操作
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // This server-side operation does not pass back through this form's beforeDoOperation,
            // so the prompt is not shown a second time.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "itp_fetchitem", new DynamicObject[]{dataEntity}, OperateOption.create());
            if (operationResult.isSuccess()) {
                //关闭表单
                this.getView().close();
            } else {
                // On failure the form stays open and the operation's messages are shown.
                this.getView().showOperationResult(operationResult);
            }
        }
    }
}
