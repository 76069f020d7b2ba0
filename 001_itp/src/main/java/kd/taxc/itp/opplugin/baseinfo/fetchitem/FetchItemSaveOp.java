/*
 * Keeps fetch items consistent with their tree and with their stored copies. Before the save
 * transaction, each saved item's stored descendants are found through recursive database queries.
 * Any descendant whose business type differs from the saved item is given the item's business
 * type, and all such descendants are saved in one batch. The validator compares the incoming item
 * with its stored row and with its parent. After the first save, the taxation system cannot
 * change. It must match the parent's taxation system and business type. On system-preset items,
 * name, number, taxation system and parent are locked.
 */
package kd.taxc.itp.opplugin.baseinfo.fetchitem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FetchItemSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Field name shared by the hierarchy queries in getChildId, which use it to decide when to
     * stop descending.
     */
    private static final String ISLEAF = "isleaf";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collects changed descendants across all saved items so that only one save call is
        // issued.
        List<DynamicObject> modifyDynamicObjects = new ArrayList<>(8);

        for (DynamicObject fetchItem : dataEntities) {
            Set<Long> childIds = new HashSet<>();
            // For a leaf item the set holds only its own id, and the biztype filter below then
            // drops it because it matches itself.
            this.getChildId(fetchItem.getLong("id"), childIds);

            DynamicObject bizType = fetchItem.getDynamicObject("biztype");
            if (CollectionUtils.isNotEmpty(childIds)) {
                DynamicObject[] childFetchItemList = BusinessDataServiceHelper.load(childIds.toArray(),
                        EntityMetadataCache.getDataEntityType("itp_fetchitem"));
                // Only descendants whose stored business type id differs are changed, so unchanged
                // rows are not re-saved.
                Arrays.stream(childFetchItemList)
                        .filter(m -> m.getLong("biztype.id") != fetchItem.getLong("biztype.id"))
                        .forEach(object -> {
                            object.set("biztype", bizType);
                            modifyDynamicObjects.add(object);
                        });
            }
        }
        if (CollectionUtils.isNotEmpty(modifyDynamicObjects)) {
            SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Walks the stored hierarchy. A leaf adds its own id, while a non-leaf adds every direct child
     * and recurses into the non-leaf ones but never adds itself. For example, if A has children B
     * (non-leaf) and D (leaf), and B has leaf C, a call with A yields {B, D, C}.
     */
    private void getChildId(Long id, Set<Long> childIds) {
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject fetchItem = QueryServiceHelper.queryOne("itp_fetchitem", "id,number,name,isleaf", new QFilter[]{idFilter});
        // An id that is not yet in the database, such as a brand-new item, contributes nothing.
        if (fetchItem == null) {
            return;
        }

        if (fetchItem.getBoolean(ISLEAF)) {
            childIds.add(id);
            return;
        }

        QFilter parentFilter = new QFilter("parent", "=", id);
        // The sort order has no effect on the result, because the ids go into sets.
        DynamicObjectCollection fetchItemList = QueryServiceHelper.query("itp_fetchitem", "id,number,name,isleaf", new QFilter[]{parentFilter}, "longnumber asc");
        if (fetchItemList.isEmpty()) {
            return;
        }

        Set<Long> childs = fetchItemList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        childIds.addAll(childs);

        // Each non-leaf child is queried again by the recursive call before its own children are
        // read.
        Set<Long> notChilds = fetchItemList.stream().filter(m -> !m.getBoolean(ISLEAF)).map(m -> m.getLong("id")).collect(Collectors.toSet());
        for (Long notChild : notChilds) {
            getChildId(notChild, childIds);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {


            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {


                    DynamicObject fetchItem = dataEntity.getDataEntity();
                    // Reads the stored copy by id; it is null for an item not saved before, which
                    // skips the stored-copy checks below.
                    DynamicObject dbFetchItem = QueryServiceHelper.queryOne("itp_fetchitem",
                            "name,number,taxationsys,parent,issystem,biztype",
                            new QFilter[]{new QFilter("id", "=", fetchItem.get("id"))});
                    // A missing reference is represented as "0", so every later comparison works
                    // on non-null strings.
                    String taxId = fetchItem.getDynamicObject("taxationsys") == null ? "0" : fetchItem.getDynamicObject("taxationsys").getString("id");
                    String biztypeId = fetchItem.getDynamicObject("biztype") == null ? "0" : fetchItem.getDynamicObject("biztype").getString("id");
                    DynamicObject parent = fetchItem.getDynamicObject("parent");
                    String parentId = parent == null ? "0" : parent.getString("id");
                    // The parent's taxation system and business type come from the parent
                    // reference loaded with the incoming item, not from a new query.
                    DynamicObject parentTaxationSys = parent == null ? null : parent.getDynamicObject("taxationsys");
                    DynamicObject parentBizType = parent == null ? null : parent.getDynamicObject("biztype");
                    String parentTaxId = parentTaxationSys == null ? "0" : parentTaxationSys.getString("id");
                    String parentBiztypeId = parentBizType == null ? "0" : parentBizType.getString("id");

                    if (dbFetchItem != null) {
                        // Compared as text against the incoming taxation system id, so any change
                        // to the reference on an existing item raises an error.
                        String dbTaxId = dbFetchItem.getString("taxationsys");
                        if (!taxId.equals(dbTaxId)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("取数项目新增后，税收制度不可修改。",
                                            "FetchItemSaveOp_0", "taxc-itp-opplugin",
                                            new Object[0]));
                        }
                    }

                    // Top-level items have no parent and skip both parent checks.
                    if (parent != null) {
                        if (!taxId.equalsIgnoreCase(parentTaxId)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("上级项目税制与税收制度不匹配。",
                                            "FetchItemSaveOp_1", "taxc-itp-opplugin",
                                            new Object[0]));
                        }

                        // Requiring a match with the parent means a business type change must
                        // start at the top. The transaction step then pushes it down to the
                        // descendants.
                        if (!biztypeId.equalsIgnoreCase(parentBiztypeId)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("当前取数项目业务类别与上级不一致，请先修改上级。",
                                            "FetchItemSaveOp_2", "taxc-itp-opplugin",
                                            new Object[0]));
                        }
                    }

                    boolean isSystem = fetchItem.getBoolean("issystem");

                    // Only existing system-preset items are restricted here; a newly added item
                    // marked as system passes.
                    if (isSystem && dbFetchItem != null) {
                        String number = fetchItem.getString("number");
                        String name = fetchItem.getString("name");

                        String dbNumber = dbFetchItem.getString("number");
                        String dbName = dbFetchItem.getString("name");
                        String dbTaxId = dbFetchItem.getString("taxationsys");
                        String dbParentId = dbFetchItem.getString("parent");

                        // Four fields are compared, and fields outside them are not checked.
                        // StringUtils.equals treats two nulls as equal.
                        if (!StringUtils.equals(name, dbName) || !StringUtils.equals(number, dbNumber)
                                || !StringUtils.equals(taxId, dbTaxId) || !StringUtils.equals(parentId, dbParentId)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("系统预设的数据只能修改业务类别。",
                                            "FetchItemSaveOp_3", "taxc-itp-opplugin",
                                            new Object[0]));
                        }
                    }
                }
            }
        });
    }

}
