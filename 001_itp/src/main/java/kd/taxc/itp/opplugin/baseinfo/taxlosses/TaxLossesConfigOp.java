/*
 * Validates tax-loss configuration records before the operation goes ahead, using a single
 * validator that runs over every entity in the batch. For each record it checks the date order,
 * the tax system and organizations (for new records or a "new" import), and the loss expiry years.
 * It then checks that no other enabled configuration with the same tax system and scope, and with
 * a shared organization when the scope is "2", has an overlapping validity period. Last, it checks
 * that the rows in the amount-limit and ratio tables do not overlap. State shared across entities
 * includes a per-tax-system cache of valid organizations and a list of ids that passed and are
 * enabled. Records earlier in the same batch therefore count as enabled configurations when later
 * ones are checked. check and chekcInterDate test period overlap, and a null end date means the
 * period is open-ended.
 */
package kd.taxc.itp.opplugin.baseinfo.taxlosses;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 可用税亏设置-校验
 **/
public class TaxLossesConfigOp extends AbstractOperationServicePlugIn {
    /**
     * Upper-bound field of a limit row; a null or zero value is read as no upper bound.
     */
    private static final String MAX_MBXE = "max_mbxe";
    /**
     * Upper-bound field of a ratio row, read the same way: null or zero means unbounded.
     */
    private static final String MAX_MBBL = "max_mbbl";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Fetched once per operation, before any entity is validated, and reused for every entity.
        List<Long> validTaxationsys =  ItpTaxationsysCommonBusiness.queryValidTaxationsys();
        // Maps a tax system id to its valid organization ids and is filled lazily, so each tax
        // system is queried at most once per run; a null query result is stored as an empty list.
        Map<Long, List<Long>> orgMap = new HashMap<>(8);

        // 本次已通过校验且启用的id
        List<Long> succIds = new ArrayList(8);

