/*
 * Fetches amounts and access configuration details for an explicitly supplied list of fetch item
 * ids, using the "sbjtThan" engine mode with the period start moved back to the first day of its
 * year. getFetchConfigParams mirrors the other fetch class but skips the template formula scan and
 * the dynamic-row exclusion. getFetchAccessconfigList reads the template id already stored on the
 * request, so it should run after that id has been set, for example by getFetchConfigParams.
 * getFetchAccessconfigMap turns the org's configurations into "projectId_entryName" keys for
 * non-empty entries. getReportItemAccessProjectMap uses that same key form to name report items
 * for the three ids from getFixedRowFetchDataItemIds.
 */
package kd.taxc.itp.business.fetchdata;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.itp.business.jtysbthanrule.ItpJtThanDraftCalculateServiceImpl;
import kd.taxc.itp.business.jtysbthanrule.ItpJtThanDynEngineServiceImpl;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtThanFetchDataBussiness {

    /**
     * Returns an empty map when no base template is found; otherwise it returns report item mapped
     * to amount, and sets the template id and base template on the request.
     */
    public static Map<String, String> getFetchConfigParams(DeclareRequestModel requestModel, List<Long> idList) {

        // 业务数据，主键为引用项目。值为数字
        Map<String, String> businessMap = new HashMap<>();
        TemplateVo templateVo = (TemplateVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_BASE_TEMPLATE, new Object[]{requestModel.getModelId(),
                requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()), DateUtils.stringToDate(requestModel.getSkssqq(), "yyyy-MM-dd"),
                DateUtils.stringToDate(requestModel.getSkssqz(), "yyyy-MM-dd")});
        if (ObjectUtils.isNotEmpty(templateVo)) {
            requestModel.setTemplateId(templateVo.getTemplateId());
            requestModel.setBaseTemplate(templateVo.getTemplate());
            Long templateId = templateVo.getTemplateId();
            ItpJtThanDraftCalculateServiceImpl itpCalculateService = new ItpJtThanDraftCalculateServiceImpl();
            Long taxationsysId = requestModel.getTaxationsys();

            QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxationsysId);
            QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxationsysId);

            // Ids in idList that match no fetch item are silently dropped here.
            QFilter inIdFilter = new QFilter("id", "in", idList);
            DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[] { inIdFilter });
            List<Long> projectIdList = collection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            accessWhereFilter.and(new QFilter("accessproject", "in", projectIdList));
            sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", projectIdList));

            Long taxTypeId = 3L;
            // A mid-year start date is moved back to the first day of that year, so amounts cover
            // the year to date. The original start date still travels as originalSkssqq.
            RuleEngineParamDto dto = new RuleEngineParamDto(requestModel.getOrgId(), taxTypeId,
                    DateUtils.getFirstDateOfYear(DateUtils.stringToDate(requestModel.getSkssqq())), DateUtils.stringToDate(requestModel.getSkssqz()), templateId, accessWhereFilter, sharingPlanWhereFilter,
                    ImmutableBiMap.of("originalSkssqq",DateUtils.stringToDate(requestModel.getSkssqq())), "sbjtThan");
            List<RuleFetchMainDto> list = itpCalculateService.calculateRuleAccess(dto);
            list.stream().forEach(row -> {
                row.getRuleFetchCellSummaryList().forEach(cell -> {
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
     * Unlike getFetchConfigParams, the access filter also requires enable to be true. Dates are
     * parsed with stringToDate2 rather than an explicit pattern.
     */
    public static List<DynamicObject> getFetchAccessconfigList(DeclareRequestModel requestModel, List<Long> idList) {
        Long templateId = requestModel.getTemplateId();
        Long taxSystemId = requestModel.getTaxationsys();
        Long orgId = requestModel.getOrgId();
        Date startDate = DateUtils.stringToDate2(requestModel.getSkssqq());
        Date endDate = DateUtils.stringToDate2(requestModel.getSkssqz());
        QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxSystemId).and(new QFilter("enable", "=", Boolean.TRUE)).and(new QFilter("accessproject", "in", idList));
        QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxSystemId);
        sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", idList));
        RuleEngineParamDto ruleEngineParamDto = new RuleEngineParamDto(orgId, 3L, DateUtils.getFirstDateOfYear(startDate), endDate, templateId, accessWhereFilter, sharingPlanWhereFilter,
                ImmutableBiMap.of("originalSkssqq", startDate), "sbjtThan");
        ItpJtThanDynEngineServiceImpl itpDynEngineService = new ItpJtThanDynEngineServiceImpl();
        Map<Long, List<DynamicObject>> allOrgMatchAccessConfigMap = itpDynEngineService.getAllOrgMatchAccessConfigMap(ruleEngineParamDto);
        // The engine returns configurations for every org; only the requesting org's list is
        // returned, and it is null when that org has no entry.
        return allOrgMatchAccessConfigMap.get(requestModel.getOrgId());
    }


    /**
     * Values are always "1" and act as presence flags. An empty or null configuration list yields
     * an empty map.
     */
    public static Map<String, String> getFetchAccessconfigMap(DeclareRequestModel requestModel, List<Long> idList) {
        Map<String, String> resultMap = new HashMap<>(12);
        List<DynamicObject> accessconfigList = getFetchAccessconfigList(requestModel, idList);
        if (ObjectUtils.isNotEmpty(accessconfigList)) {
            // The property list is taken from the first configuration and applied to all of them,
            // so every configuration must share that entity type.
            DataEntityPropertyCollection properties = accessconfigList.get(0).getDataEntityType().getProperties();

            for (DynamicObject accessConfig : accessconfigList) {
                String projectId = ObjectUtils.isNotEmpty(accessConfig) ? accessConfig.getString("accessproject.id") : "";
                properties.stream().forEach(property -> {
                    if (property instanceof EntryProp) {
                        String name = property.getName();
                        DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);
                        if (ObjectUtils.isNotEmpty(collection)) {
                            // A fetch item 1544976649957721088 with a non-empty entryentity yields
                            // the key "1544976649957721088_entryentity".
                            resultMap.put(projectId + "_" + name, "1");
                        }
                    }
                });
            }
        }
        return resultMap;
    }


    /**
     * Returns a new list on each call, holding the same three ids in fixed order; 12 is only the
     * initial capacity.
     */
    public static List<Long> getFixedRowFetchDataItemIds() {
        List<Long> resultList = new ArrayList(12);
        resultList.add(1544976649957721088L);
        resultList.add(1544976651065366528L);
        resultList.add(1947992929025288192L);
        return resultList;
    }

    /**
     * Builds a new fixed map on each call whatever the arguments, pairing each of the three fixed
     * ids with entryentity and entryentity1, six keys in all. Each value joins a row item and a
     * column with "#".
     */
    public static Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto, Set<String> accessProjectIdList) {
        Map<String, String> projectIdReportItemMap = new HashMap<>();

        projectIdReportItemMap.put("1544976649957721088_entryentity", "dqsds_sqlr_bd#jtysbbd_sds");
        projectIdReportItemMap.put("1544976651065366528_entryentity", "dqsds_sqlr_jt#jtysbbd_sds");
        projectIdReportItemMap.put("1544976649957721088_entryentity1", "dqsds_sqlr_bd#jtysbbd_hjs");
        projectIdReportItemMap.put("1544976651065366528_entryentity1", "dqsds_sqlr_jt#jtysbbd_hjs");
        projectIdReportItemMap.put("1947992929025288192_entryentity", "dqsds_sedm#jtysbbd_sds");
        projectIdReportItemMap.put("1947992929025288192_entryentity1", "dqsds_sedm#jtysbbd_hjs");

        return projectIdReportItemMap;
    }


}
