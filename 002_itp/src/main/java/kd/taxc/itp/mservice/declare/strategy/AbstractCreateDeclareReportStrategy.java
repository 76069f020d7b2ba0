/*
 * Builds a draft accrual declaration report from an accrual request and returns the outcome as a
 * JSON engine response. doGenerate runs the steps in a fixed order: the subclass validates the
 * request, initData fills the shared DeclareRequestModel, createCustomMap lets a subclass add
 * entries, and saveDraftData creates the report and then loads and saves its tree. Each step reads
 * fields that the earlier steps set on the same request object, such as template type and id.
 * Every handled outcome, failure included, comes back as a serialized EngineResponse.
 */
package kd.taxc.itp.mservice.declare.strategy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.DeclareReportSaveFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.DeclareReportTreeFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractCreateDeclareReportStrategy {

    private static Log logger = LogFactory.getLog(AbstractCreateDeclareReportStrategy.class);

    /**
     * Validation failures, initData failures and KDBizException from the later steps all become
     * fail responses. initData runs outside the try, so anything it throws goes straight to the
     * caller.
     */
    public String doGenerate(DeclareRequestModel declareRequest, AccrualRequest requestVo) {
        DataResultVo vo = checkRequestParam(requestVo); //检查前端入口参数是否合法
        if (!vo.getSuccess()) {
            // The raw requested dates are echoed back, so the caller can tell which period was
            // rejected.
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put("skssqq", requestVo.getSkssqq());
            resultMap.put("skssqz", requestVo.getSkssqz());
            return SerializationUtils.toJsonString(EngineResponse.fail(vo.getMessage(), resultMap));
        }
        DataResultVo initData = initData(declareRequest, requestVo);
        try {
            if (!initData.getSuccess()) {
                return SerializationUtils.toJsonString(EngineResponse.fail(initData.getMessage(), initData.getData()));
            } else {
                // This runs after initData and before saving, so the subclass sees the populated
                // request, and whatever it adds is part of the JSON sent to create.
                this.createCustomMap(declareRequest);
                return this.saveDraftData(declareRequest, initData);
            }
        } catch (KDBizException exception) {
            // The failure still carries initData's org and period map, as the success path does.
            return SerializationUtils.toJsonString(EngineResponse.fail(exception.getMessage(), initData.getData())); //调用失败增加组织税期
        }
    }

    protected abstract DataResultVo checkRequestParam(AccrualRequest requestVo);

    /**
     * Copies the org, the formatted period and the tax system onto the request, and marks it as a
     * refreshed edit raised by an "add" event. Long.valueOf throws if orgId is not numeric. The
     * returned org/period map becomes the payload of every later response.
     */
    protected DataResultVo initData(DeclareRequestModel declareRequest, AccrualRequest requestVo) {
        logger.info("AbstractCreateDeclareReportStrategy initData start");
        String orgId = requestVo.getOrgId();
        String startDate = DateUtils.format(requestVo.getSkssqq());
        String endDate = DateUtils.format(requestVo.getSkssqz());
        declareRequest.setOrgId(Long.valueOf(orgId));
        declareRequest.setSkssqq(startDate);
        declareRequest.setSkssqz(endDate);
        declareRequest.setTaxationsys(requestVo.getTaxsystem());
        declareRequest.setRefresh(true);
        declareRequest.setCustomEvent("add");
        declareRequest.setOperation("edit");
        declareRequest.setTemplateType(getTemplateType(requestVo));
        // A new report id is generated for the table given by getMainTable, so subclasses that
        // override it change which table the id is drawn from.
        declareRequest.setId(TaxDeclarePluginService.generateSBBId(getMainTable()));
        //返回结果
        Map<String, Object> result = new HashMap<>(16);
        result.put("org", orgId);
        result.put("skssqq", startDate);
        result.put("skssqz", endDate);
        logger.info("AbstractCreateDeclareReportStrategy initData finish");
        return DataResultVo.success("create data success", result);
    }

    /**
     * Default hook that does nothing; subclasses override it to add type-specific business data
     * before saving.
     */
    protected void createCustomMap(DeclareRequestModel declareRequest) {
        //各类型保存不同数据
    }

    protected String saveDraftData(DeclareRequestModel declareRequest, DataResultVo initData) {
        logger.info("AbstractCreateDeclareReportStrategy doGenerate start MultiDeclareDataServiceHelper.create");
        // The whole request is serialized to JSON for the create call. Success requires a non-null
        // result, a success flag and non-empty data.
        TaxResult<Map> taxResult = MultiDeclareReportDataServiceHelper.create(SerializationUtils.toJsonString(declareRequest));
        logger.info("AbstractCreateDeclareReportStrategy doGenerate start MultiDeclareDataServiceHelper.create finish");
        if (ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess()
                && ObjectUtils.isNotEmpty(taxResult.getData())) {
            //初始化加载树结构
            Map<String, Object> treeData = new HashMap<>(12);
            // Tree and save handlers are looked up by template type. With no tree handler,
            // treeData stays empty and the save step below is skipped.
            DeclareReportTreeService declareReportTreeService = DeclareReportTreeFactory.createHandler(declareRequest.getTemplateType());
            if (declareReportTreeService != null) {
                treeData = declareReportTreeService.loadTree(declareRequest, "", "");
            }
            logger.info("declareReportTreeService.loadTree");
            //保存树形结构
            DeclareReportSaveService declareReportSaveService = DeclareReportSaveFactory.createHandler(declareRequest.getTemplateType());
            if (declareReportSaveService != null && ObjectUtils.isNotEmpty(treeData)) {
                // The JSON round trip turns the tree map into the Map<String, String> that
                // saveTeeData takes.
                Map<String, String> treeMap = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(treeData), Map.class);
                declareReportSaveService.saveTeeData(declareRequest, treeMap);
                logger.info("declareReportSaveService.saveTeeData");
            }
            return SerializationUtils.toJsonString(EngineResponse.success(ResManager.loadKDString("计提底稿任务生成成功", "AbstractCreateDeclareReportStrategy_0", "taxc-itp-mservice", new Object[0]), initData.getData()));
        } else {
            // A null result gives a fail response with a null message.
            return SerializationUtils.toJsonString(EngineResponse.fail(taxResult == null ? null : taxResult.getMessage(), initData.getData()));
        }

    }

    protected abstract String getTemplateType(AccrualRequest requestVo);

    /**
     * Default table for id generation; subclasses may return another.
     */
    protected String getMainTable() {
        return MultiTableEnum.TSD001.getDeclareMainTable();
    }

}
