/*
 * Reuses the draft calculation service but registers ItpDraftDynEngineServiceImpl as its sole
 * engine, so amounts are fetched through its dynamic rules.
 */
package kd.taxc.itp.business.rule;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;

/**
 * 计提底稿动态取数计算服务
 **/
public class ItpDraftDynCalculateServiceImpl extends ItpDraftCalculateServiceImpl {
    @Override
    protected List<RuleEngineService> registerRuleEngineService() {
        List<RuleEngineService> list = new ArrayList<>();
        list.add(new ItpDraftDynEngineServiceImpl());
        return list;
    }
}
