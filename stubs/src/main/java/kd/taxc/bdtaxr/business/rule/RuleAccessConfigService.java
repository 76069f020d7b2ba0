// Stand-in for the tax base library kd.taxc.bdtaxr: finds the access (fetch) configs that apply to an org.
package kd.taxc.bdtaxr.business.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface RuleAccessConfigService {
    List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter);

    List<DynamicObject> queryPrivateAccessConfig(Long orgId, QFilter accessWhereFilter);

    List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter);
}
