// Stand-in for the tax base library kd.taxc.bdtaxr: access-config lookup (private configs of the org plus public
// configs shared to it through sharing plans), over the configured entities.
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;

public abstract class AbstractRuleAccessConfigService implements RuleAccessConfigService {
    protected static final String accessConfig_ProjectId = "accessproject.id";
    protected static final String accessConfig_RuleType = "ruletype";
    protected static final String accessConfig_Org = "org";
    protected static final String sharingPlan_Rule = "ruleentity.rule";
    protected static final String sharingPlan_Rule_AccessProject = "ruleentity.rule.accessproject";
    protected static final String sharingPlan_Org = "orgentity.org";

    protected String accessConfigEntityName;
    protected String accessConfigSelectFields;
    protected String sharingplanEntityName;
    protected String sharingplanSelectFields;

    @Override
    public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter) {
        List<DynamicObject> privates = queryPrivateAccessConfig(orgId, accessWhereFilter).stream()
                .filter(distinctByKey(row -> row.getLong(accessConfig_ProjectId))).collect(Collectors.toList());
        List<Long> privateProjects = privates.stream().map(row -> row.getLong(accessConfig_ProjectId)).collect(Collectors.toList());
        List<Long> ruleIds = querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter).stream()
                .filter(row -> !privateProjects.contains(row.getLong(sharingPlan_Rule_AccessProject)))
                .filter(distinctByKey(row -> row.getLong(sharingPlan_Rule_AccessProject)))
                .map(row -> row.getLong(sharingPlan_Rule)).collect(Collectors.toList());
        List<DynamicObject> result = new ArrayList<>(privates);
        if (!ruleIds.isEmpty()) {
            List<QFilter> filters = new ArrayList<>(buildEnableQfilter(accessConfigEntityName));
            filters.add(new QFilter("id", "in", ruleIds));
            filters.add(new QFilter(accessConfig_RuleType, "=", "public"));
            Collections.addAll(result, BusinessDataServiceHelper.load(accessConfigEntityName, accessConfigSelectFields, filters.toArray(new QFilter[0])));
        }
        return result;
    }

    @Override
    public List<DynamicObject> queryPrivateAccessConfig(Long orgId, QFilter accessWhereFilter) {
        List<QFilter> filters = new ArrayList<>(buildEnableQfilter(accessConfigEntityName));
        filters.add(new QFilter(accessConfig_Org, "=", orgId));
        filters.add(new QFilter(accessConfig_RuleType, "=", "private"));
        if (accessWhereFilter != null) {
            filters.add(accessWhereFilter);
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(accessConfigEntityName, accessConfigSelectFields, filters.toArray(new QFilter[0]))));
    }

    @Override
    public List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter) {
        List<QFilter> filters = new ArrayList<>(buildEnableQfilter(sharingplanEntityName));
        filters.add(new QFilter(sharingPlan_Org, "=", orgId));
        if (sharingPlanWhereFilter != null) {
            filters.add(sharingPlanWhereFilter);
        }
        return new ArrayList<>(QueryServiceHelper.query(sharingplanEntityName, sharingplanSelectFields + "," + sharingPlan_Rule, filters.toArray(new QFilter[0])));
    }

    protected List<QFilter> buildEnableQfilter(String entityName) {
        List<QFilter> list = new ArrayList<>(1);
        list.add(new QFilter("enable", "=", Boolean.TRUE));
        return list;
    }

    protected static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(String.valueOf(keyExtractor.apply(t)));
    }
}
