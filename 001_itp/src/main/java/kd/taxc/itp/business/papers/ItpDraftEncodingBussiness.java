/*
 * Produces bill numbers for draft records through the platform code-rule service. createBillNumber
 * reuses the billno of a declaration already found by ItpDraftBussiness.checkRecordIsexist.
 * Otherwise createNumber derives a new number from the "itp_draft_query_list" rule, using the org
 * and period.
 */
package kd.taxc.itp.business.papers;

import java.util.Date;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description:草稿单据编号创建规则
 */
public class ItpDraftEncodingBussiness {

    /**
     * 创建草稿单据编号
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static String createNumber(Long orgId,Date startDate,Date endDate) {
        ICodeRuleService codeRuleService = (ICodeRuleService)ServiceFactory.getService(ICodeRuleService.class);
        // A transient object carries org and period only so that the code rule can evaluate its
        // inputs; it is never saved here.
        DynamicObject dynamicObject =BusinessDataServiceHelper.newDynamicObject("itp_draft_query_list");
        dynamicObject.set("org",orgId);
        dynamicObject.set("skssqq",startDate);
        dynamicObject.set("skssqz",endDate);
        // readNumber previews the next number for that object.
        String number = codeRuleService.readNumber("itp_draft_query_list", dynamicObject, null);
        DynamicObject obj =  BusinessDataServiceHelper.loadSingle("itp_draft_query_list", "id", new QFilter[]{new QFilter("billno", QCP.equals,number)});
        // 判断是否已经存在相同的编码
        if(obj != null) {
            // If the previewed number is already taken as a billno, getNumber consumes it and the
            // next number is previewed. The collision is checked only once.
            codeRuleService.getNumber("itp_draft_query_list", dynamicObject, null);
            number = codeRuleService.readNumber("itp_draft_query_list", dynamicObject, null);
        }
        return number;
    }

    /**
     * 创建单据编号
     * @param table 查询表
     * @param orgId 组织
     * @param templateType 申报模板类型
     * @param skssqq 申报起始日期
     * @param sksqz 申报结束日期
     * @param qFilter 其他过滤条件
     * @return
     */
    public static String createBillNumber(String table,String orgId,String templateType,String skssqq,String sksqz,QFilter qFilter) {
        // Returns an empty string when the org or either date is empty.
        if(ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(sksqz)){
            return "";
        }
        DynamicObject dynamicObject = ItpDraftBussiness.checkRecordIsexist(table, orgId,templateType,skssqq,sksqz,qFilter);
        String  cnumber = null;
        if(dynamicObject != null){
            cnumber = dynamicObject.getString("billno");
        }else{
            // The date strings are converted with DateUtils.stringToDate before a new number is
            // generated.
            cnumber = ItpDraftEncodingBussiness.createNumber(Long.parseLong(orgId),DateUtils.stringToDate(skssqq),DateUtils.stringToDate(sksqz));
        }
        return cnumber;
    }
}
