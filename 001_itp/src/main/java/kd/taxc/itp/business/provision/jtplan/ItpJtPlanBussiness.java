/*
 * Looks up provision share plans for organizations and reduces them to a map keyed by tax system,
 * tax area, tax type, cycle and account set type, each key holding the requested organizations the
 * plan covers. The two map builders differ in how plans are fetched: one filters by category and a
 * date range, the other by organization alone. The querySharePlanByOrgIdsAndTaxsystemZt overloads
 * scan such a map for a key matching a tax system, tax type and account set type and return its
 * area and cycle. The getProvisionTaxareagroup and getProvisionPeriod overloads read that area or
 * cycle for a single organization. preTaxPeriod separately turns a cycle string into a start and
 * end date.
 */
package kd.taxc.itp.business.provision.jtplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds only static helpers and no state, so nothing is cached between calls and each lookup
 * queries the plan service again.
 */
public class ItpJtPlanBussiness {



    /**
     * 按组织、税制、所得种类及期间获取计提拆分计划
     */
    public static Map<String, Set<Long>> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, long taxsystemId,Long categoryId, Date startDate, Date endDate) {
        // Returned empty, not null, when either date is missing or the service gives nothing, so
        // callers only need to test for emptiness.
        Map<String, Set<Long>> planMap=new HashMap<>(12);
        if (ObjectUtils.isEmpty(startDate)||ObjectUtils.isEmpty(endDate)){
            return planMap;
        }
        TaxResult<DynamicObjectCollection> querySharePlan = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(orgIds,categoryId,taxsystemId,startDate,endDate);
        // A failed result, or success with no data, falls through to the empty map.
        if (ObjectUtils.isNotEmpty(querySharePlan)&&querySharePlan.isSuccess()&&ObjectUtils.isNotEmpty(querySharePlan.getData())){
            DynamicObjectCollection sharePlans =querySharePlan.getData();
            for (DynamicObject sharePlan : sharePlans) {
                // 组织
                DynamicObjectCollection orgentity =sharePlan.getDynamicObjectCollection("orgentity");
                List<Long> orgs=new ArrayList<>(8);
                // Only organizations that are both on the plan and in the requested list are kept,
                // so the key sets never hold ids the caller did not ask for.
                for (DynamicObject org:orgentity) {
                    if (orgIds.contains(org.getDynamicObject("org").getLong("id"))){
                        orgs.add(org.getDynamicObject("org").getLong("id"));
                    }
                }
                // 计提规则
                DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
                for (DynamicObject rule: ruleentity) {
                    DynamicObject plan = rule.getDynamicObject("rule");
                    // Rule rows without a linked rule are skipped.
                    if (ObjectUtils.isEmpty(plan)){
                        continue;
                    }
                    // 账套类型
                    String booktype = plan.getString("booktype");
                    List<String> accountsettypes=new ArrayList<>(8);
                    if (EmptyCheckUtils.isNotEmpty(booktype)){
                        // booktype packs several types into one string: its first and last
                        // characters are cut off and the rest is split on commas, with empty
                        // pieces dropped. For example ',A,B,' gives A and B, while a booktype that
                        // yields no types adds no keys for this rule.
                        String[] split = booktype.substring(1, booktype.length() - 1).split(",");
                        Arrays.stream(split).forEach(type->{
                            if (EmptyCheckUtils.isNotEmpty(type)){
                                accountsettypes.add(type);
                            }
                        });
                    }
                    for (String accountsettype:accountsettypes) {
                        String taxsystem = plan.getString("taxsystem.id");
                        String taxarea = plan.getString("taxarea.id");
                        String taxtype = plan.getString("taxtype.id");
                        String cycle = plan.getString("cycle");
                        // The key order taxsystem-taxarea-taxtype-cycle-accountsettype is what the
                        // matching methods rely on when they split on '-' and read positions 0, 2
                        // and 4.
                        String planMapKey =String.format("%s-%s-%s-%s-%s",taxsystem,taxarea,taxtype,cycle,accountsettype);
                        // Rules from different plans that produce the same key share one set, so
                        // their organizations are merged without duplicates.
                        Set<Long> planOrgs = planMap.computeIfAbsent(planMapKey, d -> new HashSet<>());
                        planOrgs.addAll(orgs);
                    }
                }
            }
        }
        return planMap;
    }


    /**
     * 按组织获取计提拆分计划
     */
    public static  Map<String, Set<Long>> querySharePlanByOrgIds( List<Long> orgList) {
        Map<String, Set<Long>> planMap=new HashMap<>(12);
        // Builds the map the same way as above but with no date or category filter and no check on
        // missing dates; the service result's data is read without checking success.
        List<DynamicObject> sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIds(orgList).getData();
        if (ObjectUtils.isEmpty(sharePlans)){
            return planMap;
        }
        for (DynamicObject sharePlan : sharePlans) {
            // 组织
            DynamicObjectCollection orgentity =sharePlan.getDynamicObjectCollection("orgentity");
            List<Long> orgs=new ArrayList<>(8);
            for (DynamicObject org:orgentity) {
                if (orgList.contains(org.getDynamicObject("org").getLong("id"))){
                    orgs.add(org.getDynamicObject("org").getLong("id"));
                }
            }
            // 计提规则
            DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
            for (DynamicObject rule: ruleentity) {
                DynamicObject plan = rule.getDynamicObject("rule");
                if (ObjectUtils.isEmpty(plan)){
                    continue;
                }
                // 账套类型
                String booktype = plan.getString("booktype");
                List<String> accountsettypes=new ArrayList<>(8);
                if (EmptyCheckUtils.isNotEmpty(booktype)){
                    String[] split = booktype.substring(1, booktype.length() - 1).split(",");
                    Arrays.stream(split).forEach(type->{
                        if (EmptyCheckUtils.isNotEmpty(type)){
                            accountsettypes.add(type);
                        }
                    });
                }
                for (String accountsettype:accountsettypes) {
                    String taxsystem = plan.getString("taxsystem.id");
                    String taxarea = plan.getString("taxarea.id");
                    String taxtype = plan.getString("taxtype.id");
                    String cycle = plan.getString("cycle");
                    String planMapKey =String.format("%s-%s-%s-%s-%s",taxsystem,taxarea,taxtype,cycle,accountsettype);
                    Set<Long> planOrgs = planMap.computeIfAbsent(planMapKey, d -> new HashSet<>());
                    planOrgs.addAll(orgs);
                }
            }
        }
        return planMap;
    }

    /**
     *
     * @param orgList   组织列表
     * @param taxsystemId 税制id
     * @param taxtype   税种id
     * @param zt 账套类型
     * @param startDate 所属期起
     * @param endDate   所属期止
     * @return 地区与周期
     */
    public static List<String> querySharePlanByOrgIdsAndTaxsystemZt(List<Long> orgList, long taxsystemId,String taxtype,String zt,Date startDate,Date endDate) {
        List<String> resultList=new ArrayList<>(2);

        // taxtype is parsed as a number and sent as the category id of the dated lookup.
        Map<String, Set<Long>> sharePlanByOrgIds = queryProvisionSharePlanByOrgIdsAndCategoryId(orgList, taxsystemId,Long.valueOf(taxtype),startDate,endDate);
        if (ObjectUtils.isEmpty(sharePlanByOrgIds)){
            return resultList;
        }
        // HashMap iteration order is unspecified, so if several keys match with different areas or
        // cycles, which one is returned is not fixed.
        Iterator<Map.Entry<String, Set<Long>>> iterator = sharePlanByOrgIds.entrySet().iterator();
        while (iterator.hasNext()){
           Map.Entry<String, Set<Long>> next = iterator.next();
            String nextKey = next.getKey();
            // 税制-地区-税种-周期-账套类型
            String[] split = nextKey.split("-");
            // Comparisons ignore case; a match contributes the area at position 1 and the cycle at
            // position 3.
            if (String.valueOf(taxsystemId).equalsIgnoreCase(split[0])&&taxtype.equalsIgnoreCase(split[2])&&zt.equalsIgnoreCase(split[4])){
                resultList.add(split[1]);
                resultList.add(split[3]);
                // Stops at the first match, so the list is either empty or holds exactly the area
                // followed by the cycle.
                break;
            }
        }
        return resultList;
    }

    /**
     *
     * @param orgList   组织列表
     * @param taxsystemId 税制id
     * @param zt 所得账套类型
     * @param taxtype   税种id
     * @return 地区与周期
     */
    public static List<String> querySharePlanByOrgIdsAndTaxsystemZt(List<Long> orgList, long taxsystemId, String zt,String taxtype) {
        List<String> resultList=new ArrayList<>(2);
        // Uses the unfiltered plan lookup, so plans for any period or category can match here.
        Map<String, Set<Long>> sharePlanByOrgIds = querySharePlanByOrgIds(orgList);
        if (ObjectUtils.isEmpty(sharePlanByOrgIds)){
            return resultList;
        }
        Iterator<Map.Entry<String, Set<Long>>> iterator = sharePlanByOrgIds.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Set<Long>> next = iterator.next();
            String nextKey = next.getKey();
            // 税制-地区-税种-周期-账套类型
            String[] split = nextKey.split("-");
            if (String.valueOf(taxsystemId).equalsIgnoreCase(split[0])&&taxtype.equalsIgnoreCase(split[2])&&zt.equalsIgnoreCase(split[4])){
                resultList.add(split[1]);
                resultList.add(split[3]);
                break;
            }
        }
        return resultList;
    }

    /**
     *
     * @param orgId  组织id
     * @param taxationsysId 税制
     * @param categoryId  所得种类
     * @param zt 所得账套类型
     * @return 地区，未匹配时返回默认值
     */
    public static String getProvisionTaxareagroup(Long orgId, Long taxationsysId, Long categoryId, String zt, Date skssqq, Date skssqz) {
        if (ObjectUtils.isEmpty(orgId)||ObjectUtils.isEmpty(taxationsysId)||ObjectUtils.isEmpty(categoryId)||ObjectUtils.isEmpty(zt)||ObjectUtils.isEmpty(skssqq)||ObjectUtils.isEmpty(skssqz)){
            return "0";
        }
        // categoryId is passed in the taxtype slot of the dated overload.
        List<String> jtPlanList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(orgId), taxationsysId, categoryId.toString(),zt,skssqq,skssqz);
        if (ObjectUtils.isNotEmpty(jtPlanList)){
            // Element 0 of the match is the tax area.
            return jtPlanList.get(0);
        }
        // With no matching plan, tax system id 1 gets a fixed area id string and every other
        // system gets "0".
        if (taxationsysId==1){
            return "1708040530098667520";
        }
        return "0";
    }

    /**
     *
     * @param orgId  组织id
     * @param taxationsysId 税制
     * @param zt 所得账套类型
     * @return 地区，未匹配时返回默认值
     */
    public static String getProvisionTaxareagroup(Long orgId, Long taxationsysId, String zt) {
        if (ObjectUtils.isEmpty(orgId)||ObjectUtils.isEmpty(taxationsysId)||ObjectUtils.isEmpty(zt)){
            return "0";
        }
        // The tax type is fixed to "3" for this lookup.
        List<String> jtPlanList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(orgId), taxationsysId,zt,"3");
        if (ObjectUtils.isNotEmpty(jtPlanList)){
            return jtPlanList.get(0);
        }
        if (taxationsysId==1){
            return "1708040530098667520";
        }
        return "0";
    }

    /**
     * Returns the cycle, element 1 of the match, for one organization with tax type "3", or null
     * when an argument is missing or no plan matches; unlike the area lookups there is no default.
     */
    public static String getProvisionPeriod(Long orgId, Long taxationsysId, String zt){
        if (ObjectUtils.isEmpty(orgId)||ObjectUtils.isEmpty(taxationsysId)||ObjectUtils.isEmpty(zt)){
            return null;
        }
        List<String> jtPlanList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(orgId), taxationsysId,zt,"3");
        if (ObjectUtils.isNotEmpty(jtPlanList)){
            return jtPlanList.get(1);
        }
        return null;
    }

    /**
     * Dated variant of the cycle lookup: it filters plans by taxtype as the category and by the
     * period skssqq to skssqz, and returns null on any missing argument or when nothing matches.
     */
    public static String getProvisionPeriod(Long orgId, Long taxationsysId, Long taxtype, String zt, Date skssqq, Date skssqz) {
        if (ObjectUtils.isEmpty(orgId)||ObjectUtils.isEmpty(taxationsysId)||ObjectUtils.isEmpty(taxtype)||ObjectUtils.isEmpty(zt)||ObjectUtils.isEmpty(skssqq)||ObjectUtils.isEmpty(skssqz)){
            return null;
        }
        List<String> jtPlanList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(orgId), taxationsysId, taxtype.toString(),zt,skssqq,skssqz);
        if (ObjectUtils.isNotEmpty(jtPlanList)){
            return jtPlanList.get(1);
        }
        return null;
    }

    /**
     * 计提周期
     */
    public  static Map<String,Date> preTaxPeriod(String provisionPeriod, Date now) {
        Map<String,Date> result=new HashMap<>();
        // The month before now, used only by the monthly branch.
        Date xtqDate = DateUtils.addMonth(now, -1);
        Date startDate;
        Date endDate;
        // 计提周期：按季度，取上一季度
        if ("season".equals(provisionPeriod)){
            Date date = DateUtils.addMonth(now, -3);
            startDate = DateUtils.getFirstDateOfSeason(date);
            endDate = DateUtils.getLastDateOfSeason(date);
        }else if ("year".equals(provisionPeriod)){
            // 计提周期：按年，取当年
            startDate = DateUtils.getFirstDateOfYear(now);
            endDate = DateUtils.getLastDateOfYear(now);
        }
        else {
            // 计提周期：按月，取上月的属期起至属期止
            startDate = DateUtils.getFirstDateOfMonth(xtqDate);
            // Any cycle other than season or year, including null, is treated as monthly; the end
            // is the last date of last month passed through getDayFirst.
            endDate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(xtqDate));
        }

        // Callers read the bounds by the keys startDate and endDate.
        result.put("startDate",startDate);
        result.put("endDate",endDate);
        return result;
    }
}
