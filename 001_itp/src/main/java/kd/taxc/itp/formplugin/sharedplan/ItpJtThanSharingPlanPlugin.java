/*
 * Runs the share-plan form for the itp_jtthan_shardingplan entity and adds a taxation system to
 * each plan card. Changing the taxation system on a plan that already has rules opens a confirm
 * box. Its answer comes back in confirmCallBack, which either empties the rule and org entries or
 * puts the old value back. The page cache carries the old id and a flag between those two calls.
 * The rule and org pickers are narrowed by the chosen taxation system, and delete removes the
 * stored plan and records which row to select next.
 */
package kd.taxc.itp.formplugin.sharedplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.common.db.DynamicObjectCollectionUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.itp.business.sharedplan.ItpJtThanSharingPlanBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

public class ItpJtThanSharingPlanPlugin extends AbstractSharePlanFormPlugin {

	/**
	 * Page-cache key; propertyChanged only prompts when the value stored under it equals the one
	 * under OLDROW.
	 */
	private static final String NEWROW = "newRow";

	private static final String OLDROW = "oldRow";

	/**
	 * Page-cache flag set to "true" just before confirmCallBack restores the old taxation system,
	 * so the property change that restore fires does not prompt a second time.
	 */
	private static final String TAXATIONSYS_CHANGE = "taxationsys_change";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit taxationsysEdit = this.getControl("taxationsys");
		// Without this listener beforeF7Select would not run for the taxation system picker, and
		// any taxation system could be chosen.
		taxationsysEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		e.getFormShowParameter().setCaption(ResManager.loadKDString("共享方案", "ItpJtThanSharingPlanPlugin_0", "taxc-itp", new Object[0]));
	}

	@Override
	protected void initData() {
		super.initData();
		// Pairs the header field taxationsys with the per-plan column cardtaxationsys, which
		// setOrgFilter reads on each plan row.
		planFieldMap.put("taxationsys", "cardtaxationsys");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// 税收制度变化时，提示清空原有的共享规则和共享组织
		if ("taxationsys".equalsIgnoreCase(key)) {
			// Gathers the rule ids of the selected plan row; rows whose rule id is null are
			// skipped, so a plan with only blank rule rows counts as having no rules.
			HashSet<Object> ids = new HashSet<>();
			DynamicObjectCollection collection = this.getModel().getEntryEntity("planentity");
			DynamicObject newRowObject = collection.get(this.getSelectRows());
			DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection("ruleentity");
			ruleCol.stream().filter(ruleRow -> ruleRow.getString("rule.id") != null)
					.forEach(ruleRow -> ids.add(ruleRow.getString("rule.id")));
			// With no rules there is nothing to clear, so the change is accepted with no prompt.
			if (StringUtil.equalsIgnoreCase(getPageCache().get(NEWROW), getPageCache().get(OLDROW))
					&& CollectionUtils.isNotEmpty(ids)) {
				// 记录旧的税收制度
				DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
				String oldTaxSysId = oldValue == null ? null : oldValue.getString("id");
				// A value other than "true" means the user made this change, so the old id is
				// saved for a possible restore. "true" means this call was fired by the restore
				// itself, so the state is cleared and no dialog is shown.
				if (!"true".equals(getPageCache().get(TAXATIONSYS_CHANGE))) {
					getPageCache().put("old-taxationsys", oldTaxSysId);
					String mainDesc = ResManager.loadKDString("修改税收制度，将会清空共享规则与共享组织，确定要修改吗？", "SharingPlanPlugin_1", "taxc-itp", new Object[0]);
					String leftDesc = ResManager.loadKDString("取消", "SharingPlanPlugin_2", "taxc-itp", new Object[0]);
					String rightDesc = ResManager.loadKDString("确认清空", "SharingPlanPlugin_3", "taxc-itp", new Object[0]);
					// The callback id "taxationsys" is the key confirmCallBack matches on.
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("taxationsys", this);
					Map<Integer, String> btnNameMaps = new HashMap<>();
					// Only Yes clears data in confirmCallBack; No, or any other result, restores
					// the old value.
					btnNameMaps.put(MessageBoxResult.No.getValue(), leftDesc);
					btnNameMaps.put(MessageBoxResult.Yes.getValue(), rightDesc);
					MessageBoxOptions options = MessageBoxOptions.YesNo;
					this.getView().showConfirm(mainDesc, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
				} else {
					getPageCache().remove("old-taxationsys");
					getPageCache().put(TAXATIONSYS_CHANGE, "false");
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		// 税收制度
		if (StringUtil.equalsIgnoreCase(name, "taxationsys")) {
			List<Long> ids = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
			// Limits the picker to the ids returned by queryValidTaxationsys; this filter is added
			// before the superclass handling runs.
			QFilter idQFilter = new QFilter("id", QCP.in, ids);
			beforeF7SelectEvent.getCustomQFilters().add(idQFilter);
		}
		super.beforeF7Select(beforeF7SelectEvent);
	}

	@Override
	protected void setOrgFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject taxationsys = this.getModel().getDataEntity().getDynamicObject("taxationsys");
		// Orgs are filtered by taxation system, so the picker is cancelled until one is chosen.
		if (taxationsys == null) {
			beforeF7SelectEvent.setCancel(true);
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择税收制度。", "SharingPlanPlugin_4", "taxc-itp", new Object[0]));
			return;
		}
		List<Long> taxOrg = ItpTaxOrgCommonBusiness.queryTaxcOrgIdWithPerm(this.getView());
		HashSet<Object> ids = new HashSet<>();
		DynamicObjectCollection allPlan = this.getModel().getEntryEntity("planentity");
		// Collects orgs already used by any plan with the same taxation system, so one org cannot
		// sit in two such plans. Example: plan A (system 1, orgs 10 and 11) and plan B (system 2,
		// org 12); picking for system 1 hides 10 and 11 but still offers 12.
		List<DynamicObject> filterAllPlan = allPlan.stream()
				.filter(m -> m.getLong("cardtaxationsys.id") == taxationsys.getLong("id")).collect(Collectors.toList());
		filterAllPlan.forEach(plan -> ids.addAll(DynamicObjectCollectionUtil
				.getPkValueSet(plan.getDynamicObjectCollection("orgentity"), "org.id")));
		if (CollectionUtils.isNotEmpty(ids)) {
			QFilter notInOrgFilter = new QFilter("id", QCP.not_in, ids);
			beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
		}
		QFilter inOrgFilter;
		// An in-filter over an empty list is still added when the user has no permitted tax orgs,
		// so the permission limit is never dropped.
		if (ObjectUtils.isEmpty(taxOrg)) {
			List<Long> oids = new ArrayList<>(1);
			inOrgFilter = new QFilter("id", QCP.in, oids);
		} else {
			inOrgFilter = new QFilter("id", QCP.in, taxOrg);
		}
		beforeF7SelectEvent.getCustomQFilters().add(inOrgFilter);
	}

	@Override
	protected void setRuleFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject taxationsys = this.getModel().getDataEntity().getDynamicObject("taxationsys");
		if (taxationsys == null) {
			beforeF7SelectEvent.setCancel(true);
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择税收制度。", "SharingPlanPlugin_4", "taxc-itp", new Object[0]));
			return;
		}
		// Only rule rows with a primary key and a rule value count; blank rows add nothing to
		// either set.
		DynamicObjectCollection rules = this.getModel().getEntryEntity("ruleentity");
		Set<Object> ids = rules.stream()
				.filter(object -> object.getPkValue() != null && object.getDynamicObject("rule") != null)
				.map(o -> o.getDynamicObject("rule").get("id")).collect(Collectors.toSet());
		Set<Object> pids = rules.stream()
				.filter(object -> object.getPkValue() != null && object.getDynamicObject("rule") != null)
				.map(o -> o.getDynamicObject("rule").get("accessproject.id")).collect(Collectors.toSet());
		// Hides rules already chosen and also any rule that shares an access project with a chosen
		// one. Example: if a rule under project P is in the list, every other rule under P is
		// hidden too. The last filter keeps only rules of the selected taxation system.
		QFilter notInOrgFilter = new QFilter("id", QCP.not_in, ids);
		QFilter accessproject = new QFilter("accessproject", QCP.not_in, pids);
		QFilter taxationsysFilter = new QFilter("taxationsys", QCP.equals, taxationsys.get("id"));
		beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
		beforeF7SelectEvent.getCustomQFilters().add(taxationsysFilter);
		beforeF7SelectEvent.getCustomQFilters().add(accessproject);
	}

	@Override
	protected void innerLoadData(DynamicObject planRow) {
		int rowIndex = this.getModel().createNewEntryRow("planentity");
		this.getModel().setValue("id", planRow.get("id"), rowIndex);
		this.setCardViewField(planRow, rowIndex);
		this.getModel().setValue("creator", planRow.get("creator"), rowIndex);
		this.getModel().setValue("createtime", planRow.get("createtime"),
				rowIndex);
		// Modifier and modify time are set to the current user and now on load, while creator data
		// is copied from the stored plan.
		this.getModel().setValue("modifier", RequestContext.get().getCurrUserId(), rowIndex);
		this.getModel().setValue("modifytime", new Date(), rowIndex);
		// Keeps a serialized snapshot of the loaded plan, typed by getSharePlanEntityName, in the
		// row's olddata field.
		this.getModel().setValue("olddata", DynamicObjectSerializeUtil
				.serialize(new Object[] {planRow}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName())),
				rowIndex);
		// Must come before the child rows are created so that the rule and org rows below attach
		// to this plan row.
		this.getModel().setEntryCurrentRowIndex("planentity", rowIndex);
		DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection("ruleentity");
		ruleCol.stream().forEach(ruleRow -> {
			int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
			this.getModel().setValue("rule", ruleRow.get("rule"), subRowIndex);
			this.getModel().setValue("accessproject", ruleRow.get("rule.accessproject"), subRowIndex);
			// ruleentryid keeps the stored entry id, and orgentryid does the same for orgs below,
			// linking each screen row back to its saved entry.
			this.getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
		});
		DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection("orgentity");
		orgCol.stream().forEach(orgRow -> {
			int subRowIndex = this.getModel().createNewEntryRow("orgentity");
			this.getModel().setValue("org", orgRow.get("org"), subRowIndex);
			this.getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
		});
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// 税收制度修改确认回调
		String fieldKey = messageBoxClosedEvent.getCallBackId();
		if ("taxationsys".equalsIgnoreCase(fieldKey)) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				// 清空数据
				this.getModel().deleteEntryData("ruleentity");
				this.getModel().createNewEntryRow("ruleentity");
				this.getModel().deleteEntryData("orgentity");
				this.getModel().createNewEntryRow("orgentity");
				this.getPageCache().put("init", "false");
				this.getPageCache().put(TAXATIONSYS_CHANGE, "false");
			} else {
				// 恢复初始数据
				String oldTaxSys = (String) this.getPageCache().get("old-taxationsys");
				getPageCache().put(TAXATIONSYS_CHANGE, "true");
				this.getModel().setValue("taxationsys", Long.parseLong(oldTaxSys));
			}
		}
	}

	@Override
	protected void planDel(BeforeDoOperationEventArgs args) {
		DynamicObject row = this.getModel().getEntryEntity("planentity").get(this.getSelectRows());
		long planId = row.getLong("id");
		// Deletes the stored plan by the id of the selected row, then logs the delete with the
		// plan's carnumber in the message.
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("itp_jtthan_shardingplan"),
				new Object[] {planId});
		String msg = String.format(
				ResManager.loadKDString("编号%s，删除成功", "ItpJtThanSharingPlanPlugin_2", "taxc-itp", new Object[0]),
				row.getString("carnumber"));
		OperatorDialogUtils.operateDialog("jtysbbd_bd", "itp_jtthan_shardingplan",
				ResManager.loadKDString("删除", "ItpJtThanSharingPlanPlugin_1", "taxc-itp", new Object[0]), msg);
		// Works out the row to select after delete from the property at index 1. Example: value 3
		// with 5 rows gives 2; value 5 with 5 rows gives 6 > 5, so 0; an empty entry also gives 0.
		int i = row.getInt(1) - 1;
		int entryCount = this.getModel().getEntryRowCount("planentity");
		if (entryCount == 0 || (row.getInt(1) + 1) > entryCount) {
			i = 0;
		}
		this.getPageCache().put("afterSelectRow", String.valueOf(i));
	}

	@Override
	protected DynamicObject[] loadPlanDatas() {
		return ItpJtThanSharingPlanBussiness.queryItpJtThanSharePlanByIds(null);
	}

	@Override
	protected DynamicObject loadPlanData(Long id) {
		return ItpJtThanSharingPlanBussiness.queryItpJtThanSharePlanById(id);
	}

	@Override
	protected String getSharePlanEntityName() {
		// Used as the entity type for the olddata snapshot in innerLoadData; planDel writes the
		// same name as a literal.
		return "itp_jtthan_shardingplan";
	}

}
