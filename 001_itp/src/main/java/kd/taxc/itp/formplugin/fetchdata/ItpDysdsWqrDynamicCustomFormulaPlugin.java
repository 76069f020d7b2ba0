/*
 * Builds the formulas for the deferred income tax tables and fills in their prior-year balances in
 * place. It first collects the two difference-management row lists (GAAP and non-GAAP), keyed by
 * dynamic row number, and reads org, taxation system, tax period and the isShowWqr flag from the
 * request. Then, for each target table, it copies balances from source row i into target row i and
 * gathers every "_bbxm" item id from the source rows. Those ids are split by a query for
 * unconfirmed items at the prior year-end. The split decides, per row of the two unconfirmed
 * tables, whether the adjustment is computed or left as a {P[...]} reference, and the result map
 * stays empty when request fields or item ids are missing.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Has no fields, so each call works only on its arguments and the row maps reachable from them.
 */
public class ItpDysdsWqrDynamicCustomFormulaPlugin  extends AbstractDynamicCustomFormulaPlugin {

    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {

        // Keyed by formula key, e.g. "dqsdswqr_gaapzsxcy_sh_xm#2#dysds_ncye_tz"; a later put with
        // the same key replaces the earlier one.
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        
        // Holds the source row lists under their row number as it arrives in the request; both
        // later phases look them up with the lowercase literals.
        Map<String,List<Map<String,String>>> zcycglMap = new HashMap<>(2);

        if (ObjectUtils.isNotEmpty(dynList)) {
            for (DynamicRowModel dyn : dynList) {
                String dynRowNo = dyn.getDynRowNo();
                if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)
                        ||"zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)
                ) {
                    zcycglMap.put(dynRowNo, dyn.getRowList());
                }
            }
        }



        // Empty defaults make the guard before the item query fail when no request model is given,
        // so only the in-place balance copy can happen.
        String orgId = "";
        String taxationsysId = "";
        String startdate = "";
        String enddate = "";
        // Kept as a string; only a business-map value equal to "true" in any case enables the
        // balance copy for the two unconfirmed tables (cases 3 and 4).
        String isShowWqr = "false";

        if (ObjectUtils.isNotEmpty(requestModel)) {
            orgId = String.valueOf(requestModel.getOrgId());
            taxationsysId = requestModel.getTaxationsys().toString();
            // Start and end of the tax period as strings; the start is parsed below to find the
            // prior year-end.
            startdate = requestModel.getSkssqq();
            enddate = requestModel.getSkssqz();

            if(ObjectUtils.isNotEmpty(requestModel.getBusinessMap())
                &&"true".equalsIgnoreCase(requestModel.getBusinessMap().get("isShowWqr"))){
                isShowWqr = "true";
            }

        }


        
        // Repeats the collection above with the same keys and values, so the map ends with the
        // same entries; the balance copy runs only if at least one source table was found.
        if (ObjectUtils.isNotEmpty(dynList)) {
            for (DynamicRowModel dyn : dynList) {
                String dynRowNo = dyn.getDynRowNo();
                if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)
                        ||"zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)
                ) {
                    zcycglMap.put(dynRowNo, dyn.getRowList());
                }
            }

            //回写当年余额和上年累计递延所得税数
            if (ObjectUtils.isNotEmpty(zcycglMap)) {
                // Each target table is paired with one source table, and row i of the target reads
                // row i of the source by position. Two values are written into the target row map
                // itself: the prior-year-end balance and the prior-year accrued figure.
                for (DynamicRowModel dyn : dynList) {
                    //(1)gaap准则应收所得税公式
                    String dynRowNo = dyn.getDynRowNo();
                    if ("dysds_gaapzsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)) {
                        List<Map<String, String>> mapList = zcycglMap.get("zcycgl_gaap_zsxcy_cyxm#1");
                        List<Map<String,String>> rowList = dyn.getRowList();
                        if (ObjectUtils.isNotEmpty(rowList)) {
                            for (int i = 0; i < rowList.size(); i++) {
                                // Rows whose source has no balance key are left unchanged; the
                                // accrued value is copied even when it is null. Example: target
                                // row 0 gets "dysds_gaapzsxcy_sh_xm#dysds_ncye_snmye" from source
                                // row 0's "zcycgl_gaap_zsxcy_cyxm#zcycgl_dysds_snnmye".
                                if (ObjectUtils.isNotEmpty(mapList)
                                        && mapList.get(i).containsKey("zcycgl_gaap_zsxcy_cyxm#zcycgl_dysds_snnmye")) {
                                    String snnmye = mapList.get(i).get("zcycgl_gaap_zsxcy_cyxm#zcycgl_dysds_snnmye");
                                    String snqnjit = mapList.get(i).get("zcycgl_gaap_zsxcy_cyxm#dysds_snqnjit");

                                    rowList.get(i).put("dysds_gaapzsxcy_sh_xm#dysds_ncye_snmye",snnmye);
                                    rowList.get(i).put("dysds_gaapzsxcy_sh_xm#dysds_snqnjts",snqnjit);
                                }
                            }
                        }
                    }

                    //(2)准则应收所得税公式
                    else if ("dysds_zsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)) {
                        // Non-GAAP counterpart of case 1, with the same positional pairing and the
                        // same two target columns under its own prefix.
                        List<Map<String, String>> mapList = zcycglMap.get("zcycgl_zsxcy_cyxm#1");
                        List<Map<String,String>> rowList = dyn.getRowList();
                        if (ObjectUtils.isNotEmpty(rowList)) {
                            for (int i = 0; i < rowList.size(); i++) {
                                if (ObjectUtils.isNotEmpty(mapList)
                                        && mapList.get(i).containsKey("zcycgl_zsxcy_cyxm#zcycgl_dysds_snnmye")) {
                                    String snnmye = mapList.get(i).get("zcycgl_zsxcy_cyxm#zcycgl_dysds_snnmye");
                                    String snqnjit = mapList.get(i).get("zcycgl_zsxcy_cyxm#dysds_snqnjit");

                                    rowList.get(i).put("dysds_zsxcy_sh_xm#dysds_ncye_snmye",snnmye);
                                    rowList.get(i).put("dysds_zsxcy_sh_xm#dysds_snqnjts",snqnjit);
                                }
                            }
                        }
                    }

                    //(3)gaap准则已收所得税未确认公式
                    else if ("dqsdswqr_gaapzsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo) && "true".equalsIgnoreCase(isShowWqr)) {
                        // Runs only when isShowWqr is "true". It reads the unconfirmed balance
                        // keys (dysdswqr) from the source but writes them into the same
                        // dysds_ncye_snmye and dysds_snqnjts columns under the unconfirmed table's
                        // prefix.
                        List<Map<String, String>> mapList = zcycglMap.get("zcycgl_gaap_zsxcy_cyxm#1");
                        List<Map<String,String>> rowList = dyn.getRowList();
                        if (ObjectUtils.isNotEmpty(rowList)) {
                            for (int i = 0; i < rowList.size(); i++) {
                                if (ObjectUtils.isNotEmpty(mapList)
                                        && mapList.get(i).containsKey("zcycgl_gaap_zsxcy_cyxm#zcycgl_dysdswqr_snnmye")) {
                                    String snnmye = mapList.get(i).get("zcycgl_gaap_zsxcy_cyxm#zcycgl_dysdswqr_snnmye");
                                    String snqnjit = mapList.get(i).get("zcycgl_gaap_zsxcy_cyxm#dysdswqr_snqnjit");
                                    rowList.get(i).put("dqsdswqr_gaapzsxcy_sh_xm#dysds_ncye_snmye",snnmye);
                                    rowList.get(i).put("dqsdswqr_gaapzsxcy_sh_xm#dysds_snqnjts",snqnjit);
                                }
                            }
                        }
                    }

                    //(4)准则已收所得税未确认公式
                    else if ("dysdswqr_zsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)&& "true".equalsIgnoreCase(isShowWqr)) {
                        // Non-GAAP counterpart of case 3, also gated on isShowWqr.
                        List<Map<String, String>> mapList = zcycglMap.get("zcycgl_zsxcy_cyxm#1");
                        List<Map<String,String>> rowList = dyn.getRowList();
                        if (ObjectUtils.isNotEmpty(rowList)) {
                            for (int i = 0; i < rowList.size(); i++) {
                                if (ObjectUtils.isNotEmpty(mapList)
                                        && mapList.get(i).containsKey("zcycgl_zsxcy_cyxm#zcycgl_dysdswqr_snnmye")) {
                                    String snnmye = mapList.get(i).get("zcycgl_zsxcy_cyxm#zcycgl_dysdswqr_snnmye");
                                    String snqnjit = mapList.get(i).get("zcycgl_zsxcy_cyxm#dysdswqr_snqnjit");
                                    rowList.get(i).put("dysdswqr_zsxcy_sh_xm#dysds_ncye_snmye",snnmye);
                                    rowList.get(i).put("dysdswqr_zsxcy_sh_xm#dysds_snqnjts",snqnjit);

                                }
                            }
                        }
                    }
                }
            }
        }
        
        //获取本表项目id
        List<Long> bbxmIdList = new ArrayList<>(12);
        // Every source row entry whose key ends in "_bbxm" contributes its value as a long id,
        // e.g. "zcycgl_zsxcy_cyxm#zcycgl_bbxm" = "1001" adds 1001. Duplicates across rows or
        // tables are kept. A null or non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        if (ObjectUtils.isNotEmpty(zcycglMap)) {
            Set<Map.Entry<String, List<Map<String, String>>>> entries = zcycglMap.entrySet();
            for (Map.Entry<String, List<Map<String, String>>> entry : entries) {
                List<Map<String, String>> entryValueList = entry.getValue();
                if (ObjectUtils.isNotEmpty(entryValueList)) {
                    for (Map<String, String> map : entryValueList) {
                        Set<Map.Entry<String, String>> entrySet = map.entrySet();
                        for (Map.Entry<String, String> o : entrySet) {
                            String okey = o.getKey();
                            String ovalue = o.getValue();
                            if (okey.endsWith("_bbxm")) {
                                bbxmIdList.add(Long.parseLong(ovalue));
                            }
                        }
                    }
                }
            }
        }
        //按去年的12月31日查询未确认的表项
        if(!ObjectUtils.isEmpty(orgId) && !ObjectUtils.isEmpty(taxationsysId) && !ObjectUtils.isEmpty(startdate) && !ObjectUtils.isEmpty(enddate)) {
            // Ids are kept as strings here because the formula step compares them with the raw
            // string values read from the source rows.
            List<String> qrBbxmIdList = new ArrayList<>(12);
            List<String> wqrBbxmIdList = new ArrayList<>(12);
            if (ObjectUtils.isNotEmpty(bbxmIdList)) {
                Date skssqq = DateUtils.stringToDate(startdate);
                DateUtils.stringToDate(enddate);
                List<Long> items = new ArrayList<>(12);
                // Takes the year before the period start and pins it to year-end: a period
                // starting in year Y gives "(Y-1)-12-31 00:00:00".
                String start = new SimpleDateFormat("yyyy").format(DateUtils.addYear(skssqq, -1).getTime()) + "-12-31 00:00:00";
                // Passes the same prior year-end date as both bounds, with org and taxation system
                // parsed back to long; the result is the list of unconfirmed item ids.
                items.addAll(NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanItemsByOrgAndPeriod(Long.parseLong(orgId), Long.parseLong(taxationsysId), DateUtils.stringToDate(start) , DateUtils.stringToDate(start) ));

                // Every collected id lands in exactly one list: the unconfirmed list if the query
                // returned it, otherwise the confirmed list.
                bbxmIdList.stream().forEach(bbxm -> {
                    if (items.contains(bbxm)) {
                        wqrBbxmIdList.add(String.valueOf(bbxm));
                    } else {
                        qrBbxmIdList.add(String.valueOf(bbxm));
                    }
                });
            }

            // Formulas are built only when at least one id was partitioned; otherwise the map
            // returns empty.
            if (ObjectUtils.isNotEmpty(qrBbxmIdList) || ObjectUtils.isNotEmpty(wqrBbxmIdList)) {

                // Only the two unconfirmed tables get formulas. Each row i gets the key
                // "<table>#(i+1)#dysds_ncye_tz", so the key index is 1-based while the list index
                // is 0-based.
                for (DynamicRowModel dyn : dynList) {
                    String dynRowNo = dyn.getDynRowNo();
                    if ("dqsdswqr_gaapzsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)) {
                        List<Map<String, String>> mapList = zcycglMap.get("zcycgl_gaap_zsxcy_cyxm#1");
                        List<Map<String, String>> rowList = dyn.getRowList();
                        if (ObjectUtils.isNotEmpty(rowList) && ObjectUtils.isNotEmpty(mapList)) {
                            for (int i = 0; i < rowList.size(); i++) {
                                FormulaVo formulaVo = new FormulaVo();
                                formulaVo.setFormulaType("1");
                                Map<String, String> map = mapList.get(i);
                                // A row whose paired source row has no bbxm key gets no formula,
                                // and its FormulaVo is discarded.
                                if (map.containsKey("zcycgl_gaap_zsxcy_cyxm#zcycgl_bbxm")) {
                                    String bbId = map.get("zcycgl_gaap_zsxcy_cyxm#zcycgl_bbxm");
                                    String formulaKey = "dqsdswqr_gaapzsxcy_sh_xm#" + (i+1) + "#" + "dysds_ncye_tz";
                                    formulaVo.setFormulaKey(formulaKey);
                                    formulaVo.setFormulaType("1");


                                    // For an unconfirmed item, the adjustment is the source row's
                                    // zcycgl_ncye_tz times the rate cell
                                    // dysds_dysdsl#dysds_ncye_tz divided by 100, formatted with
                                    // "#.00" (e.g. 2000 × 25 / 100 gives 500.00). Any other item
                                    // gets a {P[...]} reference to its own key.
                                    if (wqrBbxmIdList.contains(bbId)) {
                                        String formula = "DataFormatUtils.decimalFormat({Q[zcycgl_gaap_zsxcy_cyxm#" + (i+1) + "#" + "zcycgl_ncye_tz]} * {Q[dysds_dysdsl#dysds_ncye_tz]} / 100  ,'#.00')";
                                        formulaVo.setFormula(formula);
                                        formulaMap.put(formulaKey, formulaVo);
                                    } else {
                                        String formula = "{P[" + formulaKey + "]}";
                                        formulaVo.setFormula(formula);
                                        formulaMap.put(formulaKey, formulaVo);
                                    }
                                }
                            }
                        }

                    } else if ("dysdswqr_zsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)) {
                        // Non-GAAP counterpart of the GAAP branch; it builds the same key pattern
                        // and the same two formula choices from the zcycgl_zsxcy_cyxm source
                        // table.
                        List<Map<String, String>> mapList = zcycglMap.get("zcycgl_zsxcy_cyxm#1");
                        List<Map<String, String>> rowList = dyn.getRowList();
                        if (ObjectUtils.isNotEmpty(rowList) && ObjectUtils.isNotEmpty(mapList)) {
                            for (int i = 0; i < rowList.size(); i++) {
                                FormulaVo formulaVo = new FormulaVo();
                                formulaVo.setFormulaType("1");
                                Map<String, String> map = mapList.get(i);
                                if (map.containsKey("zcycgl_zsxcy_cyxm#zcycgl_bbxm")) {
                                    String bbId = map.get("zcycgl_zsxcy_cyxm#zcycgl_bbxm");
                                    String formulaKey = "dysdswqr_zsxcy_sh_xm#" + (i+1) + "#" + "dysds_ncye_tz";
                                    formulaVo.setFormulaKey(formulaKey);

                                    // Example: row index 1 of an unconfirmed item gives key
                                    // "dysdswqr_zsxcy_sh_xm#2#dysds_ncye_tz", computed from
                                    // "zcycgl_zsxcy_cyxm#2#zcycgl_ncye_tz".
                                    if (wqrBbxmIdList.contains(bbId)) {
                                        String formula = "DataFormatUtils.decimalFormat({Q[zcycgl_zsxcy_cyxm#" + (i+1) + "#" + "zcycgl_ncye_tz]} * {Q[dysds_dysdsl#dysds_ncye_tz]} / 100  ,'#.00')";
                                        formulaVo.setFormula(formula);
                                        formulaMap.put(formulaKey, formulaVo);
                                    } else {
                                        String formula = "{P[" + formulaKey + "]}";
                                        formulaVo.setFormula(formula);
                                        formulaMap.put(formulaKey, formulaVo);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Both returns hand back the same map; this one is reached whenever the request fields
            // were all present.
            return formulaMap;
        }
        return formulaMap;

    }
}
