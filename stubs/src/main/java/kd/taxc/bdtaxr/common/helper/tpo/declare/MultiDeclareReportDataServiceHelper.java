// Stand-in for the tax base library kd.taxc.bdtaxr: creates the draft main record of a declare report from a
// DeclareRequestModel (JSON). No template engine: it stores the header only, in the main table of the request's
// model (modelId = model number; TSD001, i.e. tpo_declare_main_tsd, when none): id (the request's), org, skssqq, skssqz, taxsystem, templatetype, templateid, billno,
// billstatus (A unless given), unikey, and the request's extend params and business values that are header fields (keys without '#';
// '#' keys are cell values, which the tree save writes). A record with the same org and billno is updated instead.
// Data: {id, billno} of the stored record.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class MultiDeclareReportDataServiceHelper {

    public static TaxResult<Map> create(String requestJson) {
        DeclareRequestModel req = requestJson == null ? null : JSON.parseObject(requestJson, DeclareRequestModel.class);
        if (req == null || req.getOrgId() == null || DateUtils.stringToDate(req.getSkssqq()) == null
                || DateUtils.stringToDate(req.getSkssqz()) == null || req.getTemplateType() == null) {
            return TaxResult.fail("org, period (skssqq, skssqz) and template type are required");
        }
        MultiTableEnum model = req.getModelId() == null ? null : MultiTableEnum.getMultiTableByModelNumber(req.getModelId());
        String table = (model != null ? model : MultiTableEnum.TSD001).getDeclareMainTable();
        DynamicObject main = null;
        if (req.getBillNo() != null) {
            List<DynamicObject> found = DataHelperSupport.load(table, MetadataUtil.getAllFieldString(table),
                    new QFilter("org", "=", req.getOrgId()), new QFilter("billno", "=", req.getBillNo()));
            main = found.isEmpty() ? null : found.get(0);
        }
        if (main == null) {
            main = BusinessDataServiceHelper.newDynamicObject(table);
            if (req.getId() != null) {
                main.set("id", req.getId());
            }
            main.set("billstatus", "A");
        }
        main.set("org", ref("bos_org", req.getOrgId()));
        main.set("skssqq", DateUtils.stringToDate(req.getSkssqq()));
        main.set("skssqz", DateUtils.stringToDate(req.getSkssqz()));
        main.set("taxsystem", ref("bd_taxationsys", req.getTaxationsys()));
        Object templateRef = ref("tpo_template", req.getTemplateId());
        DynamicObject template = templateRef instanceof DynamicObject ? (DynamicObject) templateRef : null;
        main.set("templateid", templateRef);
        Object type = template == null ? null : template.get("templatetype");
        main.set("templatetype", type instanceof DynamicObject ? type : req.getTemplateType());
        main.set("billno", req.getBillNo());
        main.set("unikey", req.getUniKey());
        Map<String, String> header = new HashMap<>();
        if (req.getExtendParams() != null) {
            for (Map.Entry<String, Object> e : req.getExtendParams().entrySet()) {
                header.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        if (req.getBusinessMap() != null) {
            header.putAll(req.getBusinessMap());
        }
        for (Map.Entry<String, String> e : header.entrySet()) {
            String key = e.getKey();
            if (key == null || key.contains("#")) {
                continue;
            }
            if ("taxsystem".equals(key)) {
                main.set(key, ref("bd_taxationsys", DataHelperSupport.id(e.getValue())));
            } else if (key.endsWith("time")) {
                main.set(key, DateUtils.stringToDate(e.getValue()));
            } else {
                main.set(key, e.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
        Map<String, Object> data = new HashMap<>();
        data.put("id", main.getPkValue());
        data.put("billno", main.getString("billno"));
        return TaxResult.ok(data);
    }

    /** The stored base-data record of that id, else the id itself (null stays null). */
    private static Object ref(String entity, Long id) {
        if (id == null) {
            return null;
        }
        DynamicObject o = BusinessDataServiceHelper.loadSingle(entity, "id,number,name,templatetype",
                new QFilter[]{new QFilter("id", "=", id)});
        return o != null ? o : id;
    }
}
