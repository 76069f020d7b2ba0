/*
 * Supplies the abstract rule calculation base with a one-element list of rule engine services,
 * holding only the draft engine implementation.
 */
package kd.taxc.itp.business.jtysbthanrule;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;

public  class ItpJtThanDraftCalculateServiceImpl extends AbstractRuleCalculateService {

    @Override
    protected List<RuleEngineService> registerRuleEngineService() {
        // Each call builds a new list and a new engine instance, so callers never share state
        // through this method.
        List<RuleEngineService> list = new ArrayList<>();
        list.add(new ItpJtThanDraftEngineServiceImpl());
        return list;
    }


}
