/*
 * Answers a dynamic-row fetch request for a tax-loss template. query builds every dynamic-row list
 * for the organization, tax system, template and period, then returns only the list keyed by the
 * "dynRowNo" extend parameter. If any required parameter is missing, the map is empty and query
 * returns an empty list.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.itp.business.papers.ItpTaxLossDraftBussiness;

public class ItpTaxLossDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {
    private static final Log logger = LogFactory.getLog(ItpTaxLossDynamicRowListFetchPlugin.class);
    
    /**
     * Extend-parameter key for the tax system id; its value is expected as a String and parsed to
     * Long.
     */
    public static final String TAX_SYSTEM = "taxsystem";
    /**
     * 取数参数之：建模模板id
     */
    public static final String TEMPLATE_ID = "templateId";

    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Map<String, List<Map<String, Object>>> fetchItemListMap = batchFetchDynRowList(bussinessParamsVo);
        String dynRowNo = bussinessParamsVo.getExtendParams().get("dynRowNo").toString();
        
        // A row number with no entry yields a new empty list rather than null.
        return fetchItemListMap.get(dynRowNo) == null ? new ArrayList<>() : fetchItemListMap.get(dynRowNo);
    }

    private Map<String, List<Map<String, Object>>> batchFetchDynRowList(BussinessParamsVo bussinessParamsVo) {

        Map<String, List<Map<String, Object>>> result = new HashMap<>(8);

        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // If any one of these five inputs is null, the empty map is returned and the business
        // layer is never called.
        if (bussinessParamsVo.getStartDate() == null || bussinessParamsVo.getEndDate() == null ||
                extendParams.get(TEMPLATE_ID) == null || extendParams.get(TAX_SYSTEM) == null ||
                bussinessParamsVo.getOrgId() == null) {
            return result;
        }
        // The template id must already be a Long, since it is cast, while the tax system and org
        // id are parsed from strings.
        Long templateId = (Long) extendParams.get(TEMPLATE_ID);
        Long taxSystemId = Long.parseLong((String) extendParams.get(TAX_SYSTEM));
        Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        
        logger.info("当期动态行取数参数[组织：{},模板id:{},税收制度:{}, 时间:{} - {}]", orgId, templateId, taxSystemId, startDate, endDate);
        
        return ItpTaxLossDraftBussiness.buildDynRowList(orgId, taxSystemId, startDate, endDate, templateId);
    }

}
