/*
 * Looks up the rule access configurations that apply to an organization. It merges private
 * configurations owned by the org with public ones reached through the org's sharing plans. The
 * constructor sets the entity names and select-field strings that all three query methods read
 * from inherited fields. queryMatchAccessConfig calls queryPrivateAccessConfig, then
 * querySharingPlanAccessConfig, and loads only the public configs whose project is not already
 * covered privately. The result lists private entries first, then public ones.
 */
package kd.taxc.itp.business.jtysbthanrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleAccessConfigService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtThanAccessConfigServiceImpl extends AbstractRuleAccessConfigService {


    //日志记录器
    private static Log logger = LogFactory.getLog(ItpJtThanAccessConfigServiceImpl.class);

    public ItpJtThanAccessConfigServiceImpl() {
        accessConfigEntityName = "itp_jtthan_accessconfig";
        accessConfigSelectFields = MetadataUtil.getAllSubFieldString(accessConfigEntityName);
        sharingplanEntityName = "itp_jtthan_shardingplan";
        // The sharing-plan field list also selects sharingPlan_Rule_AccessProject, so each sharing
        // row carries its rule's project for the overlap check in queryMatchAccessConfig.
        sharingplanSelectFields = MetadataUtil.getAllSubFieldString(sharingplanEntityName) + "," + sharingPlan_Rule_AccessProject;
    }

    @Override
    public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter) {
        /**查询私有的访问配置数据*/
        List<DynamicObject> privateAccessConfigList = queryPrivateAccessConfig(orgId, accessWhereFilter);
        // Private rows pass through distinctByKey on the project id, and the surviving ids become
        // the exclusion set for public rules.
        List<DynamicObject> noRepeatPrivateAccessConfigList = privateAccessConfigList.stream().filter(distinctByKey(row -> row.getLong(accessConfig_ProjectId))).collect(Collectors.toList());
        List<Long> privateAccessProjectIds = noRepeatPrivateAccessConfigList.stream().map(row -> row.getLong(accessConfig_ProjectId)).collect(Collectors.toList());
        /**查询公有的访问配置数据*/
        List<DynamicObject> sharingPlanList = querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);
        // For example, if private configs cover projects 1 and 2 and sharing rows point at
        // projects 2, 3 and 3, the project-2 row is dropped and one project-3 row passes
        // distinctByKey. The value kept is the row's sharingPlan_Rule, which is then matched
        // against the config "id".
        List<Long> publicAccessProjectIds = sharingPlanList.stream().filter(row -> !privateAccessProjectIds.contains(row.getLong(sharingPlan_Rule_AccessProject)))
                .filter(distinctByKey(row -> row.getLong(sharingPlan_Rule_AccessProject)))
                .map(o -> o.getLong(sharingPlan_Rule)).collect(Collectors.toList());
        List<DynamicObject> publicAccessConfigList = new ArrayList<>();
        // With no public ids, the load is skipped and only private configs are returned.
        if (ObjectUtils.isNotEmpty(publicAccessProjectIds)) {
            QFilter accessIdQ = new QFilter("id", "in", publicAccessProjectIds);
            QFilter publicFilter = new QFilter(accessConfig_RuleType, "=", "public");
            List<QFilter> list = buildEnableQfilter(accessConfigEntityName);
            // Enable conditions are joined onto accessIdQ, so public configs must match the ids,
            // be enabled and have rule type "public".
            list.stream().forEach(o -> accessIdQ.and(o));
            DynamicObject[] collection = BusinessDataServiceHelper.load(
                    accessConfigEntityName,
                    accessConfigSelectFields,
                    new QFilter[]{
                            accessIdQ,
                            publicFilter
                    });
            if (ObjectUtils.isNotEmpty(collection)) {
                Collections.addAll(publicAccessConfigList, collection);
            }
        }
        /**公有和私有访问配置数据合并*/
        List<DynamicObject> allAccessConfigList = new ArrayList<>();
        allAccessConfigList.addAll(noRepeatPrivateAccessConfigList);
        allAccessConfigList.addAll(publicAccessConfigList);
        return allAccessConfigList;
    }



    @Override
    public List<DynamicObject> queryPrivateAccessConfig(Long orgId, QFilter accessWhereFilter) {
        List<DynamicObject> list = new ArrayList<>(16);
        QFilter orgQ = new QFilter(accessConfig_Org, "=", orgId);
        QFilter privateFilter = new QFilter(accessConfig_RuleType, "=", "private");
        List<QFilter> enableQList = buildEnableQfilter(accessConfigEntityName);
        // Enable conditions are joined onto the caller's accessWhereFilter object itself, so the
        // passed filter changes. A null accessWhereFilter throws here.
        enableQList.stream().forEach(o -> accessWhereFilter.and(o));
        DynamicObject[] privateAccessConfigList = BusinessDataServiceHelper.load(
                accessConfigEntityName,
                accessConfigSelectFields,
                new QFilter[]{
                        orgQ,
                        /**私有的访问配置查询条件 直接在调用时传入*/
                        accessWhereFilter,
                        privateFilter
                }
        );
        // An empty load leaves an empty list, so callers never get null.
        if (ObjectUtils.isNotEmpty(privateAccessConfigList)) {
            Collections.addAll(list, privateAccessConfigList);
        }
        return list;
    }


    @Override
    public List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter) {
        long startTime = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>();
        QFilter orgQ = new QFilter(sharingPlan_Org, "=", orgId);
        // The extra sharing-plan filter is optional and is skipped when null or empty.
        if (ObjectUtils.isNotEmpty(sharingPlanWhereFilter)) {
            orgQ.and(sharingPlanWhereFilter);//用于对特殊情况下，对共享配置表附加查询条件
        }
        List<QFilter> enableQList = buildEnableQfilter(sharingplanEntityName);
        enableQList.stream().forEach(o -> orgQ.and(o));
        DynamicObjectCollection sharingPlanList = QueryServiceHelper.query(
                sharingplanEntityName,
                sharingplanSelectFields,
                new QFilter[]{
                        orgQ
                }
        );
        // With no sharing rows, this returns an empty list early, skipping the timing log.
        if (ObjectUtils.isEmpty(sharingPlanList)) {
            return list;
        }
        sharingPlanList.stream().forEach(o -> list.add(o));
        List<String> id = list.stream().map(row -> row.getString("id")).collect(Collectors.toList());
        // Logs the elapsed milliseconds since startTime, the org and the comma-joined ids of the
        // sharing rows found.
        logger.info("querySharingPlanAccessConfig[time = {}ms,org = {},pkId = {}]", System.currentTimeMillis() - startTime, orgId, StringUtil.join(id, ","));
        return list;
    }

}
