/*
 * Points the inherited rule access service at every sub-field of the itp_accessconfig and
 * itp_income_shardingplan entities.
 */
package kd.taxc.itp.business.rule;

import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleAccessConfigService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * 归集规则配置服务
 **/
public class ItpDraftAccessConfigServiceImpl extends AbstractRuleAccessConfigService {


    public ItpDraftAccessConfigServiceImpl() {
        //获取归集规则和拆分计划相关的字段
        accessConfigEntityName = "itp_accessconfig";
        accessConfigSelectFields = MetadataUtil.getAllSubFieldString(accessConfigEntityName);

        sharingplanEntityName = "itp_income_shardingplan";

        // The sharding plan query also selects the inherited rule access project field, appended
        // after a comma.
        sharingplanSelectFields = MetadataUtil.getAllSubFieldString(sharingplanEntityName)+","+sharingPlan_Rule_AccessProject;
    }


}
