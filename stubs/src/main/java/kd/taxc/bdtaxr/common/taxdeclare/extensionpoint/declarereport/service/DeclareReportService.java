// Stand-in for the tax base library kd.taxc.bdtaxr: declare-report handler of one template type (model, unique key, bill number).
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class DeclareReportService {
    private final String templateType;
    private final String modelId;

    public DeclareReportService(String templateType, String modelId) {
        this.templateType = templateType;
        this.modelId = modelId;
    }

    public String getModleId() {
        return modelId;
    }

    /** The values of the given key parts, in key order, joined by "_". */
    public String getUniKey(Map<String, String> keyParts) {
        StringJoiner joiner = new StringJoiner("_");
        for (String value : new TreeMap<>(keyParts).values()) {
            joiner.add(String.valueOf(value));
        }
        return joiner.toString();
    }

    /** The bill number given in the business data, else one made of template type, org and period. */
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessMap) {
        if (businessMap != null && businessMap.get("billno") != null && !businessMap.get("billno").isEmpty()) {
            return businessMap.get("billno");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        return templateType + "-" + orgId + "-" + (startDate == null ? "" : f.format(startDate)) + "-" + (endDate == null ? "" : f.format(endDate));
    }
}
