package kd.taxc.itp.business.provision.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.itp.business.provision.TaxesTotalCalculationService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @ClassName：AbstractTaxesTotalCalculationServiceImpl
 * @Description：计税依据获取的公共方法
 */
public abstract class AbstractTaxesTotalCalculationServiceImpl implements TaxesTotalCalculationService {

    private static final String APP_NUMBER = "itp";
    /**
     * This is the default rate used by getMultiplyByTaxRateValue. Subclasses can replace it
     * because the field is protected and not final.
     */
    protected BigDecimal taxRate = new BigDecimal("0.25");

    @Override
    public String getSystemConfigParameterValue(String parameterKey, DynamicObject draftDynamicObject) {
        if (draftDynamicObject != null && draftDynamicObject.containsProperty("org")) {
            // Parameters are read per the draft's organization; without a draft or an org property
            // the result is null.
            return (String) SystemParamUtil.getAppParameter(APP_NUMBER, parameterKey, draftDynamicObject.getLong("org.id"));
        }
        return null;
    }

    @Override
    public BigDecimal getCellValue(Long draftId, String cellNumber) {
        List<String> cellValues = this.getCellValues(draftId, Stream.of(cellNumber).collect(Collectors.toList()));
        if (CollectionUtils.isNotEmpty(cellValues) && StringUtils.isNotEmpty(cellValues.get(0))) {
            // Only the first returned value is used. An empty or missing value yields zero, and
            // non-numeric text throws NumberFormatException.
            return new BigDecimal(cellValues.get(0));
        }
        return BigDecimal.ZERO;
    }

    public List<String> getCellValues(Long draftId, List<String> cellNumbers) {
        // 按单元格编码查询单元格的值
        QFilter queryFilter = new QFilter("entryid", "=", draftId).and("cellnumber", "in", cellNumbers);
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd", "value", new QFilter[]{queryFilter});
        List<String> cellValues = collection.stream().map(item -> item.getString("value")).collect(Collectors.toList());
        return cellValues;
    }

    @Override
    public List<String> getFetchItemIds(List<String> bizTypeNumbers, DynamicObject draftDynamicObject) {
        // Returns an empty list without querying when there is nothing to match or the draft has
        // no tax system.
        if (CollectionUtils.isEmpty(bizTypeNumbers) || draftDynamicObject == null || !draftDynamicObject.containsProperty("taxsystem")) {
            return new ArrayList<>();
        }
        // 查询数据
        QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and("taxationsys", "=", draftDynamicObject.getLong("taxsystem.id"))
                .and("biztype.number", "in", bizTypeNumbers)
                .and("isleaf", "=", Boolean.TRUE);
        DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{queryFilter});
        List<String> fetchItemIds = collection.stream().map(item -> item.getString("id")).collect(Collectors.toList());
        return fetchItemIds;
    }

    @Override
    public List<BigDecimal> getDynamicRowCellBigDecimalValue(DynamicObject draftDynamicObject, List<String> fetchItemIds, List<String> dynRowNos, String columnDimension) {
        List<String> dynamicRowCellValues = this.getDynamicRowCellValue(draftDynamicObject, fetchItemIds, dynRowNos, columnDimension);
        // Empty strings are dropped before parsing, so the list can be shorter than the number of
        // matched cells.
        return dynamicRowCellValues.stream().filter(StringUtils::isNotEmpty).map(item -> new BigDecimal(item)).collect(Collectors.toList());
    }

    public List<String> getDynamicRowCellValue(DynamicObject draftDynamicObject, List<String> fetchItemIds, List<String> dynRowNos, String columnDimension) {
        // Returns an empty list instead of querying when the draft, its id, the fetch items, the
        // row numbers or the column is missing.
        if (draftDynamicObject == null || !draftDynamicObject.containsProperty("id") || CollectionUtils.isEmpty(fetchItemIds)
                || CollectionUtils.isEmpty(dynRowNos) || StringUtils.isEmpty(columnDimension)) {
            return new ArrayList<>();
        }
        long draftId = draftDynamicObject.getLong("id");
        // 获取单元格的下标、外判断是哪个动态行、取动态行外的下一个列的数据
        QFilter queryFilter = new QFilter("entryid", "=", draftId).and("dynrowno", "in", dynRowNos).and("value", "in", fetchItemIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd", "cellnumber", new QFilter[]{queryFilter});

        // 组织单元格编码
        columnDimension = columnDimension.startsWith("#") ? columnDimension : "#" + columnDimension;
        List<String> cellNumbers = new ArrayList<>();
        String cellNumber;
        for (DynamicObject object : collection) {
            cellNumber = object.getString("cellnumber");
            // Keeps the row part of the cell number and swaps in the requested column, e.g.
            // "R1#C2" with column "C5" becomes "R1#C5". Every cell number must contain '#', since
            // substring(0, -1) throws.
            cellNumbers.add(cellNumber.substring(0, cellNumber.lastIndexOf("#")) + columnDimension);
        }
        return this.getCellValues(draftId, cellNumbers);
    }

    @Override
    public Map<String, BigDecimal> getDynRowFetchItemIdColumnValueMap(Long draftId, List<String> fetchItemIds, List<String> dynRowNos, String columnDimension) {
        // 获取动态行,判断是否取固定单元格
        QFilter itemFilter = new QFilter("entryid", "=", draftId).and("dynrowno", "in", dynRowNos).and("value", "in", fetchItemIds);
        DynamicObjectCollection itemCollection = QueryServiceHelper.query("tpo_declare_detail_tsd", "cellnumber,value", new QFilter[]{itemFilter});
        List<String> cellNumbers = new ArrayList<>();

        // 查询单元格数据
        columnDimension = columnDimension.startsWith("#") ? columnDimension : "#" + columnDimension;
        String cellNumber;
        for (DynamicObject object : itemCollection) {
            cellNumber = object.getString("cellnumber");
            cellNumbers.add(cellNumber.substring(0, cellNumber.lastIndexOf("#")) + columnDimension);
        }
        // The second query also restricts on dynrowno, so only cells of the requested dynamic rows
        // are read.
        QFilter cellFilter = new QFilter("entryid", "=", draftId).and("dynrowno", "in", dynRowNos).and("cellnumber", "in", cellNumbers);
        DynamicObjectCollection cellCollection = QueryServiceHelper.query("tpo_declare_detail_tsd", "cellnumber,value", new QFilter[]{cellFilter});
        Map<String, BigDecimal> result = new HashMap<>();
        cellCollection.forEach(item -> {
            String valueCellNumber = item.getString("cellnumber");
            itemCollection.stream().filter(valueItem -> {
                String itemCellNumber = valueItem.getString("cellnumber");
                // A value cell belongs to a fetch item when both cell numbers match up to their
                // last '#', i.e. they sit in the same row. If several rows hold the same fetch
                // item id, the cell processed last overwrites the earlier entry in the result map.
                return itemCellNumber.substring(0, itemCellNumber.lastIndexOf("#")).equals(valueCellNumber.substring(0, valueCellNumber.lastIndexOf("#")));
            }).findFirst().ifPresent(row -> {
                result.put(row.getString("value"), item.getBigDecimal("value"));
            });
        });
        return result;
    }

    @Override
    public BigDecimal getMultiplyByTaxRateValue(BigDecimal value) {
        // The result is rounded half-up to two places, e.g. 10.03 × 0.25 = 2.5075 gives 2.51. The
        // value must not be null.
        return value.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

}
