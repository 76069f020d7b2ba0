/*
 * Builds the per-row cell values for one dynamic-row comparison sheet, keyed by row and then by
 * column. The "hjbd" comparison type reads the sheet's own stored values; any other type reads a
 * prior declaration. For those, the source columns and row come from the itpZcjtsqz parameter, and
 * jtysbbd_sds is then filled from the two check methods. Fetch items with no stored data get
 * placeholder rows first, and real values are laid over them.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class ZsxcyThanDynRowPlugin extends NewBaseThanDynRowPlugin {

	@Override
	protected AccessProjectBizTypeEnum getAccessProjectBizType() {
		return AccessProjectBizTypeEnum.YWLB0001;
	}

	@Override
	public Map<String, Map<String, String>> getAllCellValue(BussinessParamsVo businessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum, List<String> fetchItemIds) {
		Map<String, Object> extendParams = businessParamsVo.getExtendParams();
		if ("hjbd".equalsIgnoreCase(extendParams.get("comparisontype").toString())) {
			Map<String, Map<String, String>> cellValues = super.querySdbdCellValue(businessParamsVo, accessProjectBizTypeEnum);
			// Placeholder rows cover all three output columns here, because no sds pass follows in
			// this branch.
			Map<String, Map<String, String>> noneDataValues = super.handleNotExistDataFetchItem(fetchItemIds, cellValues, accessProjectBizTypeEnum, Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts", "jtysbbd_sds").collect(Collectors.toList()));
			// putAll runs after the placeholders are built, so queried rows replace placeholders
			// that share a key.
			noneDataValues.putAll(cellValues);
			return noneDataValues;
		} else {
			long sbbid = Long.parseLong(extendParams.get("preyearendsbbid").toString());
			Map<String, String> columnDimensionMap = new HashMap<>(2);
			// A missing itpZcjtsqz counts as "bnjt" when choosing columns. The check methods
			// instead treat it as an empty string, so with no flags the sds column stays "0".
			String zcjtsqzParam = extendParams.containsKey("itpZcjtsqz") ? extendParams.get("itpZcjtsqz").toString() : "bnjt";
			String dynRowNo;
			if ("bnjt".equals(zcjtsqzParam) || "bnjtThirteen".equals(zcjtsqzParam)) {
				columnDimensionMap.put("dqsds_hj", "jtysbbd_jts");
				columnDimensionMap.put("dqsds_bbxm", accessProjectBizTypeEnum.getReportItemMark());
				dynRowNo = accessProjectBizTypeEnum.getDynRowNo();
			} else {
				columnDimensionMap.put("zcycgl_qmye", "jtysbbd_jts");
				columnDimensionMap.put("zcycgl_bbxm", accessProjectBizTypeEnum.getReportItemMark());
				// The year-end balance variant reads a fixed first row of its own item rather than
				// the enum's dynamic row.
				dynRowNo = "zcycgl_zsxcy_cyxm#1";
			}
			Map<String, Map<String, String>> cellValues = super.queryCellValue(sbbid, accessProjectBizTypeEnum, dynRowNo, columnDimensionMap);
			Map<String, Map<String, String>> noneDataValues = super.handleNotExistDataFetchItem(fetchItemIds, cellValues, accessProjectBizTypeEnum, Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts").collect(Collectors.toList()));
			noneDataValues.putAll(cellValues);

			// 遍历填充所得税（jtysbbd_sds）列数据
			Map<String, Map<String, String>> thirteenDraftCellValues = new HashMap<>(12);
			// The value is parsed whatever the flags say, so thirteenSbbid must be present and
			// numeric on this branch.
			long thirteenSbbid = Long.parseLong(extendParams.get("thirteenSbbid").toString());
			if (checkSdsIsFetchDataFromThirteen(extendParams)) {
				thirteenDraftCellValues.putAll(super.queryCellValue(thirteenSbbid, accessProjectBizTypeEnum, dynRowNo, columnDimensionMap));
			}
			// Worked example: with sdsdyjts "2" and itpZcjtsqz "qmye", the thirteen lookup
			// applies. A row missing from the thirteen query gets "0.00". With sdsdyjts "1", jts
			// is copied into sds.
			for (Map.Entry<String, Map<String, String>> cellValue : noneDataValues.entrySet()) {
				String sdsValue = BigDecimal.ZERO.toString();
				if (checkSdsIsEqualToJts(extendParams)) {
					sdsValue = cellValue.getValue().get("jtysbbd_jts");
				} else if (checkSdsIsFetchDataFromThirteen(extendParams)) {
					sdsValue = thirteenDraftCellValues.containsKey(cellValue.getKey()) ? thirteenDraftCellValues.get(cellValue.getKey()).get("jtysbbd_jts") : "0.00";
				}
				cellValue.getValue().put("jtysbbd_sds", sdsValue);
			}
			return noneDataValues;
		}
	}

	@Override
	public boolean checkSdsIsEqualToJts(Map<String, Object> extendParams) {
		String sdsdyjts = extendParams.containsKey("sdsdyjts") ? extendParams.get("sdsdyjts").toString() : "";
		String itpZcjtsqz = extendParams.containsKey("itpZcjtsqz") ? extendParams.get("itpZcjtsqz").toString() : "";
		if ("1".equalsIgnoreCase(sdsdyjts)) {
			return true;
		} else if ("2".equalsIgnoreCase(sdsdyjts)
				&& ("qmyeThirteen".equalsIgnoreCase(itpZcjtsqz)
				|| "bnjtThirteen".equalsIgnoreCase(itpZcjtsqz))) {
			return true;
		}

		return false;
	}

	@Override
	public boolean checkSdsIsFetchDataFromThirteen(Map<String, Object> extendParams) {
		String sdsdyjts = extendParams.containsKey("sdsdyjts") ? extendParams.get("sdsdyjts").toString() : "";
		String itpZcjtsqz = extendParams.containsKey("itpZcjtsqz") ? extendParams.get("itpZcjtsqz").toString() : "";
		if ("2".equalsIgnoreCase(sdsdyjts)
				&& ("qmye".equalsIgnoreCase(itpZcjtsqz)
				|| "bnjt".equalsIgnoreCase(itpZcjtsqz))) {
			return true;
		}
		return false;
	}
}
