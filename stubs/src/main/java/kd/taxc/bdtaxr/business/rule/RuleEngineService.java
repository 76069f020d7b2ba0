// Stand-in for the tax base library kd.taxc.bdtaxr: a rule engine (fetches configured amounts for an org and period).
package kd.taxc.bdtaxr.business.rule;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

public interface RuleEngineService {
    RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto);
}
