package kd.taxc.itp.formplugin.sharedplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectCollectionUtil;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 共享方案
 */
public class SharingPlanPlugin extends AbstractFormPlugin implements SelectRowsEventListener, BeforeF7SelectListener, SearchEnterListener {
    
    private static final Log LOGGER = LogFactory.getLog(SharingPlanPlugin.class);
    private static final String systemType = "taxc-itp-formplugin";
    
    private static final String REFRESH = "refresh";

    private static final String IMPORTDATA = "importdata";
    private static final String EXPORTDATA = "exportdata";
    private static final String SAVE = "save";
    private static final String INDEX = "index";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String TAXATIONSYS = "taxationsys";
    private static final String ORG = "org";
    private static final String RULE = "rule";

    /**
     * 方案实体
     */
    private static final String PLANENTITY = "planentity";
    /**
     * 共享规则
     */
    private static final String RULEENTITY = "ruleentity";
    /**
     * 共享组织
     */
    private static final String ORGENTITY = "orgentity";

    private static final String OPT_PLANADD = "planadd";
    private static final String OPT_PLANDEL = "plandel";

    /**
     * 新加载的分录数据
     */
    private static final String NEWROW = "newRow";
    /**
     * 原来的分录数据
     */
    private static final String OLDROW = "oldRow";
    /**
     * 关闭
     */
    private static final String ITEM_CLOSE = "bar_close";
    /**
     * 卡片切换
     */
    private static final String CARDSWITCH = "cardSwitch";
    /**
     * 搜索控件
     */
    private static final String SEARCHAP = "searchap";

    /**
     * 懒加载界面与实体属性数据的映射
     **/
    private static Map<String, String> MAP = new HashMap<>();

    private static final String[] fieldNames = {INDEX, NUMBER, NAME};
    
    static {
        // Maps header field keys to the card entry fields that mirror them. Only these keys are
        // copied in propertyChanged.
        MAP.put(NAME, "carname");
        MAP.put(NUMBER, "carnumber");
        MAP.put(TAXATIONSYS, "cardtaxationsys");
    }

    /**
     * These operations are checked against another user's lock before they run.
     */
    private List<String> lockOperate = Arrays.asList(SAVE, OPT_PLANDEL);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("labelcreate");
        
        // 监听工具条
        Toolbar toolbarMain = (Toolbar) this.getControl("toolbarap");
        toolbarMain.addItemClickListener(this);
        
        // 查询F7,过滤组织选项
        OrgEdit taxOrgEdit = (OrgEdit) this.getControl(ORG);
        taxOrgEdit.addBeforeF7SelectListener(this);
        
        // 查询参数F7,过滤规则
        BasedataEdit ruleEdit = (BasedataEdit) this.getControl(RULE);
        ruleEdit.addBeforeF7SelectListener(this);
        // 税收制度f7
        BasedataEdit taxationsysEdit = (BasedataEdit) this.getControl(TAXATIONSYS);
        taxationsysEdit.addBeforeF7SelectListener(this);
        
