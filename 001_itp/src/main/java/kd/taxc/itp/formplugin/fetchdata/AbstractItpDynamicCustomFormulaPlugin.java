/*
 * Builds custom formulas that copy rows from one or more upstream dynamic-row regions into a
 * single merged local region. query walks each upstream region named by getMergeDynamicRegion. It
 * renames each mapped column through the one-entry map from getAfterMergeDynamicRegion, then emits
 * a Q reference per cell, keyed by the local region prefix and a running row number. After each
 * upstream row the createColumnFormulaNotInDynamic hook may add extra cells, and extendDealFormula
 * may adjust the finished map; both do nothing here.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public abstract class AbstractItpDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static Log logger = LogFactory.getLog(AbstractItpDynamicCustomFormulaPlugin.class);

    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        //创建自定义公式,key为新表表头标识或者其他键,value 为formulaVo
        //先获取所有上游动态行区域，对于本表需要合并的动态行主键，也就是此处上游单元格标识和本地单元格做一个对应关系
        logger.info("AbstractItpDynamicCustomFormulaPlugin start create custom FormulaVo");
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        // With no input rows the loop is skipped, and an empty map still passes through
        // extendDealFormula; an empty merge list instead returns null at once and bypasses that
        // hook.
        if (!ObjectUtils.isEmpty(dynList)) {
            List<String> mergeDynamicRegion = getMergeDynamicRegion();
            if (ObjectUtils.isEmpty(mergeDynamicRegion)) {
                return null;
            }
            Map<String, String> row;
            // i numbers target rows across all merged regions, so rows from a second region
            // continue after those of the first; k restarts for each region and addresses the
            // source row.
            int i = 0;
            for (DynamicRowModel dyn : dynList) {
                // Regions are taken in dynList order, not in the order of the merge list.
                if (mergeDynamicRegion.contains(dyn.getDynRowNo()) && dyn.getRowList() != null) {
                    //上游动态行,也就是右侧纵向行数
                    for (int k = 0; k < dyn.getRowList().size(); k++) {
                        row = dyn.getRowList().get(k);
                        Set<Map.Entry<String, String>> entries = row.entrySet();
                        Map<String, Map<String, String>> afterMergeDynamicRegion = getAfterMergeDynamicRegion();
                        Set<Map.Entry<String, Map<String, String>>> rowRelation = afterMergeDynamicRegion.entrySet();
                        String preformulaKey = "";
                        // Only the last key iterated survives, so only a one-entry map yields a
                        // predictable target prefix.
                        for (Map.Entry<String, Map<String, String>> mapEntry : rowRelation) {
                            preformulaKey = mapEntry.getKey();
                        }
                        Map<String, String> levyMapping = afterMergeDynamicRegion.get(preformulaKey);
                        Collection<String> oldLevyValues = levyMapping.keySet();
                        String entryKey = "";
                        for (Map.Entry<String, String> entry : entries) {
                            FormulaVo formulaVo = new FormulaVo();
                            entryKey = entry.getKey();
                            // Row keys have the form region#column, and split[1] is the column.
                            // Example: key zcycgl_gaap_yjxcy_cyxm#zcycgl_bbxm at k=0, i=2 gives
                            // formula {Q[zcycgl_gaap_yjxcy_cyxm#1#zcycgl_bbxm]} under key
                            // dqsds_gaaptz_cyxm#3#dqsds_bbxm.
                            String[] split = entryKey.split("#");
                            String oldSuffixkey = new StringBuilder("#").append(split[1]).toString();
                            String newsuffixkey = levyMapping.get(oldSuffixkey);
                            // Columns absent from the mapping get no formula; newsuffixkey is null
                            // for them but is only used inside this branch.
                            if (oldLevyValues.contains(oldSuffixkey)) {
                                //map final key  dqsds_gaaptz_cyxm#1#dqsds_bbxm
                                String formulaKey = new StringBuilder(preformulaKey).append(i + 1).append(newsuffixkey).toString();
                                String formula = "{Q[" + entryKey.substring(0, entryKey.length() - split[1].length()) + (k + 1) + oldSuffixkey + "]}";
                                formulaVo.setFormula(formula);
                                formulaVo.setFormulaKey(formulaKey);
                                formulaMap.put(formulaKey, formulaVo);
                            }
                        }
                        // entryKey still holds the row's last cell key, and its region part
                        // becomes the source prefix passed to the hook.
                        String[] entrys = entryKey.split("#");
                        createColumnFormulaNotInDynamic(formulaMap, preformulaKey, entrys[0] + "#", i + 1, k + 1);
                        i++;
                    }
                }
            }
        }
        extendDealFormula(dynList, formulaMap);
        if (!ObjectUtils.isEmpty(formulaMap)) {
            logger.info("AbstractItpDynamicCustomFormulaPlugin FormulaVo   " + formulaMap.size());
        }
        logger.info("AbstractItpDynamicCustomFormulaPlugin start create custom FormulaVo");
        return formulaMap;
    }

    public abstract List<String> getMergeDynamicRegion();

    public abstract Map<String,Map<String,String>> getAfterMergeDynamicRegion();
    /**
     * Called once per merged source row, after that row's cells, with the target prefix, the
     * source region prefix ending in '#', and 1-based target and source row numbers; the default
     * adds nothing.
     */
    public void createColumnFormulaNotInDynamic(Map<String, FormulaVo> formulaMap,String newPreformulaKey,String oldPreformulaKey,int newRow,int oldRow){

    }

    //扩展点:子类可追加或调整公式
    public void extendDealFormula(List<DynamicRowModel> dynList, Map<String, FormulaVo> formulaMap) {

    }
}
