/*
 * Loads the enabled plans for not-yet-confirmed deferred income tax items and reshapes them for a
 * declaration period. The query methods filter plans by id, taxation system and organisation. The
 * other methods turn the loaded records into item-id lists, plan date ranges keyed by plan id, or
 * per-period plan maps holding "id", "date" and "fetchitems". calculateFetchitemsPlan takes that
 * per-period list, which comes from the startdate-ordered query, and sorts the requested items
 * into not-confirmed and confirmed for the current plan. It then records which items had the other
 * status in an earlier plan.
 */
package kd.taxc.itp.business.baseinfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 暂不确认的递延所得税项目方案
 *
 */
public class NotConfirmDysdsPlanBussiness {
    /**
     * 根据id获取
     *
     * @param idList
     * @return
     */
    public static DynamicObject[] queryNotConfirmDysdsPlanById(List<Long> idList) {
        QFilter qFilter = new QFilter("id", "in", idList);
        // Unlike the other queries, this one does not filter on the enable flag, so disabled plans
        // are returned too.
        return BusinessDataServiceHelper.load("itp_notconfirm_dysds_plan", "id,number,name,taxationsys,startdate,enddate,entryentity_item," +
          "entryentity_item.fetchitem,entryentity_org,entryentity_org.org", new QFilter[]{qFilter});
    }

    /**
     * 获取当前具体所得税申报业务流程下启用了方案组织的暂不确认方案
     * @param taxationsysIds
     * @return
     */
    public static DynamicObject[] queryNotConfirmDysdsPlanByTaxaTionsys(List<Long> taxationsysIds){
        // Loads only enabled plans in the given taxation systems, and requests no sort order.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        qFilter.and("taxationsys", "in", taxationsysIds);
        return BusinessDataServiceHelper.load("itp_notconfirm_dysds_plan", "id,number,name,taxationsys,startdate,enddate,entryentity_item," +
          "entryentity_item.fetchitem,entryentity_org,entryentity_org.org", new QFilter[]{qFilter});
    }

    /**
     * 获取当前组织当前具体所得税申报业务流程下启用了方案组织的暂不确认方案
     */
    public static DynamicObject[] queryNotConfirmDysdsPlanByOrgAndTaxaTionsys(Long orgId,Long taxationsysId) {
        // Matches plans whose organisation rows include orgId. Results come back sorted by
        // startdate, and the period methods below rely on this to find the latest plan.
        QFilter qFilter = new QFilter("entryentity_org.org", "in", Collections.singleton(orgId));
        qFilter.and("enable", "=", Boolean.TRUE);
        qFilter.and("taxationsys", "=", taxationsysId);
        return BusinessDataServiceHelper.load("itp_notconfirm_dysds_plan", "id,number,name,taxationsys,startdate,enddate,entryentity_item," +
          "entryentity_item.fetchitem,entryentity_org", new QFilter[]{qFilter},"startdate");
    }

