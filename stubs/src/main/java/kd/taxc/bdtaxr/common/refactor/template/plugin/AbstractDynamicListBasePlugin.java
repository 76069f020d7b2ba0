// Stand-in for the tax base library kd.taxc.bdtaxr: base of a declare-template dynamic-row data plug-in.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {
    /** The rows (column key -> value) of the dynamic row named by extend param "dynRowNo". */
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
