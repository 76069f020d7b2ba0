// Stand-in for the Kingdee Cosmic platform (kd.bos): the view of an open form or list (what a person sees and does on it).
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();
    <T extends Control> T getControl(String key);
    FormShowParameter getFormShowParameter();
    IFormView getParentView();
    IFormView getView(String pageId);
    <T> T getService(Class<T> type);
    String getEntityId();
    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);
    void showErrorNotification(String message);
    void showTipNotification(String message);
    void showSuccessNotification(String message);
    void showSuccessNotification(String message, Integer showTime);
    void showOperationResult(OperationResult result);
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener callBack, Map<Integer, String> btnNames);

    void setEnable(Boolean enable, String... keys);
    void setVisible(Boolean visible, String... keys);
    void updateControlMetadata(String key, Map<String, Object> metadata);
    void updateView(String key);
    void invokeOperation(String operateKey);
    void close();
}
