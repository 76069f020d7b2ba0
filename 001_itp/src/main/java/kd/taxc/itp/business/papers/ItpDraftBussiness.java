/*
 * Static query helpers for tax-period drafts and declarations. They look up a draft or declaration
 * by org and period, test whether a period overlaps existing records, and fetch the id of an
 * earlier declaration. They also match last year's audited simplified declarations against a
 * current draft. Each method builds QFilter conditions and hands them to BusinessDataServiceHelper
 * or QueryServiceHelper. No state is shared, so call order does not matter, and a miss comes back
 * as null, -1 or "-1" depending on the method.
 */
package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description:草稿业务函数
 */
public class ItpDraftBussiness {

    /**
     * 查询草稿信息存不存在
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param declareMainQueryParams
     * @return
     */
    public static DynamicObject queryDraftInfo(Long orgId, Date skssqq,Date skssqz,QFilter declareMainQueryParams) {
        QFilter defaultQfilter = new QFilter("org", QCP.equals, orgId);
        // The end date is passed through DateUtils.getDayFirst before matching, while the start
        // date is compared exactly as given.
        QFilter isexistfilter = new QFilter("skssqq", QCP.equals, skssqq).and("skssqz", QCP.equals, DateUtils.getDayFirst(skssqz));
        String declareMainTable = MultiTableEnum.TSD001.getDeclareMainTable();
        // Loads every sub field of the TSD001 main table, and the caller's declareMainQueryParams
        // is applied together with the org and period filters.
        return BusinessDataServiceHelper.loadSingle(declareMainTable, MetadataUtil.getAllSubFieldString(declareMainTable), new QFilter[]{defaultQfilter, declareMainQueryParams ,isexistfilter});
    }

    /**
     * Returns true when some row in table with the same org, template type, tax system, account
     * set type and adjust-period flag has a period that overlaps [sksqq, sksqz].
     */
    public static boolean isAnIntersection(String table,Long orgId,Long taxsystemId,Date sksqq,Date sksqz,String zt,String templateType,boolean isadjustperiod){
        QFilter defaultQfilter = new QFilter("org", QCP.equals, orgId)
                .and("templatetype", QCP.equals, templateType)
                .and("taxsystem", QCP.equals, taxsystemId)
                .and("accountsettype", QCP.equals, zt)
                .and("isadjustperiod", QCP.equals, isadjustperiod);
        // The three ranges are joined by OR: a row start inside the query range (q), a row
        // covering the whole range (q1), or a row end inside it (q2). For example, with a query of
        // Jan 1 to Mar 31, a row of Mar 1 to Jun 30 matches q, a row of Jan 1 to Dec 31 matches
        // q1, and a row of Dec 1 to Jan 15 matches q2.
        QFilter q = new QFilter("skssqq", ">=", sksqq).and("skssqq", "<=", sksqz);
        QFilter q1 = new QFilter("skssqq", "<=", sksqq).and("skssqz", ">=", sksqz);
        QFilter q2 = new QFilter("skssqz", ">=", sksqq).and("skssqz", "<=", sksqz);
        // The return values of or are not used; q itself is what goes into the query.
        q.or(q1);
        q.or(q2);
        boolean exists = QueryServiceHelper.exists(table, new QFilter[]{defaultQfilter,q});
        return exists;
    }

