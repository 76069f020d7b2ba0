/*
 * Calculation service whose only registered rule engine is ItpDraftEngineServiceImpl.
 */
package kd.taxc.itp.business.rule;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;

/**
 * 计提底稿计算服务
 **/
public class ItpDraftCalculateServiceImpl extends AbstractRuleCalculateService {
    /**
     * A new list is built on each call, so a subclass can swap the engine set by overriding this
     * method.
     */
    protected List<RuleEngineService> registerRuleEngineService() {
        List<RuleEngineService> list = new ArrayList<>();
        list.add(new ItpDraftEngineServiceImpl());
        return list;
    }
}
