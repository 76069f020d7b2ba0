/*
 * Builds a map from report item to amount for a declaration request. It resolves the base
 * template, then collects the rule-fetch formulas configured on that template. It keeps the
 * numeric formulas whose name is a positive integer fetch item id, and drops fetch items whose
 * business type belongs to dynamic rows. The draft calculation rule engine then runs over the
 * access configurations for the remaining items. The template id and base template are written
 * back onto the request model as a side effect.
 */
package kd.taxc.itp.business.fetchdata;

import com.google.common.collect.ImmutableBiMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.itp.business.rule.ItpDraftCalculateServiceImpl;

import org.apache.commons.lang3.ObjectUtils;

public class ItpFetchDataBussiness {



    /**
     * Keys are dynamic-row items with a "#1" suffix, and values are business-type numbers. Only
     * the values are read here, and several keys share one value (YWLB0001 appears four times), so
     * the derived set is smaller than the map. The map is public, static and mutable, so every
     * caller shares it.
     */
    public static Map<String,String> dynRowBizTypeMap = new HashMap<>();
    static{
        dynRowBizTypeMap.put("zcycgl_gaap_yjxcy_cyxm#1","YWLB0005");
        dynRowBizTypeMap.put("zcycgl_gaap_zsxcy_cyxm#1","YWLB0004");
        dynRowBizTypeMap.put("zcycgl_yjxcy_cyxm#1","YWLB0002");
        dynRowBizTypeMap.put("zcycgl_zsxcy_cyxm#1","YWLB0001");
        dynRowBizTypeMap.put("dqsds_yjxcy_cyxm#1","YWLB0002");
        dynRowBizTypeMap.put("dqsds_zsxcy_cyxm#1","YWLB0001");
        dynRowBizTypeMap.put("dqsds_jnsejm_xm#1","YWLB0003");
        dynRowBizTypeMap.put("dqsds_jwsedm_xm#1","YWLB0010");
        dynRowBizTypeMap.put("dysds_gaapzsxcy_sh_xm#1","YWLB0004");
        dynRowBizTypeMap.put("dysds_zsxcy_sh_xm#1","YWLB0001");
        dynRowBizTypeMap.put("dqsds_gaaptz_cyxm#1","YWLB0005");
        dynRowBizTypeMap.put("dqsdswqr_gaapzsxcy_sh_xm#1","YWLB0004");
        dynRowBizTypeMap.put("dysdswqr_zsxcy_sh_xm#1","YWLB0001");
        dynRowBizTypeMap.put("sjjs_dqsdsfy_zmtzxm#1","YWLB0007");
        dynRowBizTypeMap.put("sjjs_dysdsfy_zmtzxm#1","YWLB0008");
        dynRowBizTypeMap.put("sjjs_yjhyjsds_zmtzxm#1","YWLB0009");

    }

    public static final String TAX_SYSTEM = "taxsystem";

    public static final String TEMPLATE_ID = "templateId";

