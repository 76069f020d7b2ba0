/*
 * Checks plans on save. The period must start on the first day of a month and, if set, end after
 * the start on the last day of a month. The plan needs org rows and item rows, and its period may
 * not overlap another plan for the same taxation system and organisation. Dates and rows are read
 * straight from the entities being saved, and the overlap check uses the map of existing plans
 * keyed taxationsysId_orgId. Each entity keeps one message in errorMsgMap, which is turned into
 * fatal errors at the end.
 */
package kd.taxc.itp.opplugin.baseinfo.notconfimdysds;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 主营业务未实现递延所得税方案
 * */
public class NotConfirmDysdsPlanSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				Set<Long> taxationsysIdList = new HashSet(2);
				Map<String,String> errorMsgMap = new HashMap(12);
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					taxationsysIdList.add(dataEntity.getDataEntity().getLong("taxationsys.id"));
				}
				Map<String,Map<String,ImmutablePair<Date,Date>>> planMap = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByTaxationsys(new ArrayList<>(taxationsysIdList));
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject dynamicObject = dataEntity.getDataEntity();
					String id = dynamicObject.getString("id");
					long taxationsysId = dynamicObject.getLong("taxationsys.id");
					Date startdate = dynamicObject.getDate("startdate");
					Date enddate = dynamicObject.getDate("enddate");
					// Compares the formatted date with the formatted first day of its month. A
					// null start fails here, which the later getTime calls on startdate rely on.
					if(startdate == null || !DateUtils.format(DateUtils.getFirstDateOfMonth(startdate)).equalsIgnoreCase(DateUtils.format(startdate))){
						//起始时间为月第一天
						errorMsgMap.put(dynamicObject.getString("id"),ResManager.loadKDString("起始日期必须为月份第一天。",
								"NotConfirmDysdsPlanSaveOp_0", "taxc-itp-opplugin"));
						continue;
					}
					// A blank end date is allowed and means the period is open-ended.
					if(enddate != null && !DateUtils.format(DateUtils.getLastDateOfMonth(enddate)).equalsIgnoreCase(DateUtils.format(enddate))){
						//截止日期为月最后一天
						errorMsgMap.put(dynamicObject.getString("id"),ResManager.loadKDString("截止日期必须为月份最后一天。",
								"NotConfirmDysdsPlanSaveOp_1", "taxc-itp-opplugin"));
						continue;
					}

					// Equal dates fail too, since the test is >=.
					if(enddate != null && startdate.getTime() >= enddate.getTime()){
						//起始日期不能大于截止日期
						errorMsgMap.put(dynamicObject.getString("id"),ResManager.loadKDString("起始日期不能大于截止日期。",
								"NotConfirmDysdsPlanSaveOp_5", "taxc-itp-opplugin"));
						continue;
					}

					DynamicObjectCollection entryentity_org = dynamicObject.getDynamicObjectCollection("entryentity_org");
					if (ObjectUtils.isNotEmpty(entryentity_org)) {
						for(DynamicObject item : entryentity_org) {
							String orgId = item.getString("org.id");
							String mapkey = taxationsysId + "_" + orgId;
							// Unlike the operation validator, nothing is added to planMap here, so
							// each entity is compared only with the plans the query returned.
							if(planMap.containsKey(mapkey)){
								Map<String, ImmutablePair<Date, Date>> map = planMap.get(mapkey);
								if(ObjectUtils.isNotEmpty(map)) {
									for(Map.Entry<String, ImmutablePair<Date, Date>> entry : map.entrySet()){
										String nextKey = entry.getKey();
										if(nextKey.equalsIgnoreCase(id)) {
											continue;
										}
										ImmutablePair<Date, Date> nextValue = entry.getValue();
										Date left = nextValue.left;
										Date right = nextValue.right;
										boolean check = true;
										// Uses the same overlap rules as the operation validator.
										// For example, a new [1, 6] against an existing [7, 12]
										// passes: 6 >= 7 is false, and 12 does not lie in [1, 6].
										if(ObjectUtils.isEmpty(enddate) && ObjectUtils.isEmpty(right)){
										    check = false;
										}else if(ObjectUtils.isEmpty(enddate)){
										    //enddate没值
										    if(left.getTime() >= startdate.getTime() || right.getTime() >= startdate.getTime()){
										        check = false;
										    }
										}else if(ObjectUtils.isEmpty(right)){
											//right如果没值
											if(startdate.getTime() >= left.getTime() || enddate.getTime() >= left.getTime()){
												check = false;
											}
										}else{
											//开始结束都有
											if((((enddate.getTime() >= left.getTime() && enddate.getTime() <= right.getTime()) ||
													(right.getTime() >= startdate.getTime() && right.getTime() <= enddate.getTime()))) 
													&& (startdate.getTime() >= left.getTime() || enddate.getTime() >= left.getTime())){
												check = false;
											}
										}
										if(!check){
											errorMsgMap.put(dynamicObject.getString("id"),ResManager.loadKDString("在相同有效期内，同一个税务组织不能设置多个方案。",
											        "NotConfirmDysdsPlanSaveOp_2", "taxc-itp-opplugin"));
											// The break leaves only the loop over stored plans.
											// Remaining org rows are still checked and may put the
											// same message again.
											break;
										}
									}
								}
							}
						}
						// Item rows are checked only when org rows exist. This message replaces
						// any overlap message already stored for the same id.
						DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("entryentity_item");
						if (ObjectUtils.isEmpty(objectCollection)){
							errorMsgMap.put(dynamicObject.getString("id"),ResManager.loadKDString("请填写取数项目。",
							        "NotConfirmDysdsPlanSaveOp_4", "taxc-itp-opplugin"));
						}
					}else{
						// A plan without org rows gets only this message.
						errorMsgMap.put(dynamicObject.getString("id"),ResManager.loadKDString("请填写适用组织。",
						        "NotConfirmDysdsPlanSaveOp_3", "taxc-itp-opplugin"));
					}
				}
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					String id = dataEntity.getDataEntity().getString("id");
					if(errorMsgMap.containsKey(id)){
						this.addFatalErrorMessage(dataEntity, errorMsgMap.get(id));
					}
				}
			}
		});
	}
		
}
