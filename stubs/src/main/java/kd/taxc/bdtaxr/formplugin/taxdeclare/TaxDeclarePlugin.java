// Stand-in for the tax base library (tpo declare report page): the report page a declare editor opens inside itself
// for a DeclareRequestModel (custom param "declarerequest"). No template engine: its cells ("showData", cell key ->
// value) are the declare's detail rows (tpo_declare_detail_tsd: entryid, cellnumber, value) overlaid, on refresh, by the
// request's cell values ('#' keys of the business map). It keeps the request and the shown data in the editor's page
// cache under <org><skssqq><skssqz><taxationsys><accountsettype>_declareRequest / _declareData. Cells changed from
// outside (changeDataBusiness) go into showData and "updata_cellid"; their remarks (changeRemark) into "remark_data".
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

public class TaxDeclarePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Object json = getView().getFormShowParameter().getCustomParams().get("declarerequest");
        DeclareRequestModel request = json == null ? null : JSON.parseObject(json.toString(), DeclareRequestModel.class);
        if (request == null) {
            return;
        }
        Map<String, String> cells = new LinkedHashMap<>();
        MultiTableEnum model = MultiTableEnum.getMultiTableByModelNumber(request.getModelId());
        if (request.getId() != null && model != null) {
            for (DynamicObject row : QueryServiceHelper.query(model.getDeclareDetailTabled(), "cellnumber,value",
                    new QFilter[]{new QFilter("entryid", "=", request.getId())})) {
                cells.put(row.getString("cellnumber"), row.getString("value"));
            }
        }
        if (request.getRefresh() && request.getBusinessMap() != null) {
            for (Map.Entry<String, String> b : request.getBusinessMap().entrySet()) {
                if (b.getKey() != null && b.getKey().contains("#")) {
                    cells.put(b.getKey(), b.getValue());
                }
            }
        }
        TreeUtils.putCache(getPageCache(), "showData", cells);
        IFormView editor = getView().getParentView();
        if (editor != null) {
            Object zt = request.getExtendParams() == null ? null : request.getExtendParams().get("accountsettype");
            String key = "" + request.getOrgId() + request.getSkssqq() + request.getSkssqz() + request.getTaxationsys() + zt;
            DeclareResponseModel response = new DeclareResponseModel();
            response.setData(new LinkedHashMap<>(cells));
            TreeUtils.putCache(editor.getPageCache(), key + "_declareRequest", request);
            TreeUtils.putCache(editor.getPageCache(), key + "_declareData", response);
        }
    }

    /** Puts the given cell values into the shown report (remembered as updated cells). */
    private void changeDataBusiness(Map<String, String> changed) {
        merge("showData", changed);
        merge("updata_cellid", changed);
    }

    /** Puts the given remarks on cells. */
    private void changeRemark(Map<String, String> remarks) {
        merge("remark_data", remarks);
    }

    @SuppressWarnings("unchecked")
    private void merge(String cacheKey, Map<String, String> values) {
        Map<String, String> map = TreeUtils.getCache(getPageCache(), cacheKey, Map.class);
        map = map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
        map.putAll(values);
        TreeUtils.putCache(getPageCache(), cacheKey, map);
    }
}
