/*
 * Blocks deletion of fetch items that declaration detail rows still refer to or that are flagged
 * as system presets. Each validation call first loads the ids of the "tpo_col_member" records
 * under a fixed model whose number is in COLUMNS. For each item it then looks for a
 * "tpo_declare_detail_tsd" row whose column is one of those ids and whose value is the item id.
 * The two checks run independently, so one item can receive both errors.
 */
package kd.taxc.itp.opplugin.baseinfo.fetchitem;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FetchItemDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * These are the numbers of the column members whose detail values are matched against fetch
     * item ids.
     */
    private static final List<String> COLUMNS = Arrays.asList("dqsds_bbxm", "dysds_bbxm", "sjjs_xm", "zcycgl_bbxm");

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {


            @Override
            public void validate() {

                // The column lookup runs once, before the loop, and its ids are shared by every
                // entity being deleted.
                QFilter qFilter = new QFilter("model", "=", 1532683517396254720L)
                        .and(new QFilter("number", "in", COLUMNS));
                DynamicObject[] fieldTypes = BusinessDataServiceHelper.load("tpo_col_member"
                        , "id"
                        , qFilter.toArray());
                List<Long> ids = Arrays.stream(fieldTypes).map(m -> m.getLong("id")).collect(Collectors.toList());
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject fetchItem = dataEntity.getDataEntity();
                    // The detail value is compared as text, so the item id is converted with
                    // String.valueOf first.
                    QFilter detailFilter = new QFilter("column", "in", ids).and(new QFilter("value", "=", String.valueOf(fetchItem.getLong("id"))));
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tpo_declare_detail_tsd", "id", detailFilter.toArray());
                    if (dynamicObject != null) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("数据被引用无法删除。",
                                        "FetchItemDeleteOp_0", "taxc-itp-opplugin",
                                        new Object[0]));
                    }

                    // The preset flag is read from the stored record by id rather than from the
                    // entity passed into the operation.
                    DynamicObject dbFetchItem = QueryServiceHelper.queryOne("itp_fetchitem",
                            "name,number,taxationsys,parent,issystem,biztype",
                            new QFilter[]{new QFilter("id", "=", fetchItem.get("id"))});
                    boolean isSystem = dbFetchItem.getBoolean("issystem");

                    if (isSystem) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("预设数据无法删除。",
                                        "FetchItemDeleteOp_1", "taxc-itp-opplugin",
                                        new Object[0]));
                    }
                }
            }
        });

    }

}
