/*
 * Picks the loss carry-forward configuration that applies to one organisation under one taxation
 * system on a given date. Enabled configs that start on or before the date are loaded, and any
 * that ended before it are dropped. A config that names the organisation wins over a general one.
 */
package kd.taxc.itp.business.baseinfo;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 亏损结转配置
 *
 */
public class ItpTaxLossConfigBussiness {
    /**
     * Returns null when nothing matches. A scope "2" config that lists orgId is returned at once.
     * Otherwise the last scope "1" config seen in load order is kept.
     */
    public static DynamicObject queryTaxLossConfigByValid(Long orgId, Long taxsystemId, Date skssqz) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("itp_tax_losses_config", "id,number,name,taxationsys,applicationscope,yearfrom,startdate,enddate,kssxnx,orgentryentity,orgentryentity.org", new QFilter[]{new QFilter("taxationsys", "=", taxsystemId).and("startdate", "<=", skssqz)
          .and("enable", "=", "1")});
        DynamicObject result = null;
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date enddate = dynamicObject.getDate("enddate");
                String applicationscope = dynamicObject.getString("applicationscope");
                // A null enddate means the config has no end, so it stays a candidate.
                if (!ObjectUtils.isEmpty(enddate) && enddate.getTime() < skssqz.getTime()) {
                    continue;
                }
                if ("2".equalsIgnoreCase(applicationscope)) {
                    DynamicObjectCollection orgentryentity = dynamicObject.getDynamicObjectCollection("orgentryentity");
                    if (ObjectUtils.isNotEmpty(orgentryentity)) {
                        List<Long> orgList = orgentryentity.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
                        if (orgList.contains(orgId)) {
                            return dynamicObject;
                        }
                    }
                    // A scope "2" config that does not list the organisation is never used as a
                    // fallback.
                    continue;
                }
                if ("1".equalsIgnoreCase(applicationscope)) {
                    result = dynamicObject;
                }
            }
        }
        return result;
    }
}
