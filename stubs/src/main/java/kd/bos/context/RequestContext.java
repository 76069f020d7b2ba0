// Stand-in for the Kingdee Cosmic platform (kd.bos): the current request (user, org, language). One per JVM here;
// the project never sets it, so tests/hosts set user and org through the stand-in-only setters.
package kd.bos.context;

import java.util.Locale;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;
    private Locale lang = Locale.SIMPLIFIED_CHINESE;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Locale getLang() {
        return lang;
    }

    /** Stand-in only. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** Stand-in only. */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
