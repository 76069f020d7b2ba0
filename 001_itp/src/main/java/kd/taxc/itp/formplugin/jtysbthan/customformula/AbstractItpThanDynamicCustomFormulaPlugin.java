/*
 * Builds one formula per row for a single dynamic row group of a tax return form. Each subclass
 * picks that group through getDyndynRowNo. queryByDeclareRequestModel first collects the item ids
 * held in the "#dqsds_bbxm" cells of five fixed groups. It then loads the access configurations
 * for those ids and marks which ids have a non-empty entryentity or entryentity1. buildFormula
 * runs last, because it reads entryentity1Map to choose between a parameter value and a cell
 * reference.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.itp.business.fetchdata.ItpJtThanFetchDataBussiness;

public abstract class AbstractItpThanDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {


    /**
     * Returns an empty map when the request has no extend params or no dynamic rows are given.
     * Otherwise the map holds one FormulaVo per row of the subclass's group, keyed by its formula
     * key.
     */
    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel,List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> resultMap = new HashMap<>(12);
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (ObjectUtils.isEmpty(extendParams)){
            return resultMap;
        }
        if (ObjectUtils.isEmpty(dynList)){
            return resultMap;
        }
        List<Long> idList = new ArrayList<>(12);
        for (DynamicRowModel dyn : dynList) {
            String dynRowNo = dyn.getDynRowNo();
            // Ids are gathered from all five groups, so the configs fetched below cover every
            // group, even though buildFormula builds formulas for only one of them.
            if (!(dynRowNo.startsWith("dqsds_gaaptz_cyxm")||dynRowNo.startsWith("dqsds_yjxcy_cyxm")||dynRowNo.startsWith("dqsds_zsxcy_cyxm")||dynRowNo.startsWith("dqsds_jnsejm_xm")||dynRowNo.startsWith("dqsds_jwsedm_xm"))) {
                continue;
            }
            List<Map<String, String>> rowList = dyn.getRowList();
            if (ObjectUtils.isEmpty(rowList)) {
                continue;
            }
            for (Map<String, String> row : rowList) {
                Set<Map.Entry<String, String>> entries = row.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                while(iterator.hasNext()){
                    Map.Entry<String, String> next = iterator.next();
                    String nextKey = next.getKey();
                    if (ObjectUtils.isEmpty(nextKey)){
                        continue;
                    }
                    if (nextKey.endsWith("#dqsds_bbxm")){
                        // The cell value must be a numeric string, or Long.parseLong throws
                        // NumberFormatException. The break keeps only the first "#dqsds_bbxm"
                        // entry of each row.
                        idList.add(Long.parseLong(next.getValue()));
                        break;
                    }
                }
            }
        }
        List<DynamicObject> dynamicObjects = getAllOrgMatchAccessConfigMap(requestModel,idList);
        Map<String, String> entryentityMap = new HashMap<>(12);
        Map<String, String> entryentity1Map = new HashMap<>(12);
        Map<String, String> rateMap = new HashMap<>(12);
        // The maps are filled in place here and must be complete before buildFormula reads
        // entryentity1Map.
        dealwithEntrytity(entryentityMap,entryentity1Map,rateMap,dynamicObjects);
        buildFormula(dynList,entryentityMap,entryentity1Map,resultMap);
        return resultMap;
    }

    /**
     * Example: with prefix "dqsds_gaaptz_cyxm", the second row (i = 1) gets key
     * "dqsds_gaaptz_cyxm#2#jtysbbd_hjs". Its formula yields 0 when comparisontype is 'sdbd'.
     * Otherwise it reads parameter "dqsds_gaaptz_cyxm_dqsds_gaaptz_cyxm#2#jtysbbd_hjs" if the
     * row's id is marked in entryentity1Map, else cell "dqsds_gaaptz_cyxm#2#jtysbbd_sds".
     */
    public void buildFormula(List<DynamicRowModel> dynList, Map<String, String> entryentityMap, Map<String, String> entryentity1Map,Map<String, FormulaVo> resultMap){
        String dyndynRowNo = getDyndynRowNo();
        if (ObjectUtils.isEmpty(dyndynRowNo)){
            return;
        }
        for (DynamicRowModel dyn : dynList) {
            String dynRowNo = dyn.getDynRowNo();
            if ((dyndynRowNo+"#1").equals(dynRowNo)){
                List<Map<String, String>> rowList = dyn.getRowList();
                if (ObjectUtils.isEmpty(rowList)) {
                    continue;
                }
                // Keys use i + 1 because row numbers start at 1. A row with no "#dqsds_bbxm" entry
                // gets no formula. This loop has no break, so a later matching entry in the same
                // row rewrites the same key.
                for (int i = 0; i < rowList.size(); i++) {
                    Set<Map.Entry<String, String>> entries = rowList.get(i).entrySet();
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while(iterator.hasNext()){
                        Map.Entry<String, String> next = iterator.next();
                        String nextKey = next.getKey();
                        if (ObjectUtils.isEmpty(nextKey)){
                            continue;
                        }
                        if (nextKey.endsWith("#dqsds_bbxm")){
                            String nextValue = next.getValue();
                            String baseFormulavokey = dyndynRowNo+"#"+(i+1);

                            FormulaVo vo = new FormulaVo();
                            vo.setFormulaType("1");
                            String formulavokey = baseFormulavokey+"#jtysbbd_hjs";
                            vo.setFormulaKey(formulavokey);
                            String formulavo = "";
                            if (entryentity1Map.containsKey(nextValue)){
                                formulavo = "if({P[comparisontype]}=='sdbd',0,{P[" + dyndynRowNo + "_"+formulavokey+"]})";
                            }else{
                                formulavo = "if({P[comparisontype]}=='sdbd',0,{Q["+baseFormulavokey+"#jtysbbd_sds]})";
                            }
                            vo.setFormula(formulavo);
                            resultMap.put(formulavokey,vo);
                        }
                    }
                }
            }
        }

    }

    /**
     * Gives the row-number prefix of the group to build formulas for; an empty value makes
     * buildFormula produce nothing.
     */
    public abstract String getDyndynRowNo();

    public List<DynamicObject> getAllOrgMatchAccessConfigMap(DeclareRequestModel requestModel, List<Long> idList) {
        return ItpJtThanFetchDataBussiness.getFetchAccessconfigList(requestModel,idList);
    }


    /**
     * Configs without an accessproject.id are skipped. Every other config marks its id "true" in
     * entryentityMap or entryentity1Map when the matching entry collection is non-empty, so for a
     * repeated id one such config is enough.
     */
    public void dealwithEntrytity(Map<String, String> entryentityMap, Map<String, String> entryentity1Map, Map<String, String> rateMap, List<DynamicObject> dynamicObjects){
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                String id = dynamicObjects.get(i).getString("accessproject.id");
                if (ObjectUtils.isEmpty(id)) {
                    continue;
                }
                DynamicObjectCollection entryentity = dynamicObjects.get(i).getDynamicObjectCollection("entryentity");
                if (!ObjectUtils.isEmpty(entryentity)) {
                    entryentityMap.put(id, "true");
                }
                DynamicObjectCollection entryentity1 = dynamicObjects.get(i).getDynamicObjectCollection("entryentity1");
                if (!ObjectUtils.isEmpty(entryentity1)) {
                    entryentity1Map.put(id, "true");
                }

            }
        }
    }

}
