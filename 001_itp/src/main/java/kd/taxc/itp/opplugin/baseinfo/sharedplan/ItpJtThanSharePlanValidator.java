/*
 * Validates shared-plan entities in the current batch, each on its own, and checks rules before
 * orgs. The plan's taxation system must be in the valid list, and the rule and org entries must
 * not be empty. Rules must not repeat, must be enabled, must be of the public type and must share
 * the plan's taxation system. Orgs must have numbers, must not repeat, must be tax orgs, and each
 * org must not already be in another plan under the same taxation system, either in this batch or
 * in stored plans. Most failures add one error and skip the rest of that entity's checks.
 */
package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.itp.business.accessconfig.ItpJtThanAccessconfigBussiness;
import kd.taxc.itp.business.sharedplan.ItpJtThanSharingPlanBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 共享方案校验器
 */
public class ItpJtThanSharePlanValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Fetched once before the loop, so every entity is checked against the same list of valid
        // taxation system ids.
        List<Long> taxationsysList = ItpTaxationsysCommonBusiness.queryValidTaxationsys();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            // A plan with no taxation system passes the next check, because the null id fails the
            // not-empty test.
            Long taxationsysId = dataEntity.getDataEntity().getLong("taxationsys.id");
            DynamicObjectCollection rules = currentObj.getDynamicObjectCollection("ruleentity");
            DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");
            if (ObjectUtils.isNotEmpty(taxationsysId) && !taxationsysList.contains(taxationsysId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税收制度不可用。", "ItpJtThanSharePlanValidator_1", "taxc-itp-opplugin", new Object[0]));
                continue;
            }
            if (rules.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("共享规则范围不能为空。", "SharedPlanOp_0", "taxc-itp-opplugin", new Object[0]));
                continue;
            }
            if (orgs.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("共享组织范围不能为空。", "SharedPlanOp_1", "taxc-itp-opplugin", new Object[0]));
                continue;
            }
            // 共享规则为ID时，校验取数项目是否重复
            if (CollectionUtils.isNotEmpty(rules) && rules.get(0).get("rule") instanceof Long) {
                // The rule entries here carry plain ids, so duplicates can only be found through
                // the access configs that the query returns for those ids.
                List<Long> ruleIds = rules.stream()
                        .map(o -> o.getLong("rule"))
                        .collect(Collectors.toList());
                DynamicObjectCollection collection = ItpJtThanAccessconfigBussiness.queryItpJtThanAccessconfigJhByIds(ruleIds);
                Set<Long> set = collection.stream()
                        .map(o -> o.getLong("accessproject.id"))
                        .collect(Collectors.toSet());
                // Each access project is counted once, so fewer distinct projects than rule rows
                // means two rules share a project.
                if (rules.size() > set.size()) {
                    StringBuilder info = new StringBuilder();
                    collection.forEach(o -> {
                        // The first remove of a project succeeds, and later ones fail, so only the
                        // repeats are listed; for projects 7, 7 and 9, the second row's number is
                        // appended.
                        if (!set.remove(o.getLong("accessproject.id"))) {
                            info.append(o.getString("number")).append(' ');
                        }
                    });
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                    "存在取数项目相同的取数规则：%1$s。",
                                    "SharedPlanOp_2", "taxc-itp-opplugin", new Object[0]),
                                    info));
                    continue;
                }
            }
            // The rule entries here are loaded objects, so their number, id, enable flag, type and
            // access project can be read directly.
            if (CollectionUtils.isNotEmpty(rules) && rules.get(0).get("rule") instanceof DynamicObject) {
                // 共享规则为对象时的校验
                boolean flag = false;
                // Every row is checked before skipping, so each row without a rule or number adds
                // its own error.
                for (DynamicObject rule : rules) {
                    if (rule.get("rule") == null || StringUtils.isEmpty(((DynamicObject) rule.get("rule")).getString("number"))) {
                        flag = true;
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("共享规则编号不能为空。", "SharedPlanOp_3", "taxc-itp-opplugin", new Object[0]));
                    }
                }
                if (flag) {
                    continue;
                }
                // 判断分录的共享规则是否存在重复的
                Set<Long> ruleSet = rules.stream()
                        .filter(o -> null != o.getDynamicObject("rule"))
                        .map(o -> o.getDynamicObject("rule").getLong("id"))
                        .collect(Collectors.toSet());
                // This handles the same rule selected on two rows; the remove-based loop below
                // lists the number of each repeated row.
                if (rules.size() > ruleSet.size()) {
                    StringBuilder info = new StringBuilder();
                    rules.forEach(o -> {
                        if (!ruleSet.remove(o.getLong("rule.id"))) {
                            info.append(o.getString("rule.number")).append(' ');
                        }
                    });
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                    "存在取数项目相同的取数规则：%1$s",
                                    "SharedPlanOp_2", "taxc-itp-opplugin", new Object[0]),
                                    info));
                    continue;
                }

                // 判断分录的共享规则取数项目是否存在重复的
                Set<Long> ruleAccessprojectSet = rules.stream()
                        .filter(o -> null != o.getDynamicObject("rule"))
                        .map(o -> o.getDynamicObject("rule").getLong("accessproject.id"))
                        .collect(Collectors.toSet());
                // This runs only once the rule ids are unique, and catches distinct rules that
                // point to one access project; the message lists no numbers.
                if (rules.size() > ruleAccessprojectSet.size()) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "存在取数项目相同的取数规则。",
                            "SharedPlanOp_2", "taxc-itp-opplugin", new Object[0])));
                    continue;
                }

                // 校验共享规则是否启用且为可分配规则
                rules.forEach(o -> {
                    // These errors are added per row and do not skip the later checks, so one row
                    // can raise both messages.
                    if (!StringUtils.equalsIgnoreCase(o.getString("rule.enable"), "1")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("此取数规则未启用。", "SharedPlanOp_4", "taxc-itp-opplugin", new Object[0]));
                    }
                    if (!StringUtils.equalsIgnoreCase(o.getString("rule.ruletype"), "public")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。", "SharedPlanOp_5", "taxc-itp-opplugin", new Object[0]));
                    }
                });

                // 校验共享规则的税收制度与方案一致
                Long taxSys = currentObj.get("taxationsys") == null ? 0L : currentObj.getLong("taxationsys.id");
                // Only the distinct rule ids are queried, because the duplicate check above has
                // already passed.
                DynamicObjectCollection collection = ItpJtThanAccessconfigBussiness.queryItpJtThanAccessconfigJhByIds(new ArrayList<>(ruleSet));
                Set<Long> taxSysSet = collection.stream().map(m -> m.getLong("taxationsys.id")).collect(Collectors.toSet());
                // This passes only when the configs yield exactly one taxation system and it
                // equals the plan's; a plan without one is compared as 0, so it fails whenever the
                // configs carry a real id.
                if (!CollectionUtils.isNotEmpty(taxSysSet) || taxSysSet.size() != 1 || !taxSysSet.stream().findFirst().get().equals(taxSys)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("税收制度不一致。", "SharedPlanOp_10", "taxc-itp-opplugin", new Object[0]));
                    continue;
                }
            }

            // 共享组织校验
            if (orgs.isEmpty() || !(orgs.get(0).get("org") instanceof DynamicObject)) {
                // The org checks below need loaded org objects; if the first row holds anything
                // else, the org checks are skipped for this entity.
                continue;
            }
            // As with rules, every row without an org or number is reported before the entity is
            // skipped.
            boolean orgCheckResult = false;
            for (DynamicObject org : orgs) {
                if (org.get("org") == null || StringUtils.isEmpty(((DynamicObject) org.get("org")).getString("number"))) {
                    orgCheckResult = true;
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("组织编码不能为空。", "SharedPlanOp_6", "taxc-itp-opplugin", new Object[0]));
                }
            }
            if (orgCheckResult) {
                continue;
            }

            Set<Long> orgSet = orgs.stream()
                    .map(o -> o.getLong("org.id"))
                    .collect(Collectors.toSet());
            // Example: org ids 11, 12, 11 give a set of 2 against 3 rows, so the third row's
            // number is reported.
            if (orgs.size() > orgSet.size()) {
                StringBuilder info = new StringBuilder();
                orgs.forEach(o -> {
                    if (!orgSet.remove(o.getLong("org.id"))) {
                        info.append(o.getString("org.number")).append(' ');
                    }
                });
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString(
                                "%1$s存在重复的共享组织：",
                                "SharedPlanOp_7", "taxc-itp-opplugin", new Object[0]),
                                info));
                continue;
            }

            // 校验传入的组织id，是否均为税务组织
            List<Long> orgsList = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
            // 查询税务组织
            List<DynamicObject> collection = ItpTaxOrgCommonBusiness.queryTaxcOrgByOrgIds(orgsList);
            // Org ids missing from the tax-org query result are treated as non-tax or disabled
            // orgs.
            Set<Long> taxOrgIds = collection.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
            List<DynamicObject> noTaxOrg = orgs.stream().filter(m -> !taxOrgIds.contains(m.getLong("org.id"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(noTaxOrg)) {
                StringBuilder info = new StringBuilder();
                noTaxOrg.forEach(o -> {
                    info.append(o.getString("org.number")).append(' ');
                });
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString(
                                "%1$s：组织为非税务组织或被禁用。",
                                "SharedPlanOp_11", "taxc-itp-opplugin", new Object[0]),
                                info));
                continue;
            }

            // 校验是否已有共享方案，即此组织在此税收制度下是否唯一
            Long taxSys = currentObj.get("taxationsys") == null ? 0L : currentObj.getLong("taxationsys.id");
            // Keys take the form "orgId#taxSysId". They are gathered from every other entity in
            // this batch that has a nonzero taxation system; an entity is told apart from the
            // current plan by its id string.
            List<String> otherOrgList = new ArrayList<>();
            Arrays.stream(dataEntities).forEach(o -> {
                DynamicObject obj = o.getDataEntity();
                long localTaxSys = obj.get("taxationsys") == null ? 0L : obj.getLong("taxationsys.id");
                if (localTaxSys != 0L && !StringUtils.equalsIgnoreCase(obj.getString("id"), currentObj.getString("id"))) {
                    DynamicObjectCollection dynamicObjects = obj.getDynamicObjectCollection("orgentity");
                    otherOrgList.addAll(dynamicObjects.stream().map(row -> row.getLong("org.id") + "#" + localTaxSys).collect(Collectors.toList()));
                }
            });

            // The current plan's keys use taxSys, where a missing taxation system is 0, so a key
            // only matches another plan's orgs under the same system.
            List<String> orgsStrList = orgs.stream().map(o -> o.getLong("org.id") + "#" + taxSys).collect(Collectors.toList());
            // A shared key means the same org and taxation system appear in another plan of this
            // batch.
            List<String> intersection = (List<String>) CollectionUtils.intersection(otherOrgList, orgsStrList);
            // Stored plans are queried only when the batch has no conflict; the query is given the
            // current plan's id, the org ids and taxSys.
            if (intersection.isEmpty()) {
                // 查询其他共享方案中是否已配置相同组织和税收制度
                List<Long> orgIds = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
                DynamicObjectCollection dynamicObjectCollection = ItpJtThanSharingPlanBussiness.queryItpJtThanSharePlanByIdsAndOrgsAndTaxationsys(Collections.singletonList(currentObj.getLong("id")), orgIds, taxSys);
                // Rows from stored plans become keys in the same format, so the reporting below
                // treats batch and stored conflicts alike.
                dynamicObjectCollection.forEach(row -> intersection.add(row.getLong("orgentity.org.id") + "#" + taxSys));
            }
            if (!intersection.isEmpty()) {
                StringBuilder error = new StringBuilder();
                // The taxation suffix is dropped, so a key such as "12#5" yields "12", matched
                // against each row's org id as a string.
                List<String> dupOrgs = intersection.stream().map(m -> m.split("#")[0]).collect(Collectors.toList());
                orgs.forEach(o -> {
                    if (dupOrgs.contains(o.getString("org.id"))) {
                        // An org number already in the message is not added again, even when the
                        // org matched more than one key.
                        if (!Arrays.asList(error.toString().split(" ")).contains(o.getString("org.number"))) {
                            error.append(o.getString("org.number")).append(' ');
                        }
                    }
                });
                // This last check adds no continue, because it is the final step for the entity.
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString(
                                "%1$s：组织已配置共享方案。",
                                "SharedPlanOp_9", "taxc-itp-opplugin", new Object[0]),
                                error));
            }
        }
    }
}
