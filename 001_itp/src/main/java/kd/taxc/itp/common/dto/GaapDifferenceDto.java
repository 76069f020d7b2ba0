/*
 * Holds one row of the GAAP tax and accounting difference detail. A group account row carries its
 * local account rows in infos, and each of those rows is itself a GaapDifferenceDto, so one type
 * serves both levels. Every field starts as null and is set only through its setter, with no
 * checks and no defaults.
 */
package kd.taxc.itp.common.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * GAAP税会差异明细：集团科目（含对应的本地科目明细）
 */
public class GaapDifferenceDto {
    // 科目id
    private String id;
    // 科目编码
    private String number;
    // 对照数据源
    private String compareformId;
    /**
     * compareform sits beside compareformId but is set separately; nothing keeps the two in step,
     * so a caller that changes one must also update the other.
     */
    private String compareform;
    // 对照字段
    private String comparefieldId;
    /**
     * comparefield pairs with comparefieldId in the same way, and the class does not tie the two
     * together.
     */
    private String comparefield;
    // 集团科目表、本地科目表
    private String groupsubjects;
    private String localsubjects;
    // 本地科目明细
    private List<GaapDifferenceDto> infos;
    // 科目余额
    private BigDecimal account;
    // 税会差异
    private BigDecimal gaapdifference;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCompareformId() {
        return compareformId;
    }

    public void setCompareformId(String compareformId) {
        this.compareformId = compareformId;
    }

    public String getCompareform() {
        return compareform;
    }

    public void setCompareform(String compareform) {
        this.compareform = compareform;
    }

    public String getComparefieldId() {
        return comparefieldId;
    }

    public void setComparefieldId(String comparefieldId) {
        this.comparefieldId = comparefieldId;
    }

    public String getComparefield() {
        return comparefield;
    }

    public void setComparefield(String comparefield) {
        this.comparefield = comparefield;
    }

    public String getGroupsubjects() {
        return groupsubjects;
    }

    public void setGroupsubjects(String groupsubjects) {
        this.groupsubjects = groupsubjects;
    }

    public String getLocalsubjects() {
        return localsubjects;
    }

    public void setLocalsubjects(String localsubjects) {
        this.localsubjects = localsubjects;
    }

    public List<GaapDifferenceDto> getInfos() {
        return infos;
    }

    /**
     * Stores the caller's list reference as it is, so later changes to that list show through
     * getInfos. Null is accepted, and getInfos then returns null.
     */
    public void setInfos(List<GaapDifferenceDto> infos) {
        this.infos = infos;
    }

    /**
     * account starts as null, so code that sums balances over infos needs a null check before
     * calling BigDecimal methods on it.
     */
    public BigDecimal getAccount() {
        return account;
    }

    public void setAccount(BigDecimal account) {
        this.account = account;
    }

    /**
     * gaapdifference is also null until it is set, and the same null check applies when summing
     * it.
     */
    public BigDecimal getGaapdifference() {
        return gaapdifference;
    }

    public void setGaapdifference(BigDecimal gaapdifference) {
        this.gaapdifference = gaapdifference;
    }
}
