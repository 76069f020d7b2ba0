// Stand-in for the tax base library kd.taxc.bdtaxr: base of a declare-template custom-formula plug-in.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public abstract class AbstractDynamicCustomFormulaPlugin {
    /** Formulas (cell key -> formula) for the template's dynamic rows; none by default. */
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        return new HashMap<>();
    }

    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        return query(dynList);
    }
}
