/*
 * Holds the parameters of one query: an org id, a taxsystem id, the skssqq and skssqz dates, a
 * templatetype and an accounttype, plus two page caches, a cache key and a size. Fields are filled
 * either by the six-argument constructor or by the setters, and every getter returns the stored
 * value unchanged. All fields use boxed or reference types, so any of them can be null.
 */
package kd.taxc.itp.business.papers.adjust.vo;

import java.util.Date;

import kd.bos.form.IPageCache;

public class QueryBussinessVo {
    private Long orgId;
    private Long taxsystem;
    private Date skssqq;
    private Date skssqz;
    private String templatetype;
    private String accounttype;
    //子页面缓存
    private IPageCache childrenPagecache;
    //当前主页面缓存
    private IPageCache iPageCache;
    /**
     * Neither constructor assigns this; it stays null until setCacheKey is called.
     */
    private String cacheKey;
    /**
     * Boxed Integer, so it is null until setSize is called, and unboxing it to int before then
     * throws NullPointerException.
     */
    private Integer size;

    /**
     * Leaves every field null, so callers must fill the fields they need through the setters.
     */
    public QueryBussinessVo() {
    }

    /**
     * Sets only the six query fields; both page caches, cacheKey and size stay null here. Nothing
     * checks for null, or that skssqq is not after skssqz.
     */
    public QueryBussinessVo(Long orgId, Long taxsystem, Date skssqq, Date skssqz, String templatetype, String accounttype) {
        this.orgId = orgId;
        this.taxsystem = taxsystem;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templatetype = templatetype;
        this.accounttype = accounttype;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxsystem() {
        return taxsystem;
    }

    public void setTaxsystem(Long taxsystem) {
        this.taxsystem = taxsystem;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public String getAccounttype() {
        return accounttype;
    }

    public void setAccounttype(String accounttype) {
        this.accounttype = accounttype;
    }

    public IPageCache getChildrenPagecache() {
        return childrenPagecache;
    }

    public void setChildrenPagecache(IPageCache childrenPagecache) {
        this.childrenPagecache = childrenPagecache;
    }

    public IPageCache getiPageCache() {
        return iPageCache;
    }

    public void setiPageCache(IPageCache iPageCache) {
        this.iPageCache = iPageCache;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * Returns null when setSize was never called.
     */
    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
