// Stand-in for the Kingdee Cosmic platform (kd.bos): a form's configuration (app and caption from app metadata).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String appId;
    private final LocaleString caption;

    public FormConfig(String appId, String caption) {
        this.appId = appId;
        this.caption = new LocaleString(caption);
    }

    public String getAppId() { return appId; }
    public LocaleString getCaption() { return caption; }
}
