// Stand-in for the tax base library kd.taxc.bdtaxr: the loss stand-book of income tax
// (tccit_recoup_deficit_book: org, happenyear, ksdqnd, lossmoney, entryentity(mbnd, mbzcksje)).
package kd.taxc.bdtaxr.common.helper.tccit;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RecoupDeficitStandBookServiceHelper {

    public static final String ENTITY = "tccit_recoup_deficit_book";

    /** The org's loss rows that happened in the 20 years before the year of {@code yearFrom}, oldest first. */
    public static TaxResult<List<DynamicObject>> getLast20YearsStandBook(Long orgId, Date yearFrom) {
        Date yearStart = DateUtils.getFirstDateOfYear(yearFrom);
        Calendar c = Calendar.getInstance();
        c.setTime(yearStart);
        c.add(Calendar.YEAR, -20);
        List<DynamicObject> rows = DataHelperSupport.load(ENTITY,
                "id,org,happenyear,ksdqnd,lossmoney,entryentity,entryentity.mbnd,entryentity.mbzcksje",
                new QFilter("org", "=", orgId));
        rows.removeIf(r -> r.getDate("happenyear") == null || r.getDate("happenyear").before(c.getTime())
                || !r.getDate("happenyear").before(yearStart));
        rows.sort(Comparator.comparing(r -> r.getDate("happenyear")));
        return TaxResult.ok(rows);
    }
}