        // The "importtype" variable set to "new" forces the tax system and organization checks
        // even on records that already have an id.
        Map<String, String> varMap = this.getOption().getVariables();

        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Errors accumulate per entity; checkResult records whether any fatal error was
                // added, and isOrgEmpty stops the empty-organization message from being added
                // twice.
                for(ExtendedDataEntity dataEntity: dataEntities){
                    boolean isOrgEmpty = false;
                    boolean checkResult = true;
                    DynamicObject taxLossesConfigDyo = dataEntity.getDataEntity();
                    Date startDate = taxLossesConfigDyo.getDate("startdate");
                    Date endDate = taxLossesConfigDyo.getDate("enddate");
                    String applicationscope = taxLossesConfigDyo.getString("applicationscope");
                    // Runs only when both dates are present, and equal dates pass; continue skips
                    // every other check, so the record is never added to succIds.
                    if ((null != startDate && null != endDate) && endDate.before(startDate)){
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期止不能小于有效期起。", "TaxLossesConfigOp_0", "taxc-itp-opplugin", new Object[]{}));
                        continue;
                    }
                    // An absent value stays null, so the branches below can tell a missing value
                    // apart from 0.
                    Long kssxnx = taxLossesConfigDyo.get("kssxnx")== null ? null : taxLossesConfigDyo.getLong("kssxnx");
                    // A value of 0 is treated below as no tax system, and the organization check
                    // is skipped for it.
                    long taxationsys = taxLossesConfigDyo.getLong("taxationsys.id");
                    // 更新，且非新版，更新的修改的时候不进行校验校验组织
                    if(taxLossesConfigDyo.getLong("id") == 0 || "new".equals(varMap.get("importtype"))){
                        if(!validTaxationsys.contains(taxationsys)){
                            checkResult = false;
                            String error = ResManager.loadKDString("税收制度不可用。", "TaxLossesConfigOp_1", "taxc-itp-opplugin", new Object[]{});
                            addFatalErrorMessage(dataEntity, error);
                        }

                        // Scope "2" means the record lists its own organizations; other scopes
                        // skip the organization checks.
                        if("2".equalsIgnoreCase(applicationscope)){
                            DynamicObjectCollection orgCollection = (DynamicObjectCollection)dataEntity.getDataEntity().get("orgentryentity");
                            if(CollectionUtils.isEmpty(orgCollection)){
                                isOrgEmpty = true;
                                checkResult = false;
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("适用组织至少录入一行数据，请补充。", "TaxLossesConfigOp_4", "taxc-itp-opplugin", new Object[]{}));
                            }else {
                                List<Long> ids = orgCollection.stream().map(m -> m.getLong("org.id")).collect(Collectors.toList());
                                if(taxationsys != 0){
                                    // 可用组织
                                    List<Long> vaildOrgs = orgMap.get(taxationsys);
                                    if(vaildOrgs == null){
                                        vaildOrgs = ItpTaxOrgCommonBusiness.queryValidTaxOrg(taxationsys);
                                        orgMap.put(taxationsys, vaildOrgs == null ? new ArrayList<>(8) : vaildOrgs);
                                    }
                                    vaildOrgs = vaildOrgs == null ? new ArrayList<>(8) : vaildOrgs;
                                    // Every listed organization must be valid: organizations [10,
                                    // 11] against valid [10] fail.
                                    boolean containsAll = vaildOrgs.containsAll(ids);
                                    if(!containsAll ){
                                        checkResult  = false;
                                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("存在不可用组织，请修改。", "TaxLossesConfigOp_12", "taxc-itp-opplugin", new Object[]{}));
                                    }
                                }
                            }
                        }
                    }

                    // Tax system id 1 needs kssxnx >= 1. Other systems turn null into 0 and accept
                    // 0, but reject negatives: -2 fails, while 0 and 3 pass.
                    if(taxationsys ==1){
                        // 亏损效期限
                        if(kssxnx == null){
                            checkResult = false;
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写亏损失效年限。", "TaxLossesConfigOp_2", "taxc-itp-opplugin", new Object[]{}));
                        }else if(kssxnx  < 1){
                            checkResult = false;
                            String error = ResManager.loadKDString("亏损失效年限不能小于1，请修改。", "TaxLossesConfigOp_3", "taxc-itp-opplugin", new Object[]{});
                            addFatalErrorMessage(dataEntity, error);
                        }
                    } else if (kssxnx == null) {
                        // Writes 0 back onto the entity, so the saved value is 0 rather than
                        // empty.
                        taxLossesConfigDyo.set("kssxnx", 0);
                    } else if(kssxnx  < 1 && kssxnx != 0){
                        checkResult = false;
                        String error = ResManager.loadKDString("亏损失效年限不能小于1，请修改。", "TaxLossesConfigOp_3", "taxc-itp-opplugin", new Object[]{});
                        addFatalErrorMessage(dataEntity, error);
                    }

                    // A missing enable flag counts as enabled, so such records are checked for
                    // conflicts.
                    boolean enable = taxLossesConfigDyo.get("enable") == null || taxLossesConfigDyo.getBoolean("enable") ;
                    if(enable){
                        // Other configurations (excluding this record's own pk) with the same tax
                        // system and scope are candidates for a conflict.
                        QFilter filter = new QFilter("id", "!=", dataEntity.getBillPkId())
                                .and("taxationsys", "=", taxationsys)
                                .and("applicationscope", "=", applicationscope);
                        // A candidate counts if it is stored as enabled, or if it passed earlier
                        // in this same batch.
                        QFilter enableFilter = new QFilter("enable", "=", "1").or("id", "in", succIds);
                        // enable 为1或者在本次处理的数据中
                        filter.and(enableFilter);

                        if("2".equalsIgnoreCase(applicationscope)){
                            DynamicObjectCollection orgCollection =
                                    (DynamicObjectCollection)dataEntity.getDataEntity().get("orgentryentity");
                            // When the earlier block already reported an empty organization list,
                            // isOrgEmpty keeps this message from repeating.
                            if(CollectionUtils.isEmpty(orgCollection) && !isOrgEmpty){
                                checkResult = false;
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("适用组织至少录入一行数据，请补充。", "TaxLossesConfigOp_4", "taxc-itp-opplugin", new Object[]{}));
                            }
                            List<Object> ids = orgCollection.stream().map(m -> m.get("org.id"))
                                    .collect(Collectors.toList());
                            // Narrows candidates to those sharing at least one organization with
                            // this record.
                            filter.and("orgentryentity.org", "in", ids);
                        }
                        DynamicObjectCollection dyoList = QueryServiceHelper.query("itp_tax_losses_config",
                                "startdate,enddate,id,orgentryentity.org",
                                filter.toArray());

                        // Any returned period that overlaps this record's period is a conflict.
                        if (check(dyoList, startDate, endDate)) {
                            checkResult = false;
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期内已存在相同的适用范围、税收制度的可用税亏设置，请修改。", "TaxLossesConfigOp_5", "taxc-itp-opplugin", new Object[]{}));
                        }
                    }

                    // 亏损允许补的限额校验区间重复
                    DynamicObjectCollection ksmbxeEntryentity = taxLossesConfigDyo.getDynamicObjectCollection("ksmbxeentryentity");
                    // 第一次 遍历 检查min不为空
                    l1:for (int row = 0; row < ksmbxeEntryentity.size(); row++) {
                        DynamicObject dyo  = ksmbxeEntryentity.get(row);
                        BigDecimal minMbxe = dyo.getBigDecimal("min_mbxe");
                        if (minMbxe == null) {
                            checkResult  = false;
                            String error = String.format(ResManager.loadKDString("亏损弥补限额 区间最小金额不能为空。", "TaxLossesConfigOp_6", "taxc-itp-opplugin", new Object[]{}), row+1);
                            addFatalErrorMessage(dataEntity, error);
                            break;
                        }
                        // A zero maximum is normalised to null, so it counts as unbounded in the
                        // overlap tests below.
                        BigDecimal maxMbxe = dyo.getBigDecimal(MAX_MBXE) == null || dyo.getBigDecimal(MAX_MBXE).compareTo(BigDecimal.ZERO) == 0 ? null : dyo.getBigDecimal(MAX_MBXE);
                        if (null != maxMbxe && maxMbxe.compareTo(minMbxe) < 0 ) {
                            checkResult  = false;
                            String error = String.format(ResManager.loadKDString("亏损弥补限额 第%s行区间最大金额不能小于区间最小金额。", "TaxLossesConfigOp_7", "taxc-itp-opplugin", new Object[]{}), row+1);
                            addFatalErrorMessage(dataEntity, error);
                            break;
                        }
                        // Each pair is compared in both orders, once from each row's outer pass.
                        for (int rowCompare = 0; rowCompare < ksmbxeEntryentity.size(); rowCompare++) {
                            DynamicObject dyoForCompare = ksmbxeEntryentity.get(rowCompare);
                            // Rows without a minimum are skipped here; they are reported when the
                            // outer loop reaches them.
                            if(rowCompare == row || dyoForCompare.getBigDecimal("min_mbxe") == null){
                                continue;
                            }
                            BigDecimal minMbxeCompare = dyoForCompare.getBigDecimal("min_mbxe");
                            BigDecimal maxMbxeCompate = dyoForCompare.getBigDecimal(MAX_MBXE) == null || dyoForCompare.getBigDecimal(MAX_MBXE).compareTo(BigDecimal.ZERO) == 0 ? null : dyoForCompare.getBigDecimal(MAX_MBXE);
                            // 如果两个区间都没有最大值=》肯定存在交集
                            if (null == maxMbxe && null == maxMbxeCompate) {
                                checkResult =false;
                                String error = String.format(ResManager.loadKDString("亏损弥补限额 区间金额存在交集，请修改。", "TaxLossesConfigOp_8", "taxc-itp-opplugin", new Object[]{}), row+1);
                                addFatalErrorMessage(dataEntity, error);
                                // 上层跳出
                                break l1;
                            }
                            // 两个区间互不相离即存在交集，无最大值视为无上限
                            if ((null == maxMbxe || minMbxeCompare.compareTo(maxMbxe) <= 0) && (null == maxMbxeCompate || minMbxe.compareTo(maxMbxeCompate) <= 0)) {
                                checkResult =false;
                                String error = String.format(ResManager.loadKDString("亏损弥补限额 区间金额存在交集，请修改。", "TaxLossesConfigOp_8", "taxc-itp-opplugin", new Object[]{}), row+1);
                                addFatalErrorMessage(dataEntity, error);
                                break l1;
                            }
                        }
                    }

                    // 亏损允许补的比例校验区间重复
                    DynamicObjectCollection ksmbblEntryentity = taxLossesConfigDyo.getDynamicObjectCollection("ksmbblentryentity");
                    // 第一次 遍历 检查min不为空
                    l2:for (int row = 0; row < ksmbblEntryentity.size(); row++) {
                        DynamicObject dyo  = ksmbblEntryentity.get(row);
                        BigDecimal minMbxe = dyo.getBigDecimal("min_mbbl");
                        if (minMbxe == null) {
                            checkResult  = false;
                            String error = String.format(ResManager.loadKDString("亏损弥补比例 区间最小金额不能为空。", "TaxLossesConfigOp_9", "taxc-itp-opplugin", new Object[]{}), row+1);
                            addFatalErrorMessage(dataEntity, error);
                            break;
                        }
                        // A zero ratio maximum likewise becomes null and counts as unbounded.
                        BigDecimal maxMbxe = dyo.getBigDecimal(MAX_MBBL) == null || dyo.getBigDecimal(MAX_MBBL).compareTo(BigDecimal.ZERO) == 0 ? null:dyo.getBigDecimal(MAX_MBBL );
                        if (null != maxMbxe && maxMbxe.compareTo(minMbxe) < 0 ) {
                            checkResult  = false;
                            String error = String.format(ResManager.loadKDString("亏损弥补比例 第%s行区间最大金额不能小于区间最小金额。", "TaxLossesConfigOp_10", "taxc-itp-opplugin", new Object[]{}), row+1);
                            addFatalErrorMessage(dataEntity, error);
                            break;
                        }
                        for (int rowCompare = 0; rowCompare < ksmbblEntryentity.size(); rowCompare++) {
                            DynamicObject dyoForCompare = ksmbblEntryentity.get(rowCompare);
                            if(rowCompare == row || dyoForCompare.getBigDecimal("min_mbbl") == null){
                                continue;
                            }
                            BigDecimal minMbxeCompare = dyoForCompare.getBigDecimal("min_mbbl");
                            BigDecimal maxMbxeCompate = dyoForCompare.getBigDecimal(MAX_MBBL) == null || dyoForCompare.getBigDecimal(MAX_MBBL).compareTo(BigDecimal.ZERO) == 0 ? null: dyoForCompare.getBigDecimal(MAX_MBBL);
                            // 如果两个区间都没有最大值=》肯定存在交集
                            if (null == maxMbxe && null == maxMbxeCompate) {
                                checkResult =false;
                                String error = String.format(ResManager.loadKDString("亏损弥补比例 区间金额存在交集，请修改。", "TaxLossesConfigOp_11", "taxc-itp-opplugin", new Object[]{}), row+1);
                                addFatalErrorMessage(dataEntity, error);
                                // 上层跳出
                                break l2;
                            }
                            // 两个区间互不相离即存在交集，无最大值视为无上限
                            if ((null == maxMbxe || minMbxeCompare.compareTo(maxMbxe) <= 0) && (null == maxMbxeCompate || minMbxe.compareTo(maxMbxeCompate) <= 0)) {
                                checkResult =false;
                                String error = String.format(ResManager.loadKDString("亏损弥补比例 区间金额存在交集，请修改。", "TaxLossesConfigOp_11", "taxc-itp-opplugin", new Object[]{}), row+1);
                                addFatalErrorMessage(dataEntity, error);
                                break l2;
                            }
                        }
                    }

                    // Only records without errors that are enabled are added, so later entities in
                    // the batch treat them as conflicting configurations.
                    if(checkResult && enable){
                        // The pk object is converted to Long through its string form.
                        succIds.add(Long.parseLong(String.valueOf(dataEntity.getBillPkId())));
                    }
                }
            }
        });

    }

    /**
     * Returns true as soon as one queried configuration's period overlaps [less, more]; an empty
     * or null collection gives false.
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
     * startDate and endDate belong to the stored configuration, while oldStartDate and newendDate
     * are the period being validated; a null end means open-ended.
     */
    private boolean chekcInterDate(Date startDate, Date endDate, Date oldStartDate, Date newendDate) {
        if (endDate == null) {
            // A stored period with no end overlaps unless the new period ends before it starts,
            // for example when the new end is the day before the stored start.
            return newendDate == null || newendDate.compareTo(startDate) >= 0;
        } else if (newendDate == null) {
            // A new period with no end overlaps unless it starts after the stored period ends.
            return oldStartDate.compareTo(endDate) <= 0;
        } else {
            // Both periods are bounded, so this is a closed-interval test and a shared boundary
            // day counts as overlap.
            return oldStartDate.compareTo(endDate) <= 0 && newendDate.compareTo(startDate) >= 0;
        }

    }
}
