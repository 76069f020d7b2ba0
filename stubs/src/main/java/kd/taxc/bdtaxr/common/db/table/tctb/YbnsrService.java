// Stand-in for the tax base library kd.taxc.bdtaxr: finds the declare main record of an org, template type and
// period (skssqq/skssqz as yyyy-MM-dd) in a declare main table, with an optional extra filter.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class YbnsrService {

    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String templateType, String skssqq,
                                                      String skssqz, QFilter extra) {
        List<DynamicObject> rows = DataHelperSupport.load(mainTable, MetadataUtil.getAllFieldString(mainTable),
                new QFilter("org", "=", orgId), new QFilter("templatetype", "=", templateType),
                new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)),
                new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)), extra);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
