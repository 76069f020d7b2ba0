/*
 * Drives a bill form that maps group accounting subjects to local subjects, where each entry row
 * also names a comparison form and field. The four lookup fields are hooked in registerListener so
 * that beforeF7Select can narrow their pick lists: it offers enabled subjects of the chosen chart,
 * avoids repeated picks, and limits comparison data sources to one fetch rule. Changing either
 * chart of accounts while entries hold data goes through showConfirmTips and confirmCallBack.
 * These share page-cache flags and the cached old value, and either clear the entries or put the
 * old chart back. Loaded saved records, and any successful save, lock the issame flag and both
 * charts.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.common.constant.PermItemConst;

/**
 * @Description “维护科目对照”插件类
 *
 */
public class SubjectMapPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 添加事件监听器
		BasedataEdit groupsubjectsid = (BasedataEdit) getControl("groupsubjectsid");
		// Each of the four lookups routes to beforeF7Select, which tells them apart by property
		// name.
		groupsubjectsid.addBeforeF7SelectListener(this);
		
		BasedataEdit localsubjectsid = (BasedataEdit) getControl("localsubjectsid");
		localsubjectsid.addBeforeF7SelectListener(this);
		
		BasedataEdit compareform = (BasedataEdit) getControl("compareform");
		compareform.addBeforeF7SelectListener(this);
		
		BasedataEdit comparefield = (BasedataEdit) getControl("comparefield");
		comparefield.addBeforeF7SelectListener(this);
	}
	
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Sets the required flags from issame before data binds, so they match a loaded record.
		setEditIsView();
        long id = this.getModel().getDataEntity().getLong("id");
        // An id of 0 marks a record not yet saved; only saved records get the permission check and
        // have their header fields locked.
        if (!"0".equalsIgnoreCase(String.valueOf(id))) {
            long orgId = RequestContext.get().getOrgId();
            List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(getView(), PermItemConst.EDIT);
            // Without EDIT permission in the current organization, checkmodify is cleared.
            if(!allPermOrgs.contains(orgId)){
                getModel().setValue("checkmodify",false);
            }
            //设置下控制字段
            getView().setEnable(false,new String[]{"issame","groupsubjects","localsubjects"});
        }
        // Arms all change flags so that the first user edit of a chart prompts; showConfirmTips
        // reads these flags.
        getPageCache().put("groupsubjects_change", "true");
        getPageCache().put("localsubjects_change", "true");
        getPageCache().put("issame_change", "true");
        getModel().setDataChanged(false);  //加载页面后不触发修改保存的提示
	}

    public void afterLoadData(EventObject e) {
    	//加载页面高度自适应
    	Map<String, Object> map = new HashMap<>(2);
    	map.put("heightLimit", false);
    	this.getView().updateControlMetadata("entryentity", map);
    }

	/**
	 * @Description: 设置过滤条件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if("groupsubjectsid".equalsIgnoreCase(name)) {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			boolean isflag = this.getModel().getDataEntity().getBoolean("issame");
			// When issame is set, a group subject already used on any row is hidden, so each group
			// subject maps once; for example, rows holding ids 101 and 102 give the filter id not
			// in [101, 102].
			if(isflag) {
				DynamicObjectCollection entryRows = getModel().getEntryEntity("entryentity");
				List<String> lids = new ArrayList<String>(12);
				for (DynamicObject entryRow : entryRows) {
					if(entryRow.get("groupsubjectsid") != null) {
						String lid = entryRow.getDynamicObject("groupsubjectsid").getString("id");
						lids.add(lid);
					}
				}
				// With no subjects picked yet, no exclusion filter is added at all.
				if(lids.size()>0) {
					QFilter qFilter = new QFilter("id", "not in", lids);
					listShowParameter.getListFilterParameter().setFilter(qFilter);
					listShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
				}
			}
			// Only enabled subjects of the header's group chart are offered, in both the list and
			// the tree views.
			QFilter enadbleFilter = new QFilter("enable", "=", "1");
			QFilter jtQfilter = new QFilter("accounttable", "=", this.getModel().getValue("groupsubjects"));
			listShowParameter.getListFilterParameter().getQFilters().add(enadbleFilter);
	        listShowParameter.getListFilterParameter().getQFilters().add(jtQfilter);
	        listShowParameter.getTreeFilterParameter().getQFilters().add(enadbleFilter);
	        listShowParameter.getTreeFilterParameter().getQFilters().add(jtQfilter);
		} else if("localsubjectsid".equalsIgnoreCase(name)) {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.setMultiSelect(false);
			DynamicObjectCollection entryRows = getModel().getEntryEntity("entryentity");
			
			List<String> lids = new ArrayList<>(12);
			for (DynamicObject entryRow : entryRows) {
				// A row counts when its group subject matches, by number, the group subject the
				// model returns for the current row, or when both are empty; its local subject is
				// then excluded. For example, a current group subject 1001 with rows 1001→A and
				// 1002→B excludes only A.
				if(((this.getModel().getValue("groupsubjectsid") == null) && (entryRow.get("groupsubjectsid") == null)) || (entryRow.getDynamicObject("groupsubjectsid") != null && this.getModel().getValue("groupsubjectsid") != null &&  ((DynamicObject) this.getModel().getValue("groupsubjectsid")).getString("number").equalsIgnoreCase(entryRow.getDynamicObject("groupsubjectsid").getString("number")))) {
					if(entryRow.getDynamicObject("localsubjectsid") != null) {
						String lid = entryRow.getDynamicObject("localsubjectsid").getString("id");
						lids.add(lid);
					}
				}
			}
			if(lids.size() > 0) {
				QFilter qFilter = new QFilter("id", "not in", lids);
				listShowParameter.getListFilterParameter().setFilter(qFilter);
				listShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
			}
			QFilter enadbleFilter = new QFilter("enable", "=", "1");
			// Applies the same enabled and chart restriction as the group lookup, here against the
			// local chart.
			QFilter bdQfilter = new QFilter("accounttable", "=", this.getModel().getValue("localsubjects"));
			listShowParameter.getListFilterParameter().getQFilters().add(enadbleFilter);
			listShowParameter.getTreeFilterParameter().getQFilters().add(enadbleFilter);
			listShowParameter.getListFilterParameter().getQFilters().add(bdQfilter);
			listShowParameter.getTreeFilterParameter().getQFilters().add(bdQfilter);
		} else if ("compareform".equalsIgnoreCase(name)) {  //查询比对规则-对外wp数据取数规则
			// The data sources offered are those whose peek rules include the fetch rule with bill
			// number RULE-CIT-WP.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_datasource_peek_rule", "id", new QFilter[] {new QFilter("billno", "=", "RULE-CIT-WP")});
			QFilter rulesQfilter;
			if (dynamicObject != null) {
				rulesQfilter = new QFilter("peekrule.fbasedataid", "in", dynamicObject.getLong("id"));
			} else {
				// Without that rule, the filter compares against 0 instead of a loaded id.
				rulesQfilter = new QFilter("peekrule.fbasedataid", "=", 0);
			}
			rulesQfilter.and("enable", "=", "1");
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.setMultiSelect(false);
			listShowParameter.getListFilterParameter().setFilter(rulesQfilter);
		} else if ("comparefield".equalsIgnoreCase(name)) {
				Object obj = this.getModel().getValue("compareform");
				// A comparison field only has meaning inside a chosen form, so without one the
				// lookup is cancelled with an error.
				if (obj != null) {
					DynamicObject dyn = (DynamicObject)obj;
					long id = dyn.getLong("id");
					DynamicObject datasource = BusinessDataServiceHelper.loadSingle("tctb_custom_datasource", "bizname,entityname,entryentity.bizsubname,entryentity.isamount", new QFilter[] {new QFilter("id", "=", id)});
					List<Long> ids = new ArrayList<>(12);
					if (datasource != null) {
						DynamicObjectCollection colls = datasource.getDynamicObjectCollection("entryentity");
						for (DynamicObject coll : colls) {
							// Only data source entries flagged as amounts are comparable; their
							// entry ids form the allowed list, which stays empty when the data
							// source is not found.
							if (coll.get("isamount") != null && Boolean.TRUE.equals(coll.getBoolean("isamount"))) {
								ids.add(coll.getLong("id"));  //收集可比字段信息
							}
						}
					}
					QFilter qFilter = new QFilter("id", "in", ids);
					ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
					listShowParameter.setMultiSelect(false);
					listShowParameter.getListFilterParameter().setFilter(qFilter);
				} else {
					evt.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("请先选择比对表单。","SubjectMapPlugin_0", "taxc-itp-formplugin", new Object[0]));
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if("issame".equalsIgnoreCase(name)) {
			setEditIsView();
		} else if ("groupsubjects".equalsIgnoreCase(name)) {
			// Only the first change in the set is read; its old value is what a cancel will
			// restore.
			ChangeData changedata = e.getChangeSet()[0];
			Object oldValue = changedata.getOldValue();
			showConfirmTips(name, oldValue);
		} else if ("localsubjects".equalsIgnoreCase(name)) {
			ChangeData changedata = e.getChangeSet()[0];
			Object oldValue = changedata.getOldValue();
			showConfirmTips(name, oldValue);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// After a successful save, the charts and issame are locked, as beforeBindData does for
		// loaded records.
		if(evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && "save".equalsIgnoreCase(evt.getOperateKey())) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"groupsubjects","localsubjects","issame"});
		}
	}

	/**
	 * @Description 根据是否相同设置集团科目表和本地科目表是否必录
	 */
	private void setEditIsView() {
		// When issame is true both charts are optional; when it is false both are required.
		boolean isflag = (boolean) this.getModel().getValue("issame");
		FieldEdit localsubjects = (FieldEdit) getControl("localsubjects");
		FieldEdit groupsubjects = (FieldEdit) getControl("groupsubjects");
		if(isflag) {
			groupsubjects.setMustInput(false);
			localsubjects.setMustInput(false);
		} else {
			groupsubjects.setMustInput(true);
			localsubjects.setMustInput(true);
		}
	}
	
	/**
     * @Description: 修改集团科目表或本地科目表时展示确认提示
     */
    private void showConfirmTips(String fieldKey, Object oldValue) {
        if(StringUtils.equalsIgnoreCase(fieldKey,"groupsubjects")){
        	// A flag of anything but true means this change is the rollback set by
        	// confirmCallBack, so the flag is re-armed and the prompt is skipped.
        	if ("true".equalsIgnoreCase(getPageCache().get("groupsubjects_change"))) {
                // The old value is cached as text under the field key so a cancel can write it
                // back; null becomes an empty string.
                getPageCache().put("groupsubjects", oldValue == null ? "" : oldValue.toString());
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                // With no mapping data, the change is accepted without asking.
                if (hasEntryRows()) {
                    this.getView().showConfirm(ResManager.loadKDString("修改【集团科目表】，将清空科目映射中的数据，确认要修改吗？","SubjectMapPlugin_1", "taxc-itp-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
        	} else {
                getPageCache().put("groupsubjects_change", "true");
            }
        } else if(StringUtils.equalsIgnoreCase(fieldKey,"localsubjects")){
        	if ("true".equalsIgnoreCase(getPageCache().get("localsubjects_change"))) {
                // Mirrors the group chart branch: cache the old local chart as text and prompt
                // only if entries hold data.
                getPageCache().put("localsubjects", oldValue == null ? "" : oldValue.toString());
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                if (hasEntryRows()) {
                    this.getView().showConfirm(ResManager.loadKDString("修改【本地科目表】，将清空科目映射中的数据，确认要修改吗？","SubjectMapPlugin_2", "taxc-itp-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
        	} else {
                getPageCache().put("localsubjects_change", "true");
            }
        }
    }
    
    /**
     * @Description: 判断分录是否有数据
     */
    private boolean hasEntryRows() {
        int size = getModel().getEntryRowCount("entryentity");
        // More than one row always counts as data; a single row counts only if any of its four
        // fields is filled, so the blank row left after a clear does not trigger a prompt.
        if (size > 1) {
            return true;
        } else if (size == 1) {
            if (getModel().getValue("groupsubjectsid") != null || getModel().getValue("localsubjectsid") != null
            || getModel().getValue("compareform") != null || getModel().getValue("comparefield") != null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @Description 询问确认
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is the field key passed to ConfirmCallBackListener in showConfirmTips.
        if ("groupsubjects".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            	// Confirming clears every mapping and leaves one blank row for new input.
            	getModel().deleteEntryData("entryentity");
                getModel().createNewEntryRow("entryentity");
            } else {
                // Disarming the flag first matters: the setValue below fires propertyChanged
                // again, and showConfirmTips then re-arms the flag instead of prompting a second
                // time.
                getPageCache().put("groupsubjects_change", "false");
                //更新回原值
                getModel().setValue("groupsubjects", getPageCache().get("groupsubjects"));
            }
        } else if ("localsubjects".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            	// Same clear-and-reseed as for the group chart, so the grid is never left without
            	// a row.
            	getModel().deleteEntryData("entryentity");
                getModel().createNewEntryRow("entryentity");
            } else {
                getPageCache().put("localsubjects_change", "false");
                // Restores the cached text of the old local chart; the re-entered propertyChanged
                // is absorbed by the disarmed flag in the same way.
                getModel().setValue("localsubjects", getPageCache().get("localsubjects"));
            }
        }
    }
	
}