    /**
     * 查询草稿id
     * @param templatetype 模版类型
     * @param skssqq 当期开始时间
     * @param skssqz 当前结束时间
     * @param universalQfilter 其他维度过滤条件
     * @return 草稿id
     */
    public static long getDraftId(String templatetype,Date skssqq,Date skssqz,QFilter universalQfilter){
        QFilter qFilter = new QFilter("skssqq", QCP.equals, skssqq)
                .and("skssqz", QCP.equals, skssqz);
        if (ObjectUtils.isNotEmpty(universalQfilter)){
            // When a filter is supplied, the same period conditions are also added to the caller's
            // filter object.
            universalQfilter.and("skssqq", QCP.equals, skssqq)
                    .and("skssqz", QCP.equals, skssqz);
        }
        qFilter.and("templatetype", QCP.equals, templatetype);
        DynamicObject record  = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareMainTable(), "id", new QFilter[]{qFilter, universalQfilter});
        if (!ObjectUtils.isEmpty(record)){
            return record.getLong("id");
        }
        // -1 signals that no draft matches.
        return -1;
    }

    /**
     * 查询上期申报表ID
     * @param orgId
     * @param templateType
     * @param startDate
     * @param endDate
     * @param isadjustperiod
     * @param extendFilter
     * @return
     */
    public static String getPreSbbId(Long orgId, String templateType, Long taxSystemId, Date startDate, Date endDate, Boolean isadjustperiod, QFilter extendFilter) {
        // The end date, tax system and adjust flag are always required, but the start date is
        // matched only when it is non-null, so a null startDate accepts any start.
        QFilter declareMainFilter = new QFilter("org", QCP.equals, orgId).and(new QFilter("templatetype", QCP.equals, templateType)).and(new QFilter("skssqz", QCP.equals, endDate)).and(new QFilter("taxsystem", QCP.equals, taxSystemId)).and(new QFilter("isadjustperiod", QCP.equals, isadjustperiod));
        if(startDate != null)
            declareMainFilter.and(new QFilter("skssqq", QCP.equals, startDate));
        if(ObjectUtils.isNotEmpty(extendFilter))
            declareMainFilter = declareMainFilter.and(extendFilter);
        // Queries the fixed table "tpo_declare_main_tsd" and reads only the id.
        DynamicObject preMain = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", new QFilter[]{declareMainFilter});
        // The id comes back as a string, with "-1" when nothing is found.
        return preMain == null ? "-1" : preMain.getString("id");
    }

    /**
     * 判断申报表存不存在
     * @param maintable
     * @param orgid
     * @param type
     * @param startDate
     * @param endDate
     * @param qFilter 其他维度过滤条件
     * @return
     */
    public static DynamicObject checkRecordIsexist(String maintable, String orgid, String type, String startDate, String endDate,QFilter qFilter) {
        // Long.parseLong throws NumberFormatException when orgid is null or not numeric.
        DynamicObject dyo = YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate,qFilter);
        return dyo;
    }

    /**
     *上一年度申报表审核与本年度草稿对比
     * @param templateType
     * @param skssqz  申报时间
     * @param taxationsysId 税制
     * @param orgId
     * @param zttype
     * @param adjustStatus 整体调增(yes,no)
     * @param status 审核状态
     * @param draftId 本年度草稿id
     * @return
     */
    public static Map.Entry<Integer, DynamicObject> getAuditedDeclareThanDraft(String templateType,Date skssqz,Long taxationsysId,Long orgId,String zttype,String adjustStatus,String status,Long draftId){
        // Holds at most one entry, and it is used only to build the (count, record) pair that is
        // returned.
        HashMap<Integer, DynamicObject> map = new HashMap<>();
        // If the period end, tax system, org or account set type is empty, the method falls
        // through and returns null.
        if(!ObjectUtils.isEmpty(skssqz) && !ObjectUtils.isEmpty(taxationsysId) && !ObjectUtils.isEmpty(orgId) && !ObjectUtils.isEmpty(zttype)){
            //获取上年度的日期
            Date yearDate = DateUtils.addYear(skssqz,-1);

            //页面模版
            String template = "sdsjt_bd".equals(templateType) ? "jtysbbd_bd" : "jtysbbd_jt";
            //获取税制的简易申报表数据
            DynamicObject[] dataCollection = ProvisionDeclarationComparisonBusiness.getData(taxationsysId,
                    orgId, zttype,yearDate,template,status,adjustStatus.equals("yes") ? "yes" : "");
            // For an overall adjustment, the result pairs the total number of records with the one
            // whose first entry row has the given draftId. For example, 3 records with one match
            // give (3, record), and no match gives (0, null).
            if("yes".equals(adjustStatus)){//整体调增
                Optional<DynamicObject> dataOptional = Arrays.stream(dataCollection).filter(p -> p.getDynamicObjectCollection("entryentity").get(0).getLong("draftid") == draftId).findFirst();
                if(dataOptional.isPresent()){
                    map.put(dataCollection.length,dataOptional.get());
                }else{
                    map.put(0,null);
                }
                return map.entrySet().stream().findFirst().get();
            }
            // 剔除整体调增数据
            List<DynamicObject> dataList = new ArrayList<>(dataCollection.length);
            for (DynamicObject dynamicObject : dataCollection) {
                DynamicObjectCollection entryEntities = dynamicObject.getDynamicObjectCollection("entryentity");
                // Keeps records that have no entry rows or whose first entry row is marked "no"
                // for isadjuest, which drops the overall-adjustment records.
                if (entryEntities.isEmpty() || "no".equals(entryEntities.get(0).getString("isadjuest"))) {
                    dataList.add(dynamicObject);
                }
            }
            // If several records came back but only one remains, and that one is of comparison
            // type "sdbd", the result is (1, null).
            if((dataCollection.length > 1 && dataList.size() == 1) && "sdbd".equals(dataList.get(0).getString("comparisontype"))){
                map.put(1,null);
                return map.entrySet().stream().findFirst().get();
            }
            //获取合计比对数据
            DynamicObject data = null;
            // A single remaining record is used directly. With several, the first one of type
            // "hjbd" is chosen, and get() throws if none exists. With none, data stays null.
            if(dataList.size() == 1){
                data =  dataList.get(0);
            }else if(dataList.size() > 1 ){
                data =  dataList.stream().filter(o1 -> "hjbd".equals(o1.getString("comparisontype"))).findFirst().get();
            }
            // The key is the number of kept records, for example (0, null) when every record was
            // filtered out.
            map.put(dataList.size(),data);
            return map.entrySet().stream().findFirst().get();
        }
        return null;
    }
}
