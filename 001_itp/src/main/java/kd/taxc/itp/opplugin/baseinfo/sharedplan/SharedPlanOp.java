/*
 * Checks shared-plan records in an operation batch before they are saved, using one validator that
 * goes through each entity in order. The checks cover whether the plan's taxation system is valid,
 * whether the rule and org entries are filled in, whether rules repeat, and whether each rule is
 * numbered, enabled, of the public type and on the plan's taxation system. The org entries are
 * then checked for existence, duplicates, tax-org status, and overlap with other plans that use
 * the same taxation system, either in the same batch or already stored in itp_income_shardingplan.
 * Many failed checks end the entity's validation with continue, so later checks run only when
 * earlier ones pass.
 */
package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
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
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class SharedPlanOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator reads the operation's whole batch from dataEntities, which the
        // org overlap check below also scans across entities.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Fetched once for the whole batch, so every entity is compared against the same
                // list of valid taxation system ids.
                List<Long> taxationsysList = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    Long taxationsysId= dataEntity.getDataEntity().getLong("taxationsys.id");
                    DynamicObjectCollection rules = currentObj.getDynamicObjectCollection("ruleentity");
                    DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");
                    // A plan with no taxation system gives a null id, and isNotEmpty on null is
                    // false, so such a plan skips this check.
                    if (ObjectUtils.isNotEmpty(taxationsysId) && !taxationsysList.contains(taxationsysId)){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税收制度不可用。","ItpJtThanSharePlanValidator_1", "taxc-itp-opplugin", new Object[0]));
                        continue;
                    }

                    // Rules are tested before orgs, so a plan with both entries empty gets only
                    // the rule message.
                    if (rules.isEmpty()){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("共享规则范围不能为空。","SharedPlanOp_0", "taxc-itp-opplugin", new Object[0]));
                        continue;
                    }else if (orgs.isEmpty()){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("共享组织范围不能为空。","SharedPlanOp_1", "taxc-itp-opplugin", new Object[0]));
                        continue;
                    }
                    // The rule field may hold either a bare Long id or a loaded DynamicObject, and
                    // the first row decides which of the two branches runs.
                    if (CollectionUtils.isNotEmpty(rules) && (rules.get(0)).get("rule") instanceof Long){
                        List<Long> ruleIds = rules.stream().map(o->o.getLong("rule")).collect(Collectors.toList());
                        QFilter qFilter = new QFilter("id", "in",ruleIds);
                        DynamicObjectCollection collection = QueryServiceHelper.query("itp_accessconfig", "id,number,accessproject.id,taxationsys.id", new QFilter[]{qFilter});
                        // A plan has a duplicate when it has more rule rows than distinct access
                        // projects; for three rules where two share project P, the set has two
                        // members and 3 > 2.
                        Set<Long> set = collection.stream().map(o->o.getLong("accessproject.id")).collect(Collectors.toSet());

                        if (rules.size() > set.size()) {
                            StringBuilder info = new StringBuilder();
                            collection.forEach(o->{
                                // Set.remove returns true only the first time a project is seen,
                                // so later rows with that project are listed; for R1(P), R2(P),
                                // R3(Q) the text becomes "R2 ".
                                if (!set.remove(o.getLong("accessproject.id"))){
                                    info.append(o.getString("number")).append(' ');
                                }
                            });
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。", "SharedPlanOp_2", "taxc-itp-opplugin", new Object[0]), info));
                            continue;
                        }

                    };
                    if (CollectionUtils.isNotEmpty(rules) && (rules.get(0)).get("rule") instanceof DynamicObject) {
                        boolean flag = false;
                        for (DynamicObject rule : rules) {
                            // The loop keeps going after a bad row, so one message is added per
                            // row that has a missing rule or a blank number.
                            if(rule.get("rule") == null || StringUtils.isEmpty(((DynamicObject)rule.get("rule")).getString("number"))){
                                flag = true;
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("共享规则编号不能为空。","SharedPlanOp_3", "taxc-itp-opplugin", new Object[0]));
                            }
                        }
                        if(flag) continue;
                        // Here duplicates are counted by rule id rather than by access project,
                        // unlike the Long branch above.
                        Set<Long> ruleSet = rules.stream().filter(o->null!=o.getDynamicObject("rule")).map(o->o.getDynamicObject("rule").getLong("id")).collect(Collectors.toSet());
                        if (rules.size() > ruleSet.size()) {
                            StringBuilder info = new StringBuilder();
                            rules.forEach(o->{
                                // The same first-sighting trick as above names each repeated rule
                                // by its number.
                                if (!ruleSet.remove(o.getLong("rule.id"))){
                                    info.append(o.getString("rule.number")).append(' ');
                                }
                            });
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。", "SharedPlanOp_2", "taxc-itp-opplugin", new Object[0]), info));
                            continue;
                        }
                        // These two checks do not end the entity's validation, and each offending
                        // row adds its own message, so one rule can produce both errors.
                        rules.forEach(o->{
                            if (!StringUtils.equalsIgnoreCase(o.getString("rule.enable"),"1")){
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("此取数规则未启用。","SharedPlanOp_4", "taxc-itp-opplugin", new Object[0]));
                            }
                            if (!StringUtils.equalsIgnoreCase(o.getString("rule.ruletype"),"public")){
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。","SharedPlanOp_5", "taxc-itp-opplugin", new Object[0]));
                            }
                        });

                        // A plan without a taxation system is given 0 here and then compared with
                        // the taxation system ids of its rules.
                        Long taxSys = currentObj.get("taxationsys")==null?0L:currentObj.getLong("taxationsys.id");
                        QFilter qFilter = new QFilter("id", "in",ruleSet);
                        DynamicObjectCollection collection = QueryServiceHelper.query("itp_accessconfig", "id,number,accessproject.id,taxationsys.id", new QFilter[]{qFilter});
                        Set<Long> taxSysSet = collection.stream().map(m->m.getLong("taxationsys.id")).collect(Collectors.toSet());
                        // An error is raised when the query finds no rules, when the rules span
                        // more than one taxation system, or when their single system differs from
                        // the plan's.
                        if (!CollectionUtils.isNotEmpty(taxSysSet) || taxSysSet.size()!=1 || !taxSysSet.stream().findFirst().get().equals(taxSys)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("税收制度不一致。","SharedPlanOp_10", "taxc-itp-opplugin", new Object[0]));
                            continue;
                        }
                    }

                    // Org checks run only when org rows hold loaded DynamicObjects, so rows
                    // holding bare ids skip the whole org section.
                    if (!orgs.isEmpty() && (orgs.get(0)).get("org") instanceof DynamicObject) {
                        boolean orgCheckResult = false;
                        for (DynamicObject orgRow : orgs) {
                            // As with rules, every blank org row adds a message before the entity
                            // is skipped.
                            if(orgRow.get("org") == null || StringUtils.isEmpty(((DynamicObject)orgRow.get("org")).getString("number"))){
                                orgCheckResult = true;
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("组织编码不能为空。","SharedPlanOp_6", "taxc-itp-opplugin", new Object[0]));
                            }
                        }
                        if(orgCheckResult) continue;
                        Set<Long> orgSet = orgs.stream().map(o->o.getLong("org.id")).collect(Collectors.toSet());
                        // Duplicate orgs end this entity's org checks, because everything after
                        // this point is in the else branch; the listed numbers are built with the
                        // same remove trick.
                        if (orgs.size() > orgSet.size()) {
                            StringBuilder info = new StringBuilder();
                            orgs.forEach(o->{
                                if (!orgSet.remove(o.getLong("org.id"))){
                                    info.append(o.getString("org.number")).append(' ');
                                }
                            });
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s存在重复的共享组织。","SharedPlanOp_7", "taxc-itp-opplugin", new Object[0]), info));
                        }else{
                            List<Long> orgsList = orgs.stream().map((o) -> {
                                return o.getLong("org.id");
                            }).collect(Collectors.toList());
                            QFilter statusFilter = new QFilter("status", "!=", "1");
                            QFilter idFilter = new QFilter("id", "in", orgsList.toArray());
                            // An org whose id is missing from the returned rows is reported as a
                            // non-tax or disabled org.
                            List<DynamicObject> collection = ItpTaxOrgCommonBusiness.queryTaxcOrgByOrgIds(orgsList);

                            Set<Long> taxOrgIds = collection.stream().map(m->m.getLong("id")).collect(Collectors.toSet());
                            List<DynamicObject> noTaxOrg = orgs.stream().filter(m->!taxOrgIds.contains(m.getLong("org.id"))).collect(Collectors.toList());
                            if (CollectionUtils.isNotEmpty(noTaxOrg)){
                                StringBuilder info = new StringBuilder();
                                noTaxOrg.forEach(o->{
                                    info.append(o.getString("org.number")).append(' ');
                                });
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织为非税务组织或被禁用。","SharedPlanOp_11", "taxc-itp-opplugin", new Object[0]), info));
                                continue;
                            }


                            // Combining the org id with the taxation system id, as in "100#7",
                            // means that the same org may appear in plans that use different
                            // taxation systems.
                            Long taxSys = currentObj.get("taxationsys")==null?0L:currentObj.getLong("taxationsys.id");
                            // "orgId#taxationsysId" keys of the other plans in this batch
                            List<String> otherOrgList = new ArrayList<>();
                            // Only other plans in the batch that have a non-zero taxation system
                            // are gathered, and the current plan is excluded by comparing ids as
                            // strings.
                            Arrays.stream(this.dataEntities).forEach(o->{
                                DynamicObject obj = o.getDataEntity();
                                long localTaxSys = obj.get("taxationsys")==null?0L:obj.getLong("taxationsys.id");
                                if (localTaxSys != 0 && !StringUtils.equalsIgnoreCase(obj.getString("id"),currentObj.getString("id"))){
                                    DynamicObjectCollection dynamicObjects = obj.getDynamicObjectCollection("orgentity");
                                    otherOrgList.addAll(dynamicObjects.stream().map(row -> (row.getLong("org.id") + "#" + localTaxSys)).collect(Collectors.toList()));
                                }
                            });
                            List<String> orgsStrList = orgs.stream().map((o) -> {
                                return o.getLong("org.id") + "#" + taxSys;
                            }).collect(Collectors.toList());

                            // For example, if the current plan has "100#7" and another plan in the
                            // batch also has org 100 under system 7, the key "100#7" ends up in
                            // the intersection.
                            List<String> intersection = (List)CollectionUtils.intersection(otherOrgList, orgsStrList);

                            // The database is queried only when the batch itself has no overlap,
                            // leaving out the stored record that has the current plan's id.
                            if(intersection.isEmpty()){
                                QFilter idFilter2 = new QFilter("id", "!=", currentObj.get("id"));
                                List<Long> orgIds = orgs.stream().map(o->o.getLong("org.id")).collect(Collectors.toList());
                                QFilter orgQ = new QFilter("orgentity.org", "in", orgIds);
                                QFilter taxQ =  new QFilter("taxationsys", "=", taxSys);
                                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("itp_income_shardingplan", "orgentity.org.id",new QFilter[]{idFilter2, orgQ, taxQ});
                                dynamicObjectCollection.forEach(row -> {
                                    // Each returned org id becomes a key, so a stored plan that
                                    // uses the same org and taxation system makes the list
                                    // non-empty.
                                    intersection.add(row.getLong("orgentity.org.id") + "#" + taxSys);
                                });
                            }
                            if (!intersection.isEmpty()) {
                                StringBuilder error = new StringBuilder();
                                // The keys are cut back to their org ids, and these are matched
                                // below against the current plan's org ids read as strings.
                                List<String> dupOrgs = intersection.stream().map(m->m.split("#")[0]).collect(Collectors.toList());
                                orgs.forEach(o->{
                                    // Checking the numbers already appended keeps an org from
                                    // being listed twice when it overlaps with more than one plan.
                                    if (dupOrgs.contains(o.getString("org.id")) && !Arrays.asList(error.toString().split(" ")).contains(o.getString("org.number"))){
                                        error.append(o.getString("org.number")).append(' ');
                                    }
                                });
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织已配置共享方案。","SharedPlanOp_9", "taxc-itp-opplugin", new Object[0]), error));
                            }
                        }
                    }
                }
            }
        });
    }

}