    /**
     * Returns an empty map when no base template is found. Otherwise it returns report item mapped
     * to the amount's string form, both period dates being parsed as yyyy-MM-dd for the template
     * lookup.
     */
    public static Map<String, String> getFetchConfigParams(DeclareRequestModel requestModel) {
        // 业务数据，主键为引用项目。值为数字
        Map<String, String> businessMap = new HashMap<>();
        TemplateVo templateVo = (TemplateVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_BASE_TEMPLATE, new Object[]{requestModel.getModelId(),
                requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()), DateUtils.stringToDate(requestModel.getSkssqq(), "yyyy-MM-dd"), DateUtils.stringToDate(requestModel.getSkssqz(), "yyyy-MM-dd")});
        if (ObjectUtils.isNotEmpty(templateVo)) {
            // Callers rely on these two setters, since the request leaves this method carrying the
            // resolved template.
            requestModel.setTemplateId(templateVo.getTemplateId());
            requestModel.setBaseTemplate(templateVo.getTemplate());
            Long templateId = templateVo.getTemplateId();
            ItpDraftCalculateServiceImpl itpCalculateService = new ItpDraftCalculateServiceImpl();
            Long taxationsysId = requestModel.getTaxationsys();

            // Both filters start with the same taxation system condition: one targets access
            // configurations directly, the other the sharing plan through its rule entries.
            QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxationsysId);
            QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxationsysId);

            Set<String> dynBizTypeSet = new HashSet<>();
            dynRowBizTypeMap.forEach((key,value)->{
                dynBizTypeSet.add(value);
            });

            QFilter templateIdQ = new QFilter("template", "=", templateId);
            // Only the formula column is used from these template bindings; the report item column
            // is fetched but ignored here.
            DynamicObjectCollection col = QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula", new QFilter[] { templateIdQ });
            List<Long> formulaList = col.stream().map(o -> o.getLong("formula")).collect(Collectors.toList());
            QFilter idQ = new QFilter("id", "in", formulaList);
            QFilter dataTypeQ = new QFilter("datatype", "=", "number");
            // The three conditions together keep numeric formulas whose text begins with "{P["
            // among the template's formulas.
            QFilter formulaQ = new QFilter("formula", "like", "{P[%");
            DynamicObjectCollection ruleFetchCol = QueryServiceHelper.query("tpo_rule_fetch", "name", new QFilter[] { idQ,formulaQ,dataTypeQ });

            // The name is read as a long only after passing isPositiveInteger, so names such as
            // "abc", "0" or "-5" are dropped instead of breaking the parse.
            List<Long> ids = ruleFetchCol.stream().filter(row -> isPositiveInteger(row.getString("name"))).map(o -> o.getLong("name")).collect(Collectors.toList());


            // 排除动态行业务类型的取数项目
            QFilter bizTypeFilter = new QFilter("biztype.number", "not in", dynBizTypeSet);
            QFilter inIdFilter = new QFilter("id", "in", ids);
            // Keeps the fetch items that exist, are among the parsed ids and whose business type
            // is not one of the dynamic-row types.
            DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[] { bizTypeFilter,inIdFilter});
            List<Long> projectIdList = collection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            // Both filters are extended with the surviving fetch item ids, so the engine only sees
            // access configurations and sharing plans for those items.
            accessWhereFilter.and(new QFilter("accessproject", "in", projectIdList));
            sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", projectIdList));

            Long taxTypeId = 3L;
            // The engine runs over the request's own start and end dates, with the start date also
            // passed as originalSkssqq and the mode tag "sjjt".
            RuleEngineParamDto dto = new RuleEngineParamDto(requestModel.getOrgId(), taxTypeId,
                    DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()), templateId, accessWhereFilter, sharingPlanWhereFilter,
                    ImmutableBiMap.of("originalSkssqq",DateUtils.stringToDate(requestModel.getSkssqq())), "sjjt");
            List<RuleFetchMainDto> list = itpCalculateService.calculateRuleAccess(dto);
            list.stream().forEach(row -> {
                row.getRuleFetchCellSummaryList().forEach(cell -> {
                    // Cells without a report item are skipped, and when two cells share a report
                    // item the later one overwrites the earlier amount.
                    if (StringUtil.isNotEmpty(cell.getReportItem())) {
                        businessMap.put(cell.getReportItem(), String.valueOf(cell.getAmount()));
                    }
                });
            });

            return businessMap;
        }
        return businessMap;
    }

    /**
     * Accepts an optional leading plus and no leading zero: "12" and "+7" pass, while "0", "012",
     * "1.5" and "-3" fail.
     */
    public static boolean isPositiveInteger(String orginal){
        return isMatch("^\\+{0,1}[1-9]\\d*", orginal);
    }

    private static boolean isMatch(String regex, String orginal){
        // Null or blank input returns false before any pattern is compiled; " 12" is not blank but
        // still fails, because matches needs the whole string to fit.
        if (orginal == null || orginal.trim().equals("")) {
            return false;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher isNum = pattern.matcher(orginal);
        return isNum.matches();
    }


}
