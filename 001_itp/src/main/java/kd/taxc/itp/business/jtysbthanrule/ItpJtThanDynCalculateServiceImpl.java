/*
 * Reuses the draft calculation service but registers ItpJtThanDynEngineServiceImpl as its only
 * rule engine, replacing the parent's registration.
 */
package kd.taxc.itp.business.jtysbthanrule;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;

public class ItpJtThanDynCalculateServiceImpl extends ItpJtThanDraftCalculateServiceImpl {

    @Override
    protected List<RuleEngineService> registerRuleEngineService() {
        List<RuleEngineService> list = new ArrayList<>();
        list.add(new ItpJtThanDynEngineServiceImpl());
        return list;
    }
}
