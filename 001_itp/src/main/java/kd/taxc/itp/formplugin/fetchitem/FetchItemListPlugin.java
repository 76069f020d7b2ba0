/*
 * Customises a tree list of fetch items. When the filter panel is built, the common
 * taxation-system name filter is preset to the id of the system looked up by the CHN mapping
 * number, unless the list is opened inside an itp_accessconfig parent view. Every query the list
 * runs also excludes one fixed record id.
 */
package kd.taxc.itp.formplugin.fetchitem;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;

import org.apache.commons.lang3.StringUtils;

/**
 * 取数项目 列表
 */
public class FetchItemListPlugin extends AbstractTreeListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // An early return here leaves all common filter defaults untouched when the list is
        // embedded in the access-config form.
        if (!ObjectUtils.isEmpty(this.getView().getParentView())
                && "itp_accessconfig".equalsIgnoreCase(this.getView().getParentView().getEntityId())) return;
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("taxationsys.name".equals(column.getFieldName())) {
                DynamicObject dynamicObject = ItpTaxationsysCommonBusiness.querySingleTaxAtionsysByNum(TaxationsysMappingEnum.CHN.getNumber());
                // The default is set only when the lookup returns a record with a non-empty name;
                // otherwise the column keeps no preset.
                if (!ObjectUtils.isEmpty(dynamicObject) && StringUtils.isNotEmpty(dynamicObject.getString("name")))
                    column.setDefaultValues(new Object[]{dynamicObject.getString("id")});
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The exclusion is added to the existing filter list, so it combines with whatever the
        // user has chosen rather than replacing it.
        e.getQFilters().add(new QFilter("id", "!=", 1544976651065366530L));
    }
}
