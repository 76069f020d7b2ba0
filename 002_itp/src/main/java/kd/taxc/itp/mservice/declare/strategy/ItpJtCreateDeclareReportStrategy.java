/*
 * Accrual strategy that picks the group ("sdsjt_jt") or standalone ("sdsjt_bd") template from the
 * request category. The request is valid when org, both dates, tax system and category are present
 * and the factory filter passes it. initData runs the base setup first, then replaces the template
 * type and uses the matching report service to set model id, unique key, bill number and a
 * business map. The same business map is also copied into the extend params. createCustomMap later
 * merges fetch configuration into that business map before the base class saves.
 */
package kd.taxc.itp.mservice.declare.strategy;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussiness;
import kd.taxc.itp.mservice.declare.filter.AbstractDataCheckFilter;
import kd.taxc.itp.mservice.declare.filter.DataCheckFilterFactory;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtCreateDeclareReportStrategy extends AbstractCreateDeclareReportStrategy {

    private static Log logger = LogFactory.getLog(ItpJtCreateDeclareReportStrategy.class);

    @Override
    protected DataResultVo checkRequestParam(AccrualRequest requestVo) {
        String orgId = requestVo.getOrgId();
        Date startDate = requestVo.getSkssqq();
        Date endDate = requestVo.getSkssqz();
        Long taxationsys = requestVo.getTaxsystem();
        String category = requestVo.getCategory();
        // ObjectUtils.isEmpty also treats an empty org or category string as missing.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(startDate) || ObjectUtils.isEmpty(endDate)
                || ObjectUtils.isEmpty(taxationsys) || ObjectUtils.isEmpty(category)) {
            return new DataResultVo(false, ResManager.loadKDString("请求参数不能为空！", "ItpJtCreateDeclareReportStrategy_0", "taxc-itp-mservice", new Object[0]));
        }
        //执行数据校验过滤
        AbstractDataCheckFilter checkFilter = DataCheckFilterFactory.createDataCheckFilter();
        DataResultVo resultVo = new DataResultVo();
        checkFilter.checkData(resultVo, requestVo);
        return resultVo;
    }

    @Override
    protected DataResultVo initData(DeclareRequestModel declareRequest, AccrualRequest requestVo) {
        //初始数据
        super.initData(declareRequest, requestVo);
        String orgId = requestVo.getOrgId();
        String startDate = DateUtils.format(requestVo.getSkssqq());
        String endDate = DateUtils.format(requestVo.getSkssqz());
        String category = requestVo.getCategory();
        // The comparison ignores case, and any other category falls back to the standalone
        // template: "SDSJT_JT" gives sdsjt_jt, while "xyz" gives sdsjt_bd.
        declareRequest.setTemplateType("sdsjt_jt".equalsIgnoreCase(category) ? "sdsjt_jt" : "sdsjt_bd");
        //多类型声明报表处理类
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(declareRequest.getTemplateType());
        if (declareReportService != null) {
            declareRequest.setModelId(declareReportService.getModleId());
            //生成唯一标识
            Map<String, String> map = new HashMap<>(5);
            map.put("org", requestVo.getOrgId());
            map.put("skssqq", DateUtils.format(requestVo.getSkssqq()));
            map.put("skssqz", DateUtils.format(requestVo.getSkssqz()));
            map.put("accountsettype", requestVo.getCategory());
            // toString is reached only after checkRequestParam has rejected a null tax system.
            map.put("taxsystem", requestVo.getTaxsystem().toString());
            map.put("templatetype", declareRequest.getTemplateType());
            declareRequest.setUniKey(declareReportService.getUniKey(map));
            // The dates are parsed back from the formatted strings, and the business map passed in
            // is the one present before this method adds its own entries.
            String billNumber = declareReportService.getBillNumber(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), String.valueOf(orgId), declareRequest.getBusinessMap());
            declareRequest.setBillNo(billNumber);
            //设置实体额外数据
            Map<String, String> businessMap = new HashMap<>(12);
            businessMap.put("billno", declareRequest.getBillNo());
            businessMap.put("taxsystem", declareRequest.getTaxationsys().toString());
            // The account set type follows the resolved template type: sdsjt_jt gives "jtzt",
            // everything else gives "bdzt".
            businessMap.put("accountsettype", "sdsjt_jt".equalsIgnoreCase(declareRequest.getTemplateType()) ? "jtzt" : "bdzt");
            businessMap.put("billstatus", "A");
            businessMap.put("createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            businessMap.put("taxtype", "3");
            businessMap.put("draftpurpose", "sjjt");
            // The tax area group is added only when the request supplies one.
            if (requestVo.getTaxareagroup() != null) {
                businessMap.put("taxareagroup", requestVo.getTaxareagroup().toString());
            }
            // An existing business map keeps its other entries, and values here replace any with
            // the same keys.
            if (ObjectUtils.isNotEmpty(declareRequest.getBusinessMap())) {
                declareRequest.getBusinessMap().putAll(businessMap);
            } else {
                declareRequest.setBusinessMap(businessMap);
            }
            // The extend params get the same entries, merged into an existing map or copied into a
            // new one.
            if (ObjectUtils.isNotEmpty(declareRequest.getExtendParams())) {
                declareRequest.getExtendParams().putAll(businessMap);
            } else {
                Map<String, Object> extendParams = new HashMap<>(12);
                extendParams.putAll(businessMap);
                declareRequest.setExtendParams(extendParams);
            }
            //返回结果
            Map<String, Object> result = new HashMap<>(16);
            result.put("org", orgId);
            result.put("skssqq", startDate);
            result.put("skssqz", endDate);
            logger.info("ItpJtCreateDeclareReportStrategy initData finish");
            return DataResultVo.success("create data success", result);
        } else {
            return DataResultVo.fail("declareReportService init fail");
        }

    }

    /**
     * 各类型保存不同数据
     *
     * @param declareRequest
     */
    @Override
    protected void createCustomMap(DeclareRequestModel declareRequest) {
        Map<String, String> fetchConfigParams = ItpFetchDataBussiness.getFetchConfigParams(declareRequest);
        //填充额外数据
        if (ObjectUtils.isNotEmpty(fetchConfigParams)) {
            Map<String, String> businessMap = declareRequest.getBusinessMap();
            if (ObjectUtils.isNotEmpty(businessMap)) {
                declareRequest.getBusinessMap().putAll(fetchConfigParams);
            } else {
                declareRequest.setBusinessMap(fetchConfigParams);
            }
        }
    }

    /**
     * This value is set as the template type by the base initData, but this class's initData
     * replaces it straight away.
     */
    @Override
    protected String getTemplateType(AccrualRequest requestVo) {
        return MultiTableEnum.TSD001.getDeclareMainTable();
    }
}