    /**
     * 获取对应方案组织对应所属期中方案的暂不确认项目集合
     *
     * @param orgId
     * @param taxationsysId
     * @param start
     * @return
     */
    public static List<Long> queryNotConfirmDysdsPlanItemsByOrgAndPeriod(Long orgId, Long taxationsysId, Date start, Date end){
        List<Long> resultList = new ArrayList<>(12);
        // If orgId, taxationsysId or start is empty, the method returns the empty list without
        // querying.
        if (!ObjectUtils.isEmpty(orgId) && !ObjectUtils.isEmpty(taxationsysId) && !ObjectUtils.isEmpty(start)) {
            DynamicObject[] dynamicObjects = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanByOrgAndTaxaTionsys(orgId, taxationsysId);
            if (ObjectUtils.isNotEmpty(dynamicObjects)) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date startdate = dynamicObject.getDate("startdate");
                    Date enddate = dynamicObject.getDate("enddate");
                    // A plan counts when it has begun by start and either has no end date or ends
                    // on or after start. startdate must be set, or a NullPointerException is
                    // thrown here.
                    if (startdate.getTime() <= start.getTime() && (enddate == null || enddate.getTime() >= start.getTime())) {
                        DynamicObjectCollection entryentity_item = dynamicObject.getDynamicObjectCollection("entryentity_item");
                        if (ObjectUtils.isNotEmpty(entryentity_item)) {
                            // Item ids from every matching plan are appended, so an item that
                            // appears in two plans is listed twice.
                            entryentity_item.stream().forEach(item -> {
                                resultList.add(item.getLong("fetchitem.id"));
                            });
                        }
                    }
                }
            }
            return resultList;
        } else {
            return resultList;
        }
    }

    /**
     * 根据具体所得税业务流程集合获取其对应的暂不确认的递延所得税方案的数据
     */
    public static Map<String,Map<String, ImmutablePair<Date, Date>> > queryNotConfirmDysdsPlanOrderByTaxationsys(List<Long> taxationsysIds){
        // The outer key is the taxation system id and the organisation id joined by an underscore;
        // for example, system 10 and org 20 give "10_20". The inner map goes from plan id to the
        // plan's start and end dates.
        Map<String,Map<String, ImmutablePair<Date, Date>> > resultMap = new HashMap<>(12);
        DynamicObject[] dynamicObjects = queryNotConfirmDysdsPlanByTaxaTionsys(taxationsysIds);
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String taxationsysId = dynamicObject.getString("taxationsys.id");
                Date startdate = dynamicObject.getDate("startdate");
                Date enddate = dynamicObject.getDate("enddate");
                DynamicObjectCollection entryentity_org = dynamicObject.getDynamicObjectCollection("entryentity_org");
                // Plans with no organisation rows add nothing to the map.
                if (ObjectUtils.isNotEmpty(entryentity_org)){
                    for (DynamicObject item : entryentity_org) {
                        ImmutablePair<Date, Date> immutablePair = ImmutablePair.of(startdate, enddate);
                        String orgId = item.getString("org.id");
                        String mapkey = taxationsysId +"_"+orgId;
                        if (resultMap.containsKey(mapkey)){
                            Map<String,  ImmutablePair<Date, Date>> map = resultMap.get(mapkey);
                            map.put(dynamicObject.getString("id"),immutablePair);
                        }else {
                            Map<String,  ImmutablePair<Date, Date>>map = new HashMap<>(2);
                            map.put(dynamicObject.getString("id"),immutablePair);
                            resultMap.put(mapkey,map);
                        }
                    }
                }
            }
        }
        return resultMap;
    }


    /**
     * 根据具体所得税业务流程+组织id 获取暂不确认所得税项目方案主键为id，日期为值的集合
     * @param orgId
     * @param taxationsysId
     * @return
     */
    public static Map<String,  ImmutablePair<Date, Date>> queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(Long orgId,Long taxationsysId){
        // The result is a HashMap keyed by plan id, so the query's startdate ordering is not kept.
        Map<String,  ImmutablePair<Date, Date>> resultMap = new HashMap<>(12);
        DynamicObject[] dynamicObjects = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanByOrgAndTaxaTionsys(orgId,taxationsysId);
        if (ObjectUtils.isNotEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                Date startdate = dynamicObject.getDate("startdate");
                Date enddate = dynamicObject.getDate("enddate");
                ImmutablePair<Date, Date> immutablePair = ImmutablePair.of(startdate, enddate);
                resultMap.put(id,immutablePair);
            }
        }
        return resultMap;

    }

    /**
     * 根据具体所得税业务流程+所属期+组织id 获取暂不确认所得税项目方案集合
     * @param orgId
     * @param taxationsysId
     * @return
     */
    public static List<Map<String,Object> > queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(Long orgId, Long taxationsysId,Date skssqq,Date start,Date skssqz){
        // Builds one map per plan with the keys "id", "date" (the start and end pair) and
        // "fetchitems", in the query's startdate order. Only plans that touch the period are kept.
        List<Map<String,Object>> resultList = new ArrayList<>(12);
        DynamicObject[] dynamicObjects = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanByOrgAndTaxaTionsys(orgId,taxationsysId);
        if (ObjectUtils.isNotEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject : dynamicObjects) {
                Map<String,Object> map = new HashMap<>(2);
                String id = dynamicObject.getString("id");
                Date startdate = dynamicObject.getDate("startdate");
                Date enddate = dynamicObject.getDate("enddate");
                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("entryentity_item");
                List<Long> itemList = new ArrayList<>(12);
                if (ObjectUtils.isNotEmpty(items)){
                    itemList.addAll(items.stream().map(o -> o.getLong("fetchitem.id")).collect(Collectors.toList()));
                }
                ImmutablePair<Date, Date> immutablePair = ImmutablePair.of(startdate, enddate);
                map.put("id",id);
                map.put("date",immutablePair);
                map.put("fetchitems",itemList);
                // A plan with no end date is kept when it started on or before start; skssqq and
                // skssqz are not used in this branch.
                if (enddate==null){
                    if (start.getTime()>=startdate.getTime()){
                        resultList.add(map);
                    }
                }else {
                    // There are three overlap cases: skssqq lies inside the plan, the plan lies
                    // inside skssqq..skssqz, or the plan starts by skssqz and runs past it. For
                    // example, a period from January to March and a plan from mid-February to June
                    // fail the first two tests but pass the third.
                    if(skssqq.getTime()>=startdate.getTime()&&skssqq.getTime()<=enddate.getTime()){
                        resultList.add(map);
                    }else if(skssqq.getTime()<=startdate.getTime()&&skssqz.getTime()>=enddate.getTime()){
                        resultList.add(map);
                    }else if(startdate.getTime()<=skssqz.getTime()&&enddate.getTime()>skssqz.getTime()){
                        resultList.add(map);
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 根据加载的含暂不确认 的项目方案列表，去计算请求对应所属期的 【含需各类申报表】的项目的暂不确认 还是已确认 判定标准
     */
    public static Map<String,Map<String,Object> > calculateFetchitemsPlan(List<Map<String, Object>> planList, List<Long> bbxmIdList, Date skssqq, Date skssqz,boolean isFirstPeriod){
        // The result holds "currentPlan" (wqrList and qrList, plus planId, startDate and endDate
        // when plans exist), "wqrToQr" and "qrToWqr". The last two map an item id string to the
        // dates of the earlier plan where the item's status differs. An empty bbxmIdList returns
        // an empty map.
        Map<String,Map<String,Object> > resultMap = new HashMap<>(12);
        if (ObjectUtils.isEmpty(bbxmIdList)){
            return resultMap;
        }
        List<Long> dqwqrList = new ArrayList<>(12);
        List<Long> dqqrList = new ArrayList<>(12);
        Map<String,Object> objectMap = new HashMap<>(4);
        // With no plans, every requested item goes into qrList and both change maps stay empty;
        // planId and the dates are not set.
        if (ObjectUtils.isEmpty(planList)){
            //所属期没有暂不确认的递延所得税方案
            dqqrList.addAll(bbxmIdList);
            objectMap.put("wqrList",dqwqrList);
            objectMap.put("qrList",dqqrList);
            resultMap.put("currentPlan",objectMap);
            Map<String,Object> wqrmap = new HashMap<>(2);
            resultMap.put("wqrToQr",wqrmap);
            Map<String,Object> qrmap = new HashMap<>(2);
            resultMap.put("qrToWqr",qrmap);
            return resultMap;
        }
        // The last entry is the latest plan only because the list arrives in startdate order.
        Map<String,Object> lastplan = planList.get(planList.size()-1);
        String id = (String) lastplan.get("id");
        ImmutablePair<Date, Date> immutablePair = (ImmutablePair<Date, Date>) lastplan.get("date");
        List<Long> fetchitems = (List<Long>) lastplan.get("fetchitems");
        Date left = immutablePair.left;
        Date right = immutablePair.right;
        int i=0;
        //判断所属期起是否落在最后一个方案的日期范围内
        if (skssqq.getTime()>=left.getTime()&&(right==null||skssqq.getTime()<=right.getTime())){
            for (Long bbxmId : bbxmIdList) {
                if (fetchitems.contains(bbxmId)){
                    dqwqrList.add(bbxmId);
                }else {
                    dqqrList.add(bbxmId);
                }
            }
            i=planList.size()-2;
        }else {
            dqqrList.addAll(bbxmIdList);
            i=planList.size()-1;
        }
        objectMap.put("wqrList",dqwqrList);
        objectMap.put("qrList",dqqrList);
        //最后一次暂不确认数据方案Id，及开始结束的日期集合
        objectMap.put("planId",id);
        objectMap.put("startDate",left);
        objectMap.put("endDate",right);
        resultMap.put("currentPlan",objectMap);

        Map<String,Object> wqrmap = new HashMap<>(2);
        resultMap.put("wqrToQr",wqrmap);
        Map<String,Object> qrmap = new HashMap<>(2);
        resultMap.put("qrToWqr",qrmap);
        // These are working copies. An item leaves its copy as soon as a plan with the other
        // status is found, so each item is recorded at most once, at the latest such plan.
        List<Long>recordWqrToQrList = new ArrayList<>(dqwqrList);

        List<Long>recordQrToWqrList = new ArrayList<>(dqqrList);
        // Walks the plans from newest to oldest. For example, take plans P0, P1 and P2 with skssqq
        // inside P2, item A in P2's fetchitems and item B not. At P1, whose fetchitems are {B}, A
        // goes to "qrToWqr" and B to "wqrToQr", both with P1's dates, and neither item is then
        // checked against P0.
        for (;i>=0;i--){
            Map<String, Object> objectMap1 = planList.get(i);
            ImmutablePair<Date, Date> pair = (ImmutablePair<Date, Date>)objectMap1.get("date");
            List<Long> pfetchitems = (List<Long>) objectMap1.get("fetchitems");
            Iterator<Long> wqrToQriterator = recordWqrToQrList.iterator();
            while (wqrToQriterator.hasNext()) {
                Long wqr = wqrToQriterator.next();
                // Items from the wqr copy that are absent from this plan are written under
                // "qrToWqr".
                if (!pfetchitems.contains(wqr)) {
                    if (resultMap.containsKey("qrToWqr")) {
                        resultMap.get("qrToWqr").put(String.valueOf(wqr), pair);
                    }

                    // 从 recordWqrToQrList 中移除当前字段
                    wqrToQriterator.remove();
                }
            }
            Iterator<Long> qrToWqrIterator = recordQrToWqrList.iterator();
            while (qrToWqrIterator.hasNext()) {
                Long qr = qrToWqrIterator.next();
                // Items from the qr copy that are present in this plan are written under
                // "wqrToQr".
                if (pfetchitems.contains(qr)) {
                    if (resultMap.containsKey("wqrToQr")) {
                        resultMap.get("wqrToQr").put(String.valueOf(qr), pair);
                    }

                    // 从 recordQrToWqrList 中移除当前字段
                    qrToWqrIterator.remove();
                }
            }
        }
        //判断最早的方案是否晚于所属年度初开始
        Map<String, Object> objectMap1 = planList.get(0);
        ImmutablePair<Date, Date> pair = (ImmutablePair<Date, Date>)objectMap1.get("date");
        Date firstPlanStart = pair.left;
        // This applies when the earliest plan starts after the first day of skssqq's year and this
        // is not the first period. Items still in the wqr copy, which every plan listed, are then
        // recorded under "qrToWqr". Their date pair runs from one month before that start to the
        // last day of that month, as computed by DateUtils. Leftover qr items are not recorded.
        if (firstPlanStart.getTime()>DateUtils.getFirstDateOfYear(skssqq).getTime()&&!isFirstPeriod){
            Iterator<Long> wqrToQriterator = recordWqrToQrList.iterator();
            //获取上个月
            Date lastDate = DateUtils.addMonth(firstPlanStart,-1);
            ImmutablePair<Date, Date> datePair = ImmutablePair.of(lastDate, DateUtils.getLastDateOfMonth(lastDate));
            while (wqrToQriterator.hasNext()) {
                Long wqr = wqrToQriterator.next();
                 if (resultMap.containsKey("qrToWqr")) {
                        resultMap.get("qrToWqr").put(String.valueOf(wqr), datePair);
                    }
                // 从 recordWqrToQrList 中移除当前字段
                wqrToQriterator.remove();
            }
        }
        return resultMap;
    }


}
