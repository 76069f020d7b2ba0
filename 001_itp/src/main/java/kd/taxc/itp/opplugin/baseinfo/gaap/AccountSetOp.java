/*
 * Checks the organisation rows of each account-set scheme before the operation runs.
 * onAddValidators loads the permitted organisation ids and all enabled schemes once. It then
 * registers a validator that reuses both for every entity being processed. A row fails if its
 * organisation is outside the permitted list, already belongs to another enabled scheme, or
 * repeats within the same scheme.
 */
package kd.taxc.itp.opplugin.baseinfo.gaap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

/**
 * 方案维度：集团会计科目+本地会计科目，组织维度：组织
 * 同方案下组织全局唯一, 存在一个组织则不能使用及新增
 */
public class AccountSetOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Queried once when validators are added, before validate runs, so every entity in the
        // batch is checked against the same permission snapshot.
        List<Long> validOrgIds = ItpTaxOrgCommonBusiness.queryOrgIdByViewWithPerm("10");
        // Only enabled schemes are loaded, so organisations held by disabled schemes never block a
        // row; the scheme being validated may itself be in this result.
        DynamicObject[] enableplans = BusinessDataServiceHelper.load("itp_gaap_accountset", "id,groupaccount,localaccount,entryentity.org", new QFilter[]{
                new QFilter("enable", "=", true)
        });
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Each entity is checked independently against the preloaded data, so two unsaved
                // schemes in one batch are not compared with each other.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject curObj = dataEntity.getDataEntity();
                    String groupaccount = curObj.getString("groupaccount");
                    String localaccount = curObj.getString("localaccount");
                    DynamicObjectCollection colls = (DynamicObjectCollection) curObj.get("entryentity");

                    // Maps the id of each organisation in other enabled schemes to its number; if
                    // two schemes share an organisation, the number stored comes from the later
                    // one.
                    Map<String, String> isExistByenableIdsMap = new HashMap<>(12);
                    for (DynamicObject enableplan : enableplans) {
                        // Skipping the current scheme's own stored copy keeps it from clashing
                        // with its own rows when it is saved again.
                        if (!(enableplan.getString("id")).equalsIgnoreCase(curObj.getString("id"))) {
                            DynamicObjectCollection orgColls = (DynamicObjectCollection) enableplan.get("entryentity");
                            for (DynamicObject orgColl : orgColls) {
                                isExistByenableIdsMap.put(orgColl.getString("org.id"), orgColl.getString("org.number"));
                            }
                        }
                    }

                    Map<String, Integer> enableplansMap = new HashMap<>(12);
                    for (DynamicObject enableplan : enableplans) {
                        if (!(enableplan.getString("id")).equalsIgnoreCase(curObj.getString("id"))) {
                            StringBuilder append = new StringBuilder(enableplan.getString("groupaccount")).append("_").append(enableplan.getString("localaccount"));
                            if (enableplansMap.containsKey(append.toString())) {
                                enableplansMap.put(append.toString(), enableplansMap.get(append.toString()) + 1);
                            } else {
                                enableplansMap.put(append.toString(), 1);
                            }
                        }
                    }

                    Set<Long> orgids = new HashSet<>(12);
                    for (DynamicObject coll : colls) {
                        long orgId = coll.getLong("org.id");
                        // A row whose organisation id reads as 0 is passed over without any check.
                        if ("0".equalsIgnoreCase(String.valueOf(orgId))) {
                            continue;
                        }
                        if (!validOrgIds.contains(orgId)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织%s不可用或无权限。", "AccountSetOp_0", "taxc-itp-opplugin"), coll.getString("org.number")));
                            // Each break ends the row loop at the first failing row, so an entity
                            // gets at most one of these errors.
                            break;
                        }

                        // Keys are strings, so the long id is converted; organisation 1001 held by
                        // another scheme matches key "1001".
                        if (isExistByenableIdsMap.containsKey(String.valueOf(orgId))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织%s已存在一个可用的方案。", "AccountSetOp_1", "taxc-itp-opplugin"), isExistByenableIdsMap.get(String.valueOf(orgId))));
                            break;
                        }

                        // Set.add returns false on the second occurrence, so a repeated
                        // organisation is reported on its second row.
                        if (!orgids.add(orgId)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("重复引入核算组织%s。", "AccountSetOp_3", "taxc-itp-opplugin"), coll.getString("org.number")));
                            break;
                        }
                    }
                }
            }
        });
    }
}
