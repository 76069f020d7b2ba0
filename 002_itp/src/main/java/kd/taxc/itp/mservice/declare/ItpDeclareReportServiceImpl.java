/*
 * Turns a JSON accrual request into a generated report. The request is parsed, its category picks
 * a strategy from CreateDeclareReportStrategyFactory, and that strategy's doGenerate returns the
 * JSON string sent back. Every failure path, exceptions included, returns a serialized
 * EngineResponse fail. Its data map echoes the period start and end dates (skssqq, skssqz).
 */
package kd.taxc.itp.mservice.declare;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.itp.mservice.api.declare.ItpDeclareReportService;
import kd.taxc.itp.mservice.declare.strategy.AbstractCreateDeclareReportStrategy;
import kd.taxc.itp.mservice.declare.strategy.CreateDeclareReportStrategyFactory;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDeclareReportServiceImpl implements ItpDeclareReportService {

    private static Log logger = LogFactory.getLog(ItpDeclareReportServiceImpl.class);

    @Override
    public String generate(String request) {
        // Holds only the two period dates, so that each failure response can send them back to the
        // caller.
        Map<String, Object> resultMap = new HashMap<>(2);
        try {
            AccrualRequest requestVo = SerializationUtils.fromJsonString(request, AccrualRequest.class);
            String orgId = requestVo.getOrgId();
            Long taxationsys = requestVo.getTaxsystem();
            String category = requestVo.getCategory();
            Date skssqq = requestVo.getSkssqq();
            Date skssqz = requestVo.getSkssqz();
            // The dates are stored before any check, so the category and strategy failures below
            // still report them; if parsing itself throws, the map is still empty when the catch
            // block uses it.
            resultMap.put("skssqq", skssqq);
            resultMap.put("skssqz", skssqz);
            logger.info("ItpDeclareReportServiceImpl generate start orgId={}", orgId);
            logger.info("ItpDeclareReportServiceImpl generate start startDate={}", skssqq);
            logger.info("ItpDeclareReportServiceImpl generate start endDate={}", skssqz);
            logger.info("ItpDeclareReportServiceImpl generate start taxationsys={}", taxationsys);
            logger.info("ItpDeclareReportServiceImpl generate start accountsettype={}", category);
            // Without a category no strategy can be chosen, so the request is rejected before the
            // factory is asked.
            if (ObjectUtils.isEmpty(category)) {
                return SerializationUtils.toJsonString(EngineResponse.fail(ResManager.loadKDString("请求参数不能为空！",
                        "ItpDeclareReportServiceImpl_0", "taxc-itp-mservice", new Object[0]), resultMap));
            }
            // The factory may yield nothing for an unknown category; that case is reported as no
            // available generation service instead of being thrown.
            AbstractCreateDeclareReportStrategy strategy = CreateDeclareReportStrategyFactory.getStrategy(category);
            if (ObjectUtils.isEmpty(strategy)) {
                return SerializationUtils.toJsonString(EngineResponse.fail(ResManager.loadKDString("无可用底稿生成服务！",
                                "ItpDeclareReportServiceImpl_1", "taxc-itp-mservice", new Object[0]),
                        resultMap));
            }
            DeclareRequestModel declareRequest = new DeclareRequestModel();
            // A fresh, empty DeclareRequestModel is handed to the strategy along with the parsed
            // request, and the strategy's JSON string is returned unchanged.
            return strategy.doGenerate(declareRequest, requestVo);
        } catch (Exception e) {
            // Any exception, a malformed JSON request included, is logged and turned into a fail
            // response that carries the exception message.
            logger.error(e);
            return SerializationUtils.toJsonString(EngineResponse.fail(e.getMessage(), resultMap));
        }
    }

}