        // 搜索
        Search search = (Search) this.getControl(SEARCHAP);
        search.addEnterListener(this);
        search.addClickListener(this);
    }
    
    @Override
    public void initialize() {
        // 监听
        CardEntry planentity = (CardEntry) this.getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption(ResManager.loadKDString("共享方案", "SharingPlanPlugin_0", "taxc-itp", new Object[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("init", "true");
        loadFormData();
        checkPermission();
    }
    
    @Override
    public void afterBindData(EventObject e) {
        String delete = this.getPageCache().get("delete");
        String save = this.getPageCache().get("save");

        if (ObjectUtils.isEmpty(delete)) {
            // 默认选中第一项
            this.selectListRow(0);
        } else if ("true".equalsIgnoreCase(delete)) {
            // 删除后选择加载
            String deleteAfterSelectRow = this.getPageCache().get("deleteAfterSelectRow");
            // Set in beforeDoOperation for plandel. An index beyond the current rows is ignored by
            // selectListRow.
            this.selectListRow(Integer.parseInt(deleteAfterSelectRow));
            // 置空
            this.getPageCache().put("delete" , null);
        }
        // Set after a successful save so that the card that was saved is selected again once the
        // refresh has rebound the data. A missing row index falls back to the first card.
        if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(save) && "true".equalsIgnoreCase(save)) {
            String saveAfterSelectRow = this.getPageCache().get("saveAfterSelectRow");
            if (org.apache.commons.lang3.ObjectUtils.isEmpty(saveAfterSelectRow)) {
                saveAfterSelectRow = "0";
            }
            this.selectListRow(Integer.parseInt(saveAfterSelectRow));
            this.getPageCache().remove("save");
        }

        this.setVisible();
    }

    @Override
    public void search(SearchEnterEvent event) {
        // 搜索区域
        String searchText = event.getText();
        String currentSearch = this.getPageCache().get("currentSearch");
        // Repeating the same text steps to the next match. New text rebuilds the match list first
        // and then selects its first entry.
        if (StringUtils.equalsIgnoreCase(currentSearch, searchText)) {
            this.selectListRowAndPutCache();
        } else {
            // 搜索赋值缓存
            this.generateCardIndexs(searchText);
            this.selectListRowAndPutCache();
        }
    }

    /**
     * 生成搜索对应的行序缓存
     * @param searchText
     */
    private void generateCardIndexs(String searchText) {
        this.getPageCache().put("currentSearch", searchText);

        List<Integer> list = new ArrayList<>();
        Map<String, Integer> map = new HashMap<>();

        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);

        DataSet dataSet = this.buildDataSet();
        // Name and number are joined with OR in one filter, so a card matching both is listed
        // once.
        DataSet tempDataSet = dataSet.filter(nameQ.or(numberQ).toString());
        for (Row row : tempDataSet) {
            list.add(row.getInteger(INDEX));
        }
        tempDataSet.close();

        Collections.sort(list);
        // Maps match position to card index, in ascending card order. For example, matches on
        // cards 5 and 2 give {"0":2,"1":5}. Keys are strings because the map goes through JSON in
        // the page cache.
        Stream.iterate(0, i -> i + 1).limit(list.size()).forEach(i -> map.put(String.valueOf(i), list.get(i)));
        this.getPageCache().put("cardIndexs", SerializationUtils.toJsonString(map));
        if (!map.isEmpty()) {
            // -1 makes the next search step select position "0". With no matches, the old focus
            // value is left as it is, and selectListRowAndPutCache does nothing for an empty map.
            this.getPageCache().put("focusCardIndex", "-1");
        }
    }

    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // The match list is rebuilt here as well. An Enter with this same text afterwards
        // therefore only advances through the matches.
        this.generateCardIndexs(searchText);
        // 搜索区域
        return this.filterDataSet(searchText);
    }

    /**
     * 字段变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change-set entry is used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Header edits to name, number and taxation system are copied into the matching field of
        // the selected card. A multi-language value is reduced to the current language's text. The
        // taxation system is written as its id alone.
        if (MAP.containsKey(key)) {
            int selectRow = this.getSelectRows();
            if (!TAXATIONSYS.equalsIgnoreCase(key)) {
                if (selectRow >= 0) {
                    if (newValue instanceof LocaleDynamicObjectCollection) {
                        this.getModel().setValue(MAP.get(key), this.getLangValue(newValue), selectRow);
                    } else {
                        this.getModel().setValue(MAP.get(key), newValue, selectRow);
                    }
                }
            } else {
                DynamicObject newValueDyo = (DynamicObject) e.getChangeSet()[0].getNewValue();
                Object id = newValueDyo == null ? null : newValueDyo.get("id");
                this.getModel().setValue(MAP.get(key), id, selectRow);
            }
        }

        // 当方案对应的共享规则有数据时，修改税收制度，进行提示
        if (TAXATIONSYS.equalsIgnoreCase(key)) {
            Set<Object> ids = new HashSet<>();
            DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
            DynamicObject newRowObject = collection.get(this.getSelectRows());
            DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection(RULEENTITY);
            // Rule rows with no rule chosen, such as the blank row added for a new plan, do not
            // count as existing rules.
            ruleCol.stream().filter(ruleRow -> ruleRow.getString("rule.id") != null).forEach(ruleRow -> ids.add(ruleRow.getString("rule.id")));
            // The prompt only fires when the cached new and old rows match, meaning the user
            // edited the card already shown. When a card switch loads the header through
            // resetPlanName, NEWROW and OLDROW still differ at that moment, so no prompt appears.
            // A plan whose rule rows are all empty is also changed without asking.
            if (StringUtil.equalsIgnoreCase(this.getPageCache().get(NEWROW), this.getPageCache().get(OLDROW)) && CollectionUtils.isNotEmpty(ids)) {
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                String oldTaxSysId = oldValue == null ? null : oldValue.getString("id");
                // taxationsys_change is "true" only while the No branch of confirmCallBack writes
                // the old value back. That write fires this handler again, and this branch then
                // clears the flag instead of prompting a second time.
                if (!"true".equals(this.getPageCache().get("taxationsys_change"))) {
                    // The previous taxation system id is kept so that choosing Cancel can restore
                    // it.
                    this.getPageCache().put("old-taxationsys", oldTaxSysId);
                    String mainDesc = ResManager.loadKDString("修改税收制度，将会清空共享规则与共享组织，确定要修改吗？", "SharingPlanPlugin_1", "taxc-itp", new Object[0]);
                    String leftDesc = ResManager.loadKDString("取消", "SharingPlanPlugin_2", "taxc-itp", new Object[0]);
                    String rightDesc = ResManager.loadKDString("确认清空", "SharingPlanPlugin_3", "taxc-itp", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(TAXATIONSYS, this);
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.No.getValue(), leftDesc);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), rightDesc);
                    MessageBoxOptions options = MessageBoxOptions.YesNo;
                    this.getView().showConfirm(mainDesc, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                } else {
                    this.getPageCache().remove("old-taxationsys");
                    this.getPageCache().put("taxationsys_change", "false");
                }
            }
        }
    }

    /**
     * F7查询前过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObject taxationsys = (DynamicObject)this.getModel().getValue(TAXATIONSYS);
        if (StringUtils.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), ORG)) {
            if (taxationsys == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收制度。", "SharingPlanPlugin_4", "taxc-itp", new Object[0]));
                return;
            }
            // 共享组织F7过滤
            List<Long> taxOrg = ItpTaxOrgCommonBusiness.queryTaxcOrgIdWithPerm(this.getView());

            // 筛选同一税收制度下各共享方案共享的组织
            Set<Object> ids = new HashSet<>();
            DynamicObjectCollection allPlan = this.getModel().getEntryEntity(PLANENTITY);
            // Only plans under the same taxation system are considered. An organization already
            // shared by any of them, including the current plan, is excluded from the list.
            List<DynamicObject> filterAllPlan = allPlan.stream().filter(m -> m.getLong("cardtaxationsys.id") == taxationsys.getLong("id")).collect(Collectors.toList());
            // 已共享的组织，不可重复共享
            filterAllPlan.forEach(plan -> ids.addAll(DynamicObjectCollectionUtil.getPkValueSet(plan.getDynamicObjectCollection(ORGENTITY), "org.id")));
            if (CollectionUtils.isNotEmpty(ids)) {
                QFilter notInOrgFilter = new QFilter("id", "not in", ids);
                beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
            }

            // 所拥有的组织
            QFilter inOrgFilter;
            // An empty permitted-organization list is still added as an "in" filter instead of
            // leaving the F7 unfiltered.
            if (ObjectUtils.isEmpty(taxOrg)) {
                List<Long> oids = new ArrayList<>(1);
                inOrgFilter = new QFilter("id", "in", oids);
            } else {
                inOrgFilter = new QFilter("id", "in", taxOrg);
            }

            beforeF7SelectEvent.getCustomQFilters().add(inOrgFilter);
        } else if (StringUtils.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), RULE)) {
            if (taxationsys == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收制度。", "SharingPlanPlugin_4", "taxc-itp", new Object[0]));
                return;
            }

            // 共享规则F7过滤
            DynamicObjectCollection rules = this.getModel().getEntryEntity(RULEENTITY);
            // Rules already present in the current plan's rule entry are excluded. Rows without a
            // primary key or without a rule are ignored.
            Set<Object> ids = rules.stream().filter(object -> object.getPkValue() != null && object.getDynamicObject(RULE)!=null).map(o -> o.getDynamicObject(RULE).get("id")).collect(Collectors.toSet());
            QFilter notInOrgFilter = new QFilter("id", "not in",ids);
            // Only rules of the selected taxation system are offered.
            QFilter taxationsysFilter = new QFilter(TAXATIONSYS, "=", taxationsys.get("id"));
            beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
            beforeF7SelectEvent.getCustomQFilters().add(taxationsysFilter);
        } else if (StringUtil.equalsIgnoreCase(name, TAXATIONSYS)) {
            // 有效的税收制度
            List<Long> ids = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            QFilter idQFilter = new QFilter("id", "in", ids);
            beforeF7SelectEvent.getCustomQFilters().add(idQFilter);
        }
    }

    /**
     * 操作按钮点击前,校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        int rowIndex = this.getSelectRows();
        // Saving or deleting is cancelled when another user holds the lock on the selected plan.
        if(lockOperate.contains(operateKey)){
            DynamicObject row = getSelectRowObj(rowIndex);
            // 校验锁占用
            if(!org.apache.commons.lang3.ObjectUtils.isEmpty(row)){
                if (checkLock(String.valueOf(row.getLong("id")))) {
                    args.setCancel(true);
                    return;
                }
            }
        }
        if (source instanceof NewEntry && StringUtils.equalsIgnoreCase(((NewEntry)source).getOperateKey(), OPT_PLANADD)) {
            // 新增
            if (this.checkChangeData(this.getSelectRows())) {
                this.getView().showTipNotification(ResManager.loadKDString("检测到您有更改内容，请先保存后再新增共享方案。", "SharingPlanPlugin_5", systemType, new Object[0]));
                args.setCancel(true);
            }
        } else if (source instanceof DeleteEntry && StringUtils.equalsIgnoreCase(((DeleteEntry)source).getOperateKey(), OPT_PLANDEL)) {
            // 删除
            DynamicObject row = this.getModel().getEntryEntity(PLANENTITY).get(this.getSelectRows());
            long planId = row.getLong("id");
            // The plan is removed from the database here, before the form operation drops the
            // entry row. The plandel branch of afterDoOperation then reloads everything with a
            // refresh.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("itp_income_shardingplan"), new Object[] {planId});
            // The ordinal-1 value of the deleted row decides which card to select after the
            // refresh. The row count is read before the entry row itself is removed. With a count
            // of 5: a value of 3 gives 2, a value of 4 gives 3, and a value of 5 or more gives 0.
            int i = row.getInt(1) - 1;
            int entryCount = this.getModel().getEntryRowCount(PLANENTITY);
            if (entryCount == 0 || (row.getInt(1) + 1) > entryCount) {
                i = 0;
            }
            this.getPageCache().put("delete", "true");
            // afterBindData reads this pair after the refresh and then resets the delete flag.
            // deleteAfterSelectRow is always written together with delete=true, so parsing it
            // there finds a value.
            this.getPageCache().put("deleteAfterSelectRow", String.valueOf(i));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        this.setVisible();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        int selectRow = this.getSelectRows();
        if (StringUtils.equalsIgnoreCase(operateKey, OPT_PLANADD)) {
            this.selectListRow(selectRow);
            // A new card gets a code-rule number in both the header and the card and starts with
            // an empty name. One blank rule row and one blank organization row are added so both
            // sub-entries are ready for input.
            String number = this.getCodeRuleNumber();
            this.getModel().setValue(NUMBER, number, selectRow);
            this.getModel().setValue(MAP.get(NUMBER), number, selectRow);
            this.getModel().setValue(MAP.get(NAME), null, selectRow);
            this.getModel().setEntryCurrentRowIndex(PLANENTITY, selectRow);
            this.getModel().createNewEntryRow(RULEENTITY);
            this.getModel().createNewEntryRow(ORGENTITY);
        } else if (StringUtils.equalsIgnoreCase(operateKey, OPT_PLANDEL)) {
            // 删除操作后刷新界面
            this.getView().invokeOperation(REFRESH);
        } else if (StringUtils.equalsIgnoreCase(operateKey, SAVE)) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            int select = this.getSelectRows();
            if (result.isSuccess()) {
                // save() runs only after the form's own save operation reports success. It
                // persists only the selected card.
                this.save();
                this.selectListRow(select);
                this.getPageCache().put("save", "true");
                this.getPageCache().put("saveAfterSelectRow", String.valueOf(select));
            }
        }
    }
    
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        List<Integer> oldRows = evt.getOldRows();
        if (newRows != null && newRows.size() > 0) {
            Integer newRowIndex = newRows.get(0);
            Integer oldRowIndex = oldRows.get(0);
            // 当前是否存在已修改的数据
            if (this.checkChangeData(evt.getOldRows().get(0)) && !newRowIndex.equals(oldRowIndex)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CARDSWITCH, this);
                
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanPlugin_6", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanPlugin_7", systemType, new Object[0]));
                
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanPlugin_8", systemType, new Object[0]);
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                
                this.getPageCache().put(NEWROW, String.valueOf(newRowIndex));
                this.getPageCache().put(OLDROW, String.valueOf(oldRowIndex));
            } else {
                this.getPageCache().put(NEWROW, String.valueOf(newRowIndex));
                // On a same-row event the previous OLDROW is kept. Either way, OLDROW is
                // overwritten with the new row right after resetPlanName, so the header mirroring
                // in propertyChanged sees a mismatch only during that call.
                this.getPageCache().put(OLDROW, newRowIndex.equals(oldRowIndex) ? String.valueOf(this.getPageCache().get(OLDROW)) : String.valueOf(oldRowIndex));
                this.resetPlanName(newRowIndex);
                this.getPageCache().put(OLDROW, String.valueOf(newRowIndex));

                // Showing a card moves the edit lock to that plan. requireLock releases the
                // previously held lock first.
                requireLock(getSelectRowObj(newRowIndex));
            }
        }
    }
    
    /**
     * 工具栏按钮点击前事件
     * 
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 关闭事件
        if (StringUtils.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE) && this.checkChangeData(this.getSelectRows())) {
            evt.setCancel(true);
            
            // 存在未保存的更改时给予提示
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
            
            // 是、否按钮视图
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanPlugin_6", systemType, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanPlugin_7", systemType, new Object[0]));
            
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanPlugin_8", systemType, new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        }
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(itemKey, REFRESH)) {
            this.getView().invokeOperation(REFRESH);
        } else if (StringUtils.equalsIgnoreCase(itemKey, IMPORTDATA)) {
            this.importData(this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
        } else if (StringUtils.equalsIgnoreCase(itemKey, EXPORTDATA)) {
            this.showExportDataForm();
        }
    }
    
    /**
     * 检测当前是否存在已修改的数据，对比操作界面与实体数据是否一致。
     * 
     * @param row
     *            界面当前行
     * @return true 存在更改；false 不存在更改
     */
    private boolean checkChangeData(int row) {
        boolean change = false;
        DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
        if (collection.isEmpty()) {
            return change;
        }
        DynamicObject newRowObject = collection.get(row);
        // 查出当前的实体结构
        DynamicObject planRow = BusinessDataServiceHelper.loadSingle("itp_income_shardingplan",
            "id,number,name,creator,createtime,ruleentity,ruleentity.rule,ruleentity.id,orgentity,orgentity.org,orgentity.id",
            new QFilter[] {new QFilter("id", "=", newRowObject.getLong("id"))});

        // 实体中不存在该方案，视为存在更改
        if (ObjectUtils.isEmpty(planRow)) {
            change = true;
        } else {
            // Stored and displayed number and name, rule ids and organization ids are compared as
            // multisets, so order does not matter but duplicates do. The taxation system is not
            // compared. A rule or organization row with no value adds a null to the form list,
            // which has no counterpart in the stored list and so counts as a change.
            List<String> ruleEntityList =
                planRow.getDynamicObjectCollection(RULEENTITY).stream().map(o -> o.getString("rule.id")).collect(Collectors.toList());
            List<String> orgEntityList =
                planRow.getDynamicObjectCollection(ORGENTITY).stream().map(o -> o.getString("org.id")).collect(Collectors.toList());

            // 已保存的方案字段内容
            List<String> planEntity = Arrays.asList(planRow.getString(NUMBER), planRow.getString(NAME));

            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection(RULEENTITY);
            ruleCol.forEach(ruleRow -> ruleList.add(ruleRow.getString("rule.id")));
            DynamicObjectCollection orgCol = newRowObject.getDynamicObjectCollection(ORGENTITY);
            orgCol.forEach(orgRow -> orgList.add(orgRow.getString("org.id")));

            // 当前界面的方案字段内容
            List<String> plan =
                Arrays.asList(newRowObject.getString(MAP.get(NUMBER)), newRowObject.getString(MAP.get(NAME)));

            if (!CollectionUtils.isEqualCollection(plan, planEntity)
                || !CollectionUtils.isEqualCollection(ruleList, ruleEntityList)
                || !CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                change = true;
            }
        }
        return change;
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase(fieldKey, ITEM_CLOSE)) {
            // 确认后关闭界面
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        } else if (StringUtils.equalsIgnoreCase(fieldKey, CARDSWITCH)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 直接退出，变更卡片数据
                String oldRow = this.getPageCache().get(OLDROW);
                DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
                // 获取编辑区上一次的数据
                DynamicObject oldObject = collection.get(Integer.parseInt(oldRow));
                // 从实体中获取数据，若不为空，将其覆盖编辑区，若为空删除编辑区数据
                DynamicObject planRow = BusinessDataServiceHelper.loadSingle("itp_income_shardingplan",
                    "id,number,name,taxationsys,creator,createtime,ruleentity,ruleentity.rule,ruleentity.id,ruleentity.rule.accessproject,orgentity,orgentity.org,orgentity.id",
                    new QFilter[] {new QFilter("id", "=", oldObject.getLong("id"))});
                if (null != planRow) {
                    List<String> ruleList =
                        planRow.getDynamicObjectCollection(RULEENTITY).stream().map(o -> o.getString("rule.id")).collect(Collectors.toList());
                    List<String> orgList =
                        planRow.getDynamicObjectCollection(ORGENTITY).stream().map(o -> o.getString("org.id")).collect(Collectors.toList());
                    oldObject.set(MAP.get(NUMBER), planRow.getString(NUMBER));
                    oldObject.set(MAP.get(NAME), planRow.getString(NAME));

                    String oid = planRow.getString("id");
                    DynamicObject dynamicObject =
                        BusinessDataServiceHelper.loadSingle(Long.valueOf(oid), "itp_income_shardingplan");
                    oldObject.set(MAP.get(TAXATIONSYS), dynamicObject.getDynamicObject(TAXATIONSYS));

                    // The old row must be made current before its sub-entries are deleted and
                    // refilled. Otherwise the rule and organization rows of whichever card is
                    // current would be replaced.
                    this.getModel().setEntryCurrentRowIndex(PLANENTITY, Integer.parseInt(oldRow));

                    // 规则组织数据备份覆盖
                    this.getModel().deleteEntryData(RULEENTITY);
                    ruleList.forEach(o -> {
                        int subRowIndex = this.getModel().createNewEntryRow(RULEENTITY);
                        this.getModel().setValue(RULE, Long.valueOf(o), subRowIndex);
                    });
                    this.getModel().deleteEntryData(ORGENTITY);
                    orgList.forEach(o -> {
                        int subRowIndex = this.getModel().createNewEntryRow(ORGENTITY);
                        this.getModel().setValue(ORG, Long.valueOf(o), subRowIndex);
                    });
                    this.getView().updateView(PLANENTITY);
                }

                // 若已删除，则移除编辑区的该条记录
                String number = this.getModel().getDataEntity().getString(NUMBER);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_income_shardingplan", "id",
                    new QFilter[] {new QFilter(NUMBER, "=", number)});
                if (dynamicObject == null) {
                    this.getModel().deleteEntryRow(PLANENTITY, Integer.parseInt(oldRow));
                }
                this.selectListRow(Integer.parseInt(this.getPageCache().get(NEWROW)));
            } else {
                // Return to edit: reselect the card the user tried to leave.
                this.selectListRow(Integer.parseInt(this.getPageCache().get(OLDROW)));
            }
        } else if (TAXATIONSYS.equalsIgnoreCase(fieldKey)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // 点击确认，清空规则、组织数据
                this.getModel().deleteEntryData(RULEENTITY);
                // After clearing, one blank row is left in each sub-entry so the user can start
                // entering again.
                this.getModel().createNewEntryRow(RULEENTITY);
                this.getModel().deleteEntryData(ORGENTITY);
                this.getModel().createNewEntryRow(ORGENTITY);
                this.getSelectRows();
                this.getPageCache().put("init", "false");
                this.getPageCache().put("taxationsys_change", "false");
            } else {
                // 恢复原税收制度
                String oldTaxSys = this.getPageCache().get("old-taxationsys");
                this.getPageCache().put("taxationsys_change", "true");
                // Restoring the old value fires propertyChanged again. The flag set just above
                // makes that pass skip the prompt.
                this.getModel().setValue(TAXATIONSYS, Long.parseLong(oldTaxSys));
            }
        }
    }

    /**
     * 重新设置共享方案名称
     * @param startRowIndex
     */
    private void resetPlanName(Integer startRowIndex) {
        // -1 is treated as the first card. If no card exists at the index, the header fields are
        // cleared.
        startRowIndex = -1 == startRowIndex ? 0 : startRowIndex;
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, startRowIndex, (startRowIndex + 1));
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue(NUMBER, planentities[0].get(MAP.get(NUMBER)));
            this.getModel().setValue(NAME, planentities[0].get(MAP.get(NAME)));
            this.getModel().setValue(TAXATIONSYS, planentities[0].get(MAP.get(TAXATIONSYS)));
        } else {
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
            this.getModel().setValue(TAXATIONSYS, null);
        }
        this.getView().updateView(NUMBER);
        this.getView().updateView(NAME);
        this.getView().updateView(TAXATIONSYS);
    }
    
    /**
     * 获取卡片当前选中行下标
     */
    private int getSelectRows() {
        // Falls back to 0 when no card is selected. Callers therefore get the first card rather
        // than a negative index.
        int rowIndex = 0;
        EntryGrid planEntry = (EntryGrid)this.getControl(PLANENTITY);
        int[] ids = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(ids)) {
            rowIndex = ids[0];
        }
        return rowIndex;
    }
    
    /**
     * 获取多语言字段的当前语言下的字段值
     * 
     * @param object
     *            所要获取的字段
     * @return 多语言的值
     */
    private String getLangValue(Object object) {
        String value = null;
        String lang = RequestContext.get().getLang().toString();
        if (object instanceof LocaleDynamicObjectCollection) {
            LocaleDynamicObjectCollection valueCol = (LocaleDynamicObjectCollection)object;
            Iterator iterator = valueCol.iterator();
            
            String localeid;
            String localeName;
            // Returns the name whose localeid equals the request language. It returns null when no
            // entry matches or the language is null.
            do {
                if (!iterator.hasNext()) {
                    return value;
                }
                DynamicObject langObj = (DynamicObject)iterator.next();
                localeid = langObj.getString("localeid");
                localeName = langObj.getString("name");
            } while (lang == null || !lang.equals(localeid));
            value = localeName;
        }
        return value;
    }
    
    /**
     * 是否隐藏卡片数据
     */
    private void setVisible() {
        int row = this.getModel().getEntryRowCount(PLANENTITY);
        
        // 若存在共享方案数据，隐藏无数据界面
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexnodata"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexdata", PLANENTITY});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexnodata"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexdata", PLANENTITY});
        }
    }
    
    /**
     * 选中指定的卡片行
     * 
     * @param rowIndex
     */
    private void selectListRow(int rowIndex) {
        CardEntry planCardEntry = (CardEntry)this.getControl(PLANENTITY);
        int entryCount = this.getModel().getEntryRowCount(PLANENTITY);
        // Indices at or beyond the row count are ignored, so callers may pass stale cached
        // indices. Firing selectRowsChanged runs selectRowsChange with the current selection as
        // the old row, which means the unsaved-change prompt and the lock move both apply.
        if (entryCount == 0 || rowIndex + 1 > entryCount) {
            return;
        }
        int nowRow = this.getSelectRows();
        planCardEntry.selectCard(rowIndex);
        planCardEntry.selectRowsChanged(Collections.singletonList(rowIndex), Collections.singletonList(nowRow));
    }
    
    /**
     * 生成新的方案编码
     * 
     * @return 方案编码
     */
    private String getCodeRuleNumber() {
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("itp_income_shardingplan");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.readNumber("itp_income_shardingplan", dataInfo, (String)null);
    }
    
    /**
     * 加载数据
     */
    private void loadFormData() {
        DynamicObject[] planRows = BusinessDataServiceHelper.load("itp_income_shardingplan",
            "id,number,name,taxationsys,creator,createtime," + "ruleentity,ruleentity.rule,ruleentity.rule.accessproject,ruleentity.id,"
                + "orgentity,orgentity.org,orgentity.id",
                new QFilter[0], "number asc");
        // The card entry is replaced only when at least one plan is stored. Plans are shown in
        // ascending number order.
        if (planRows.length > 0) {
            this.getModel().deleteEntryData(PLANENTITY);
            Arrays.stream(planRows).forEach(planRow -> {
                int rowIndex = this.getModel().createNewEntryRow(PLANENTITY);
                this.getModel().setValue("id", planRow.get("id"), rowIndex);
                this.getModel().setValue(MAP.get(NUMBER), planRow.get(NUMBER), rowIndex);
                this.getModel().setValue(MAP.get(NAME), planRow.get(NAME), rowIndex);
                this.getModel().setValue(MAP.get(TAXATIONSYS), planRow.get(TAXATIONSYS), rowIndex);
                this.getModel().setValue("creator", planRow.get("creator"), rowIndex);
                this.getModel().setValue("createtime", planRow.get("createtime"), rowIndex);
                // Modifier and modify time are stamped on load. save() copies them to the stored
                // plan, so a save records the user and time of the last load.
                this.getModel().setValue("modifier", RequestContext.get().getCurrUserId(), rowIndex);
                this.getModel().setValue("modifytime", new Date(), rowIndex);
                // 选择当前行，以便下方数据录入
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, rowIndex);
                
                DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
                ruleCol.forEach(ruleRow -> {
                    int subRowIndex = this.getModel().createNewEntryRow(RULEENTITY);
                    this.getModel().setValue(RULE, ruleRow.get(RULE), subRowIndex);
                    this.getModel().setValue("accessproject", ruleRow.get("rule.accessproject"), subRowIndex);
                    // The stored sub-row ids are kept so that save() writes back to the same rows.
                    this.getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
                });

                DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);
                orgCol.forEach(orgRow -> {
                    int subRowIndex = this.getModel().createNewEntryRow(ORGENTITY);
                    this.getModel().setValue(ORG, orgRow.get(ORG), subRowIndex);
                    this.getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
                });
            });
            this.getView().updateView(RULEENTITY);
            this.getView().updateView(ORGENTITY);
        }
        // The snapshot is keyed by plan id and holds [number, name, taxation system id], rule ids
        // and organization ids for each plan.
        this.getPageCache().put(PLANENTITY, SerializationUtils.toJsonString(this.getPlanCacheMap(planRows)));
    }
    
    /**
     * 生成共享方案缓存数据
     * 
     * @param rows
     *            共享方案数据
     * @return 缓存
     */
    private Map<String, Map<String, List<String>>> getPlanCacheMap(DynamicObject[] rows) {
        Map<String, Map<String, List<String>>> planCacheMap = new HashMap<>();
        Arrays.stream(rows).forEach(planRow -> {
            Map<String, List<String>> planEntityMap = new HashMap<>();
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
            ruleCol.stream().forEach(ruleRow -> ruleList.add(ruleRow.getString("rule.id")));
            DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow -> orgList.add(orgRow.getString("org.id")));
            planEntityMap.put(PLANENTITY,
                Arrays.asList(planRow.getString(NUMBER), planRow.getString(NAME), planRow.getString("taxationsys.id")));
            planEntityMap.put(RULEENTITY, ruleList);
            planEntityMap.put(ORGENTITY, orgList);
            planCacheMap.put(planRow.getString("id"), planEntityMap);
        });
        return planCacheMap;
    }
    
    /**
     * 权限点校验
     */
    private void checkPermission() {
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "4730fc9f000003ae")) {
            this.getView().setEnable(Boolean.FALSE, new String[] {IMPORTDATA});
        }
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "4730fc9f000004ae")) {
            this.getView().setEnable(Boolean.FALSE, new String[] {EXPORTDATA});
        }
    }
    
    /**
     * 保存方案数据
     */
    private void save() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
        if (collection.isEmpty()) {
            return;
        }
        // Runs in its own transaction. Any throwable marks it for rollback and is rethrown after
        // logging.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 待保存的方案
                List<DynamicObject> forSaveObjArr = new ArrayList<>(10);
                DynamicObject row = collection.get(this.getSelectRows());
                Long planId = row.getLong("id");
                DynamicObject planObject = BusinessDataServiceHelper.newDynamicObject("itp_income_shardingplan");
                // An existing plan is reloaded and updated. Creator fields are copied only for a
                // new plan.
                if(!ObjectUtils.isEmpty(planId) && planId>0){
                    planObject = BusinessDataServiceHelper.loadSingle(planId, "itp_income_shardingplan");
                }else{
                    planObject.set("creator", row.get("creator"));
                    planObject.set("createtime", row.get("createtime"));
                }
                planObject.set(NUMBER, row.get(MAP.get(NUMBER)));
                planObject.set(NAME, row.get(MAP.get(NAME)));
                planObject.set(TAXATIONSYS, row.get(MAP.get(TAXATIONSYS)));
                planObject.set("modifier", row.get("modifier"));
                planObject.set("modifytime", row.get("modifytime"));
                planObject.set("status", "C");
                planObject.set("enable", 1);
                DynamicObjectCollection ruleCol = row.getDynamicObjectCollection(RULEENTITY);

                DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection(RULEENTITY);
                // Both sub-entries are rebuilt from the card and rows with no value are skipped.
                // seq keeps the card row index, so skipped rows leave gaps, for example rows 0 and
                // 2 become seq 0 and 2.
                ruleCollection.clear();
                Stream.iterate(0, i -> i + 1).limit(ruleCol.size()).filter(index -> ruleCol.get(index).get(RULE) != null).forEach(index -> {
                    DynamicObject rule = ruleCol.get(index);
                    DynamicObject ruleRow = ruleCollection.addNew();
                    ruleRow.set("seq", index);
                    ruleRow.set("id", rule.get("ruleentryid"));
                    ruleRow.set(RULE, ((DynamicObject)rule.get(RULE)).get("id"));
                });
                
                DynamicObjectCollection orgCol = row.getDynamicObjectCollection(ORGENTITY);
                DynamicObjectCollection orgCollection = planObject.getDynamicObjectCollection(ORGENTITY);
                orgCollection.clear();
                Stream.iterate(0, i -> i + 1).limit(orgCol.size()).filter(index -> orgCol.get(index).get(ORG) != null).forEach(index -> {
                    DynamicObject org = orgCol.get(index);
                    DynamicObject orgRow = orgCollection.addNew();
                    orgRow.set("seq", index);
                    orgRow.set("id", org.get("orgentryid"));
                    orgRow.set(ORG, ((DynamicObject)org.get(ORG)).get("id"));
                });
                forSaveObjArr.add(planObject);
                OperationResult result = OperationServiceHelper.executeOperate(SAVE, "itp_income_shardingplan", forSaveObjArr.toArray(new DynamicObject[forSaveObjArr.size()]), OperateOption.create());
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "SharingPlanPlugin_9", systemType, new Object[0]), 3000);
                    this.getView().invokeOperation(REFRESH);
                } else {
                    List<OperateErrorInfo> errors = result.getAllErrorInfo();
                    List<ValidateResult> vas = result.getValidateResult().getValidateErrors();
                    // The failure text joins the overall message, every operation error and every
                    // validation error, in that order.
                    StringBuilder error = new StringBuilder(result.getMessage());
                    for (OperateErrorInfo opError : errors) {
                        error.append(opError.getMessage());
                    }
                    for (ValidateResult va : vas) {
                        for (OperateErrorInfo operr : va.getAllErrorInfo()) {
                            error.append(operr.getMessage());
                        }
                    }
                    this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("保存失败：%1$s", "SharingPlanPlugin_10", systemType, new Object[0]), error));
                }
            } catch (Throwable e1) {
                LOGGER.error(e1);
                h.markRollback();
                throw e1;
            }
        }
    }
    
    /**
     * 导入弹窗
     * 
     * @param entityName
     *            数据实体
     */
    private void importData(String entityName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", "itp_income_shardingplan");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, Object>> plugins = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>();
        map.put("Enabled", true);
        plugins.add(map);
        showParameter.setCustomParam("ListName", entityName);
        showParameter.setCustomParam("plugins", plugins);
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        this.getView().showForm(showParameter);
    }
    
    /**
     * 导出弹窗
     * 
     */
    private void showExportDataForm() {

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("itp_income_shardingplan");// 实体标识
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置关闭回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, EXPORTDATA));
        this.getView().showForm(listShowParameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equalsIgnoreCase(actionId, IMPORTDATA)) {
            this.getView().invokeOperation(REFRESH);
        }
    }
    
    /**
     * 搜索区域选中卡片
     */
    private void selectListRowAndPutCache() {
        Map<String, Integer> map = 
                (Map<String, Integer>) SerializationUtils.fromJsonString(this.getPageCache().get("cardIndexs"), Map.class);
        if (!map.isEmpty()) {
            Integer focusCardIndex = Integer.valueOf(this.getPageCache().get("focusCardIndex"));
            // With 3 matches: focus -1, 0 and 1 move on to positions 0, 1 and 2. Focus 2 only
            // shows the last-row tip and does not wrap around.
            if ((map.size() - 1) > focusCardIndex) {
                String nextFocusCardIndex = String.valueOf(focusCardIndex + 1);
                this.selectListRow(map.get(nextFocusCardIndex));
                this.getPageCache().put("focusCardIndex", nextFocusCardIndex);
            } else if ((map.size() - 1) == focusCardIndex) {
                this.getView().showTipNotification(ResManager.loadKDString("已搜索到最后一行。", "SharingPlanPlugin_11", systemType, new Object[0]));
            }
        }
    }

    /**
     * 构造数据集，以卡片行号为索引
     */
    private DataSet buildDataSet() {
        // The column types line up with fieldNames: index, number, name.
        DataType[] dataTypes = new DataType[] {DataType.IntegerType, DataType.StringType, DataType.StringType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        Collection<Object[]> coll = new ArrayList<>(16);
        
        int entryRowCount = this.getModel().getEntryRowCount(PLANENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            Object[] value = new Object[fieldNames.length];
            DynamicObject planEntry = this.getModel().getEntryEntity(PLANENTITY).get(i);
            // The card row index is stored as a column so that filtered results map back to card
            // positions.
            value[0] = i;
            value[1] = planEntry.getString(MAP.get(NUMBER));
            value[2] = planEntry.getString(MAP.get(NAME));
            coll.add(value);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create("itp_income_shardingplan").createDataSet(new Input[] {inputs});
    }

    /**
     * 使用algo获取过滤后的list
     * @param searchText
     * @return
     */
    private List<String> filterDataSet(String searchText) {
        List<String> list = new ArrayList<>();
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);
        DataSet dataSet = this.buildDataSet();
        // Name and number are filtered separately. A card matching both contributes its name and
        // its number to the suggestions.
        DataSet nameDataSet = dataSet.filter(nameQ.toString());
        DataSet numberDataSet = dataSet.filter(numberQ.toString());
        if (!nameDataSet.isEmpty()) {
            nameDataSet.forEach(o -> list.add(o.getString(NAME)));
        }
        if (!numberDataSet.isEmpty()) {
            numberDataSet.forEach(o -> list.add(o.getString(NUMBER)));
        }
        nameDataSet.close();
        numberDataSet.close();
        return list;
    }

    @Override
    public void pageRelease(EventObject e) {
        // The edit lock is given up when the page closes.
        this.releaseLock();
    }

    /**
     * Returns true only when a lock exists and belongs to a different user. It then shows that
     * user's name, or an empty name if the lookup fails. An empty id returns false.
     */
    protected boolean checkLock(String objectId) {
        if (StringUtil.isEmpty(objectId)) {
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        Map<String, String> lockInfo = dataMutex.getLockInfo(objectId, "default_netctrl", getSharePlanEntityName());
        if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            String username = "";
            TaxResult<String> result = UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get("userid")));
            if (result != null && result.isSuccess()) {
                username = result.getData();
            }
            getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。",
                "SharingPlanPlugin_12", "taxc-itp", new Object[0]), username));
            return true;
        }
        return false;
    }

    protected void requireLock(DynamicObject object) {
        if (object == null) {
            return;
        }
        // 已锁则释放
        releaseLock();
        // Plans not yet stored, with id 0, are not locked.
        if (object.getLong("id") == 0) {
            return;
        }
        String objectId = String.valueOf(object.getLong("id"));
        // 申请锁
        boolean newMutexLocked = MutexHelper.require(getSharePlanEntityName(), objectId, "modify", Boolean.FALSE,
            new StringBuilder());
        // A failed lock disables the edit area only when another user holds it. A successful one
        // records the id for releaseLock and re-enables editing.
        if (!newMutexLocked) {
            if (checkLock(objectId)) {
                getView().setEnable(Boolean.FALSE, new String[] {"flexdata"});
            }
        } else {
            getPageCache().put("id_lock", objectId);
            getView().setEnable(Boolean.TRUE, new String[] {"flexdata"});
        }

    }

    protected void releaseLock() {
        String lockId = getPageCache().get("id_lock");
        if (StringUtil.isNotEmpty(lockId)) {
            // The text "null" is treated as no lock held.
            if (!"null".equalsIgnoreCase(lockId)) {
                // 释放锁
                DataMutexImpl dataMutex = new DataMutexImpl();
                Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "default_netctrl", getSharePlanEntityName());
                // 锁属于当前人才释放
                if (lockInfo != null
                    && lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
                    MutexHelper.release(getSharePlanEntityName(), "modify", lockId);
                }
            }
        }
    }

    protected DynamicObject getSelectRowObj(int rowIndex) {
        DynamicObjectCollection planEntity = getModel().getEntryEntity(PLANENTITY);
        // Out-of-range indices return null instead of throwing.
        if (rowIndex >= 0 && rowIndex < planEntity.size()) {
            return planEntity.get(rowIndex);
        }
        return null;
    }

    protected String getSharePlanEntityName() {
        return "itp_income_shardingplan";
    }
}
