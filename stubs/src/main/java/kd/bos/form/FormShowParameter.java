// Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters a form is shown with (form id, caption, custom params, close callback).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.AppMetadata;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String appId;
    private Object pkId;
    private boolean showTitle = true;
    private Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getAppId() { return appId != null || formId == null ? appId : AppMetadata.get(formId).getProperty("app"); }
    public void setAppId(String appId) { this.appId = appId; }
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams == null ? new HashMap<>() : customParams; }
    public Object getCustomParam(String key) { return customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public OpenStyle getOpenStyle() { return openStyle; }

    public FormConfig getFormConfig() {
        String name = formId == null ? null : AppMetadata.get(formId).getProperty("name");
        return new FormConfig(getAppId(), caption != null ? caption : name);
    }
}
