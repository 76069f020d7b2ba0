/*
 * Loads comparison bills of entity "itp_accrualdec_than_list" through BusinessDataServiceHelper,
 * always with the same header and entry field list and sorted newest first by createtime. getData
 * matches one organisation, tax system, account set type and template type over the calendar year
 * containing yearDate. It adds bill status and entry adjust-flag conditions only when those
 * strings are non-empty. The two getAdjustJtysbbdDraft overloads instead find bills with an entry
 * pointing at one draft id, or at any id in a list, whose adjust flag is "yes".
 */
package kd.taxc.itp.business.papers;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

/**
 * 纳税申报比较底稿
 **/
public class ProvisionDeclarationComparisonBusiness {
    public static DynamicObject[] getData(Long taxSysId,Long orgId,String accountSetType,Date yearDate,String templateType,String status,String isadjuest){
        // The period bounds are compared with "=", so only bills whose skssqq and skssqz are
        // exactly the first and last day of that year match; a bill covering part of the year is
        // not returned.
        Date yearStartDate = DateUtils.getFirstDateOfYear(yearDate);
        Date yearLastDate = DateUtils.getLastDateOfYear(yearDate);
        QFilter queryFilter = new QFilter("org", "=", orgId).and("taxsystem", "=", taxSysId)
                .and("accountsettype", "=", accountSetType).and("skssqq", "=", yearStartDate)
                .and("skssqz", "=", yearLastDate).and("templatetype", "=", templateType);
        // A null or empty status leaves bill status unrestricted.
        if (StringUtil.isNotEmpty(status)){
            queryFilter = queryFilter.and("billstatus", "=", status);
        }
        if (StringUtil.isNotEmpty(isadjuest)){
            // An empty isadjuest adds no condition on the entries' adjust flag.
            queryFilter = queryFilter.and("entryentity.isadjuest", "=", isadjuest);
        }
        // Because of the "createtime desc" order, callers that take element 0 get the most
        // recently created matching bill.
        return BusinessDataServiceHelper.load("itp_accrualdec_than_list", "id,taxsystem,accountsettype,billno,billstatus,org,skssqq,skssqz,templatetype,remarks,comparisontype,entryentity.isadjuest,entryentity,entryentity.seq,entryentity.adjuestdate,entryentity.draftid", new QFilter[]{queryFilter}, "createtime desc");
    }

    public static DynamicObject[] getAdjustJtysbbdDraft(long id){
        // Only entries already marked "yes" count, so bills whose entry for this draft is
        // unadjusted are not returned.
        QFilter queryFilter = new QFilter("entryentity.draftid", "=", id).and("entryentity.isadjuest", "=", "yes");
        return BusinessDataServiceHelper.load("itp_accrualdec_than_list", "id,taxsystem,accountsettype,billno,billstatus,org,skssqq,skssqz,templatetype,remarks,comparisontype,entryentity.isadjuest,entryentity,entryentity.seq,entryentity.adjuestdate,entryentity.draftid", new QFilter[]{queryFilter}, "createtime desc");
    }

    public static DynamicObject[] getAdjustJtysbbdDraft(List<Long> idList){
        QFilter queryFilter = new QFilter("entryentity.draftid", "in", idList).and("entryentity.isadjuest", "=", "yes");
        return BusinessDataServiceHelper.load("itp_accrualdec_than_list", "id,taxsystem,accountsettype,billno,billstatus,org,skssqq,skssqz,templatetype,remarks,comparisontype,entryentity.isadjuest,entryentity,entryentity.seq,entryentity.adjuestdate,entryentity.draftid", new QFilter[]{queryFilter}, "createtime desc");
    }
}
