// Stand-in for the tax base library kd.taxc.bdtaxr: small shared pieces of the data-helper stand-ins (reading flags,
// ids and validity periods of stored records). Entities and fields the helpers read (seed them through the public
// kd.bos helpers):
//   bos_org: number, name, parent, enable            bos_user: name          bd_taxationsys: number, enable
//   tctb_org_entity (tax org): org, enable
//   tctb_tax_main (taxpayer): orgid, istaxpayer, taxationsys, declarecompanytype,
//       apitudeentryentity(apitudetype, companytype, yxsy, apitudestartdate, apitudeenddate)
//   tctb_org_group: taxtype, status, effectdate, invaliddate, orgrow(orgid, declaration)
//   tctb_provision_shareplan: effectdate, invaliddate, orgentity(org),
//       ruleentity(rule -> itp_proviston_plan: booktype, taxsystem, taxarea, taxtype, cycle)
//   tctb_org_take_relation: taxorg, org, effectdate, invaliddate
//   tccit_recoup_deficit_book: org, happenyear, ksdqnd, lossmoney, entryentity(mbnd, mbzcksje)
//   tpo_template: number, templatetype               tpo_declare_main_tsd: see MultiDeclareReportDataServiceHelper
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public final class DataHelperSupport {

    private DataHelperSupport() {
    }

    /** A flag value: Boolean, number (0 = off), "1"/"true" / "0"/"false"; {@code whenMissing} when null or empty. */
    public static boolean on(Object v, boolean whenMissing) {
        if (v == null || "".equals(v)) {
            return whenMissing;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** The id of a base-data value (DynamicObject or id), null when empty. */
    public static Long id(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v.toString().trim())) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    /** Whether the record's [effectdate, invaliddate] (open where empty) overlaps [start, end] (open where null). */
    public static boolean validIn(DynamicObject o, Date start, Date end) {
        return DateUtils.getIntersectionDate(o.getDate("effectdate"), o.getDate("invaliddate"), start, end) != null;
    }

    public static List<DynamicObject> load(String entity, String fields, QFilter... filters) {
        List<QFilter> fs = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null) {
                fs.add(f);
            }
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, fields, fs.toArray(new QFilter[0]));
        return rows == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rows));
    }
}
