/*
 * Enforces, on the enable operation, that a tax-loss setting's validity period overlaps no other
 * setting with the same taxation system and application scope that is enabled or has already
 * passed earlier in the same run. Each selected record is reloaded, a query finds the competing
 * settings, and check with chekcInterDate decides whether any of their date ranges overlap the
 * record's. Records that pass are added to a list the validator shares across the batch, so two
 * records enabled together also conflict with each other.
 */
package kd.taxc.itp.opplugin.baseinfo.taxlosses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 可用税亏设置-启用
 **/
public class TaxLossesConfigEnableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 本次已通过校验的id
        List<Long> succIds = new ArrayList(8);
        // succIds lives outside validate, so it grows as records pass, in the order of
        // dataEntities.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {

                List<Long> ids = Arrays.stream(dataEntities).map(m -> m.getDataEntity().getLong("id"))
                        .collect(Collectors.toList());
                // 开始日期、截止日期、税收制度
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("itp_tax_losses_config",
                        "id,name,number,startdate,enddate,taxationsys,applicationscope,orgentryentity,orgentryentity.org,orgentryentity.org.id", new QFilter("id", "in", ids).toArray());
                // The reload supplies dates, scope and org entries; duplicate ids keep the first
                // loaded object.
                Map<Long, DynamicObject>  objectMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1));

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject taxLossesConfigDyo = objectMap.get(dataEntity.getDataEntity().getLong("id"));
                    // A record the load did not return gets no error and so is not blocked.
                    if (taxLossesConfigDyo == null){
                        continue;
                    }
                    Date startDate = taxLossesConfigDyo.getDate("startdate");
                    Date endDate = taxLossesConfigDyo.getDate("enddate");
                    long taxationsys = taxLossesConfigDyo.getLong("taxationsys.id");
                    String applicationscope = taxLossesConfigDyo.getString("applicationscope");
                    // Excluding the record's own id stops it from conflicting with itself.
                    QFilter filter = new QFilter("id", "!=", dataEntity.getBillPkId())
                            .and("taxationsys", "=", taxationsys)
                            .and("applicationscope", "=", applicationscope);

                    // Includes records passed earlier in this run, which are not yet stored as
                    // enabled.
                    QFilter enableFilter = new QFilter("enable", "=", "1").or("id", "in", succIds);
                    // enable 为1或者在本次处理的数据中
                    filter.and(enableFilter);

                    // For scope "2", a competitor counts only if it shares at least one org with
                    // this record's org entries.
                    if("2".equalsIgnoreCase(applicationscope)){
                        DynamicObjectCollection orgCollection  =
                                (DynamicObjectCollection) taxLossesConfigDyo.get("orgentryentity");
                        List<Object> orgIds = orgCollection.stream().map(m -> m.get("org.id"))
                                .collect(Collectors.toList());
                        filter.and("orgentryentity.org", "in", orgIds);
                    }
                    DynamicObjectCollection dyoList = QueryServiceHelper.query("itp_tax_losses_config",
                            "startdate,enddate,id",
                            filter.toArray());

                    if (check(dyoList, startDate, endDate)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期内已存在相同的适用范围、税收制度的可用税亏设置，请修改。", "TaxLossesConfigEnableOp_0", "taxc-itp-opplugin", new Object[]{}));
                    } else {
                        // Only records without a conflict are added, so a rejected record never
                        // blocks later ones.
                        succIds.add(taxLossesConfigDyo.getLong("id"));
                    }
                }
            }
        }) ;

    }

    /**
     * Returns true at the first stored range that overlaps less..more, and false for a null or
     * empty result.
     */
    private boolean check(DynamicObjectCollection dynamicObjects, Date less, Date more) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return false;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            if (chekcInterDate(startdate, enddate, less, more)) {
                return true;
            }
        }
        return false;
    }

    /**
     * startDate and endDate belong to the stored setting, oldStartDate and newendDate to the one
     * being enabled; a null end date means open-ended and bounds are inclusive. Example: stored
     * 2020-01-01 to 2020-12-31 and new 2020-12-31 with no end gives oldStartDate <= endDate, so
     * the two overlap.
     */
    private boolean chekcInterDate(Date startDate, Date endDate, Date oldStartDate, Date newendDate) {
        if (endDate == null) {
            return newendDate == null || newendDate.compareTo(startDate) >= 0;
        } else if (newendDate == null) {
            return oldStartDate.compareTo(endDate) <= 0;
        } else {
            return oldStartDate.compareTo(endDate) <= 0 && newendDate.compareTo(startDate) >= 0;
        }

    }

}
