/*
 * Builds and stores, for one organization and one accounting period, the per-subject differences
 * between a group account book and a local account book. createDifferencesDetails runs a fixed
 * sequence. It reads the enabled group/local pairing for the organization and turns the subject
 * mapping into one DTO per group subject, each holding its mapped local subjects. It then expands
 * every mapped subject into its subtree of accounts, sums period balances over those subtrees, and
 * writes a header record plus one detail record per group subject. The helpers share data through
 * the DTO list, which is filled in place, and through a map of subtrees keyed by subject number,
 * subject table, a "jt" or "bd" side tag and organization id, so the key must be built the same
 * way where it is stored and where it is read.
 */
package kd.taxc.itp.business.gaap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.itp.common.dto.GaapDifferenceDto;
import kd.taxc.itp.common.enums.GaapFieldMapEnum;

/**
 * GAAP税会差异表（明细功能）数据生成
 */
public class CreateGaapDifferences {

    /**
     * Logger used only to record that a save is about to run and for which organization and
     * period.
     */
    private static final Log LOGGER = LogFactory.getLog(CreateGaapDifferences.class);

    /**
     * 生成明细
     *
     * @param orgId
     * @param kjqj
     * @param isRecalc 是否重新计算
     */
    public static void createDifferencesDetails(long orgId, Date kjqj, boolean isRecalc) {
        // 找集团和本地进行汇总计算差异明细
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_gaap_accountset", "id,groupaccount,localaccount,entryentity", new QFilter[]{
                new QFilter("enable", "=", Boolean.TRUE).and("entryentity.org", "in", orgId)
        });

        // With no enabled account set whose entries include this organization, the method returns
        // without computing or saving anything; otherwise the four steps below must run in this
        // order, because each consumes the output of the one before.
        if (dynamicObject != null) {
            // 1.找集团和本地科目
            String gaccount = dynamicObject.getString("groupaccount");
            // These two values serve both as the filters for finding the subject mapping and as
            // the account-book types matched against balance rows, so they are passed through
            // every later step.
            String laccount = dynamicObject.getString("localaccount");
            // 2.找到集团和本地科目下所有相关科目
            // 适用于计算父节点
            List<GaapDifferenceDto> summuryGourpandLocalList = getSummuryGourpandLocalMap(gaccount, laccount);
            // Filled by getGroupAllChildsNode and read by calculateDetailsOfDifference; each value
            // lists a mapped subject followed by its descendant accounts in the same subject
            // table.
            Map<String, List<DynamicObject>> kmParentAndChildsMap = new HashMap<>(12);
            getGroupAllChildsNode(summuryGourpandLocalList, orgId, kmParentAndChildsMap);
            // 3.找所有科目余额明细进行计算（所有父科目下所有子科目）
            List<GaapDifferenceDto> calculateDetailsOfDifferenceList = calculateDetailsOfDifference(summuryGourpandLocalList, orgId, kjqj, gaccount, laccount, kmParentAndChildsMap);
            // 4.进行保存
            saveDifferencesDetails(calculateDetailsOfDifferenceList, orgId, kjqj, gaccount, laccount, isRecalc);
        }
    }

    /**
     * 获得集团和本地匹配关系list
     *
     * @param groupaccount
     * @param localaccount
     */
    private static List<GaapDifferenceDto> getSummuryGourpandLocalMap(String groupaccount, String localaccount) {
        // The account set is looked up again by its group and local account values rather than by
        // organization, so any enabled set with the same pair can supply the subject tables.
        QFilter groupaccountQfilter=new QFilter("groupaccount","=",groupaccount);
        QFilter localaccountQfilter=new QFilter("localaccount","=",localaccount);
        // Keyed by group subject id; each value is a two-element list of that subject's id and
        // number.
        Map<String, List<String>> gourpandLocalMapMain = new HashMap<>(12);
        // Keyed by the same group subject id; each value holds one six-string list per mapped
        // local subject, in the fixed order id, number, comparison form id, form entity name,
        // comparison field id, field name, which the rebuild loop reads back by index.
        Map<String, List<List<String>>> gourpandLocalMapInfo = new HashMap<>(12);
        DynamicObject account = BusinessDataServiceHelper.loadSingle("itp_gaap_accountset", "id,groupaccount,localaccount,groupsubjects,localsubjects,entryentity", new QFilter[]{
                new QFilter("enable", "=", Boolean.TRUE).and(groupaccountQfilter).and(localaccountQfilter)
        });
        List<GaapDifferenceDto> resultList = new ArrayList<>(12);
        // With no matching account set an empty list is returned, so later steps load no subtrees
        // and the saved header gets no detail records.
        if (account != null) {
            // Only enabled mapping records whose group and local subject tables both equal the
            // account set's tables are read.
            QFilter groupubjectQfilter = new QFilter("groupsubjects", "=", account.getString("groupsubjects"));
            QFilter localubjectQfilter = new QFilter("localsubjects", "=", account.getString("localsubjects"));
            QFilter enableQfilter = new QFilter("enable", "=", Boolean.TRUE);
            // 找集团和本地对应的科目
            DynamicObject[] subjectList = BusinessDataServiceHelper.load("itp_gaap_subject",
                    "id,groupsubjects,localsubjects,entryentity.groupsubjectsid,entryentity.localsubjectsid,entryentity.compareform,entryentity.comparefield",
                    new QFilter[]{groupubjectQfilter, localubjectQfilter, enableQfilter});
            for (DynamicObject subject : subjectList) {

                DynamicObjectCollection entrys = subject.getDynamicObjectCollection("entryentity");
                DynamicObject compareform = null;
                DynamicObject comparefield = null;//列头字段
                for (DynamicObject entry : entrys) {
                    String groupsubjectsid = entry.getDynamicObject("groupsubjectsid").getString("id");
                    String localsubjectsid = entry.getString("localsubjectsid.id");
                    compareform = entry.getDynamicObject("compareform");
                    comparefield = entry.getDynamicObject("comparefield");
                    // The first entry seen for a group subject creates both map values; later
                    // entries with the same id only append another local-subject list, so one
                    // group subject can map to several local subjects, even across different
                    // mapping records.
                    if (gourpandLocalMapMain.containsKey(groupsubjectsid)) {

                        List<List<String>> localsubjectList = gourpandLocalMapInfo.get(groupsubjectsid);
                        List<String> localsubjectInfo = new ArrayList<>(3);
                        localsubjectInfo.add(localsubjectsid);
                        localsubjectInfo.add(entry.getString("localsubjectsid.number"));
                        localsubjectInfo.add(compareform.getString("id"));
                        localsubjectInfo.add(compareform.getString("entityname"));
                        localsubjectInfo.add(comparefield.getString("id"));
                        localsubjectInfo.add(comparefield.getString("fieldname"));
                        localsubjectList.add(localsubjectInfo);
                        gourpandLocalMapInfo.put(groupsubjectsid, localsubjectList);
                    } else {
                        List<String> grouplist = new ArrayList<>(2);
                        grouplist.add(groupsubjectsid);
                        grouplist.add(entry.getString("groupsubjectsid.number"));
                        gourpandLocalMapMain.put(groupsubjectsid, grouplist);

                        List<List<String>> localsubjectList = new ArrayList<>(1);

                        List<String> localsubjectInfo = new ArrayList<>(3);
                        localsubjectInfo.add(localsubjectsid);
                        localsubjectInfo.add(entry.getString("localsubjectsid.number"));
                        localsubjectInfo.add(compareform.getString("id"));
                        localsubjectInfo.add(compareform.getString("entityname"));
                        localsubjectInfo.add(comparefield.getString("id"));
                        localsubjectInfo.add(comparefield.getString("fieldname"));
                        localsubjectList.add(localsubjectInfo);
                        gourpandLocalMapInfo.put(groupsubjectsid, localsubjectList);
                    }

                }
                String groupsubjects = subject.getString("groupsubjects");
                String localsubjects = subject.getString("localsubjects");
                Set<Map.Entry<String, List<String>>> entrySet = gourpandLocalMapMain.entrySet();
                Iterator<Map.Entry<String, List<String>>> iterator = entrySet.iterator();
                resultList.clear(); // 两个Map已含此前所有科目映射，重新生成结果


                // Iteration follows HashMap order, so the order of group subjects in the result,
                // and so the order in which detail records are built, is not tied to the order of
                // the mapping entries.
                while (iterator.hasNext()) {
                    Map.Entry<String, List<String>> next = iterator.next();
                    String keyId = next.getKey();
                    List<String> value = next.getValue();
                    GaapDifferenceDto gaapDifferenceDto = new GaapDifferenceDto();
                    gaapDifferenceDto.setId(keyId);
                    gaapDifferenceDto.setNumber(value.get(1));
                    List<GaapDifferenceDto> gaapDifferenceDtoList = new ArrayList<>(12);
                    List<List<String>> listInfos = gourpandLocalMapInfo.get(keyId);
                    String cform = "";
                    String cformId = "";
                    String cfield = "";
                    String cfieldId = "";
                    // Each local subject becomes a child DTO; cform and cfield are overwritten on
                    // every pass, so the group DTO ends up with the comparison form and field of
                    // the last local subject in its list.
                    for (List<String> listInfo : listInfos) {
                        GaapDifferenceDto gdo = new GaapDifferenceDto();
                        gdo.setId(listInfo.get(0));
                        gdo.setNumber(listInfo.get(1));

                        gdo.setCompareformId(listInfo.get(2));
                        cformId = listInfo.get(2);
                        gdo.setCompareform(listInfo.get(3));
                        cform = listInfo.get(3);

                        gdo.setComparefieldId(listInfo.get(4));
                        cfieldId = listInfo.get(4);
                        gdo.setComparefield(listInfo.get(5));
                        cfield = listInfo.get(5);
                        gaapDifferenceDtoList.add(gdo);
                    }
                    // Each rebuild stamps the current mapping record's subject tables; since every
                    // loaded record matched the same two table filters, these equal the account
                    // set's tables.
                    gaapDifferenceDto.setGroupsubjects(groupsubjects);
                    gaapDifferenceDto.setLocalsubjects(localsubjects);
                    gaapDifferenceDto.setCompareform(cform);
                    gaapDifferenceDto.setCompareformId(cformId);
                    // When the enum knows the field name it is replaced by the enum's query field;
                    // an unknown name is kept as it is and later used directly as the balance
                    // column to read. Only the group DTO gets this translation; the child DTOs
                    // keep the raw field name.
                    GaapFieldMapEnum gaapFieldMap = GaapFieldMapEnum.getGaapFieldMapEnumByNumber(cfield);
                    if (gaapFieldMap != null) {
                        cfield = gaapFieldMap.getQueryField();
                    }
                    gaapDifferenceDto.setComparefield(cfield);
                    gaapDifferenceDto.setComparefieldId(cfieldId);
                    gaapDifferenceDto.setInfos(gaapDifferenceDtoList);
                    resultList.add(gaapDifferenceDto);
                }
            }
        }
        // Holds one DTO per distinct group subject found across all mapping records, each carrying
        // its local-subject children.
        return resultList;
    }

    /**
     * 找集团和本地父科目所有子科目list
     *
     * @param summuryGourpandLocalList
     * @param orgId
     * @param kmParentAndChildsMap     科目下面所有子科目
     */
    private static void getGroupAllChildsNode(List<GaapDifferenceDto> summuryGourpandLocalList, long orgId,
                                              Map<String, List<DynamicObject>> kmParentAndChildsMap) {
        // Group and local subject numbers go into separate sets so each side is loaded with a
        // single query.
        Set<String> kmJtNumbers = new HashSet<>(12);
        Set<String> kmBdNumbers = new HashSet<>(12);
        String gsubject = "";
        String lsubject = "";
        for (GaapDifferenceDto gaapDifferenceDto : summuryGourpandLocalList) {
            kmJtNumbers.add(gaapDifferenceDto.getNumber());
            // gsubject and lsubject are overwritten per DTO, so the last DTO's tables are used for
            // filtering and keys here; this agrees with the per-DTO keys built in
            // calculateDetailsOfDifference because all DTOs carry the same tables.
            gsubject = gaapDifferenceDto.getGroupsubjects();
            lsubject = gaapDifferenceDto.getLocalsubjects();
            List<GaapDifferenceDto> infos = gaapDifferenceDto.getInfos();
            for (GaapDifferenceDto info : infos) {
                kmBdNumbers.add(info.getNumber());
            }
        }
        // 集团子科目
        DynamicObject[] groupsubjects = BusinessDataServiceHelper.load("tdm_account", "id,isleaf,org,number,accounttable",
                new QFilter[]{new QFilter("number", "in", kmJtNumbers).and("org", "=", orgId)});
        // The query matches on number and organization only, so accounts with the same number in
        // other subject tables come back too and are dropped by the table check that follows.
        for (DynamicObject groupsubject : groupsubjects) {
            // 集团维度下的科目
            if (groupsubject.getString("accounttable").equalsIgnoreCase(gsubject)) {
                String number = groupsubject.getString("number");
                // Key format is number_table_jt_org, e.g. subject number 6001, table T and
                // organization 100 give "6001_T_jt_100"; calculateDetailsOfDifference rebuilds
                // this exact string to find the subtree.
                StringBuilder sb = new StringBuilder(number)
                        .append("_")
                        .append(gsubject)
                        .append("_")
                        .append("jt")
                        .append("_")
                        .append(orgId);
                // The subtree lookup costs two queries, so it runs once per key; the list is
                // stored even when empty, so the later lookup still finds the key and sums
                // nothing.
                if (!kmParentAndChildsMap.containsKey(sb.toString())) {
                    List<DynamicObject> groupsubjectandchildsNodes = getAllChildNodeByNumber(number, orgId, gsubject);
                    kmParentAndChildsMap.put(sb.toString(), groupsubjectandchildsNodes);
                }
            }
        }
        // 本地子科目
        DynamicObject[] localsubjects = BusinessDataServiceHelper.load("tdm_account", "id,isleaf,org,number,accounttable",
                new QFilter[]{new QFilter("number", "in", kmBdNumbers).and("org", "=", orgId)});
        for (DynamicObject localsubject : localsubjects) {
            // 本地维度下的科目
            if (localsubject.getString("accounttable").equalsIgnoreCase(lsubject)) {
                String number = localsubject.getString("number");
                // Same key shape as the group side but tagged "bd", which keeps a local subtree
                // apart from a group subtree with the same number and table.
                StringBuilder sb = new StringBuilder(number)
                        .append("_")
                        .append(lsubject)
                        .append("_")
                        .append("bd")
                        .append("_")
                        .append(orgId);
                if (!kmParentAndChildsMap.containsKey(sb.toString())) {
                    List<DynamicObject> groupsubjectandchildsNodes = getAllChildNodeByNumber(number, orgId, lsubject);
                    kmParentAndChildsMap.put(sb.toString(), groupsubjectandchildsNodes);
                }
            }
        }
    }

    /**
     * 找所有科目余额明细进行计算
     *
     * @param summuryGourpandLocalList
     * @param orgid
     * @param kjqj
     * @param gaccount
     * @param laccount
     * @param kmParentAndChildsMap
     * @return
     */
    private static List<GaapDifferenceDto> calculateDetailsOfDifference(List<GaapDifferenceDto> summuryGourpandLocalList, long orgid, Date kjqj, String gaccount, String laccount
            , Map<String, List<DynamicObject>> kmParentAndChildsMap
    ) {
        // Only balance rows for this organization and the exact year and month of kjqj are read.
        int yearOfDate = DateUtils.getYearOfDate(kjqj);
        int monthOfDate = DateUtils.getMonthOfDate(kjqj);
        QFilter accountyearQfilter = new QFilter("accountyear", "=", String.valueOf(yearOfDate));
        QFilter accountperiodQfilter;
        // Periods are compared as two-character strings, so months below 10 get a leading zero:
        // March becomes "03", while November stays "11".
        if (monthOfDate < 10) {
            accountperiodQfilter = new QFilter("accountperiod", "=", String.format("0%s", monthOfDate));
        } else {
            accountperiodQfilter = new QFilter("accountperiod", "=", String.valueOf(monthOfDate));
        }
        QFilter orgQfliter = new QFilter("org", "=", orgid);

        // Every amount column is fetched because the column actually summed is chosen per group
        // subject through its comparison field.
        String queryFields = "id,billno,accountyear,accountcycle,closingamount,closinglocalcurrency,closingoriginalcurrency,creditamount,creditlocalcurrency,creditoriginalcurrency,debitamount,debitlocalcurrency,\n" +
                "debitoriginalcurrency,openingamount,openinglocalcurrency,openingoriginalcurrency,datasource,balance,balance.id,sourcesys,accountperiod,org,accountbookstype,balance_id,org_id,entryentity.accountdimension" +
                ",entryentity.subopeninglocalcurrency,entryentity.debitcurrentamount,entryentity.creditcurrentamount,entryentity.subclosinglocalcurrency";
        DynamicObjectCollection kms = QueryServiceHelper.query("tdm_balance_new", queryFields, new QFilter[]{orgQfliter, accountyearQfilter, accountperiodQfilter});
        //存放科目
        Map<String, List<DynamicObject>> queryKmyeDatasMap = new HashMap<>(12);
        // Groups the period's balance rows by account id plus book type, e.g. account 42 in book
        // type G gives key "42_G"; several rows can share a key and all of them are summed.
        for (DynamicObject dynamicObject : kms) {
            StringBuilder stringBuilder = new StringBuilder(dynamicObject.getString("balance.id")).append("_").append(dynamicObject.getString("accountbookstype"));
            if (queryKmyeDatasMap.containsKey(stringBuilder.toString())) {
                List<DynamicObject> dynamicObjects = queryKmyeDatasMap.get(stringBuilder.toString());
                dynamicObjects.add(dynamicObject);
                queryKmyeDatasMap.put(stringBuilder.toString(), dynamicObjects);
            } else {
                List<DynamicObject> kmList = new ArrayList<>(2);
                kmList.add(dynamicObject);
                queryKmyeDatasMap.put(stringBuilder.toString(), kmList);
            }
        }
        // Each group subject is handled on its own; its group total and all its local totals are
        // drawn from the balance map built above.
        for (GaapDifferenceDto gaapDifferenceDto : summuryGourpandLocalList) {
            // 集团类型
            StringBuilder gkey = new StringBuilder(gaapDifferenceDto.getNumber())
                    .append("_")
                    .append(gaapDifferenceDto.getGroupsubjects())
                    .append("_")
                    .append("jt")
                    .append("_")
                    .append(orgid);
            // When no subtree was stored for this key, dynamicObjects is null and the group sum
            // stays zero.
            List<DynamicObject> dynamicObjects = kmParentAndChildsMap.get(gkey.toString());
            // This one field, taken from the group DTO, is read from both group and local balance
            // rows, so both sides are compared on the same column.
            String fieldnumber = gaapDifferenceDto.getComparefield();

            // 根据科目取余额的值
            BigDecimal groupSummary = BigDecimal.ZERO;
            if (dynamicObjects != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // Pairing each subtree account's id with the group book type selects only
                    // group-book balance rows; the root and every descendant in the subtree are
                    // summed alike.
                    StringBuilder stringBuilder = new StringBuilder(dynamicObject.getString("id")).append("_").append(gaccount);
                    if (queryKmyeDatasMap.containsKey(stringBuilder.toString())) {
                        List<DynamicObject> dyns = queryKmyeDatasMap.get(stringBuilder.toString());
                        for (DynamicObject dyn : dyns) {
                            if (dyn.getString("accountbookstype").equalsIgnoreCase(gaccount)) {
                                groupSummary = groupSummary.add(dyn.getBigDecimal(fieldnumber));
                            }
                        }
                    }
                }
            }
            // 本地类型
            // 根据科目取余额的值
            BigDecimal localAllSummary = BigDecimal.ZERO;
            // Each local subject is summed over its own subtree and stored on its child DTO, so
            // the detail rows can show every local amount separately, while the running total
            // feeds the difference.
            List<GaapDifferenceDto> infos = gaapDifferenceDto.getInfos();
            if (infos != null) {
                for (GaapDifferenceDto info : infos) {
                    BigDecimal localSummary = BigDecimal.ZERO;
                    // Uses the "bd" key built in getGroupAllChildsNode, with this DTO's local
                    // subject table.
                    StringBuilder lkey = new StringBuilder(info.getNumber())
                            .append("_").append(gaapDifferenceDto.getLocalsubjects()).append("_").append("bd").append("_").append(orgid);
                    List<DynamicObject> lkms = kmParentAndChildsMap.get(lkey.toString());
                    if (lkms != null) {
                        for (DynamicObject dynamicObject : lkms) {
                            StringBuilder stringBuilder = new StringBuilder(dynamicObject.getString("id")).append("_").append(laccount);
                            if (queryKmyeDatasMap.containsKey(stringBuilder.toString())) {
                                List<DynamicObject> dyns = queryKmyeDatasMap.get(stringBuilder.toString());
                                for (DynamicObject dyn : dyns) {
                                    if (dyn.getString("accountbookstype").equalsIgnoreCase(laccount)) {
                                        localSummary = localSummary.add(dyn.getBigDecimal(fieldnumber));
                                    }
                                }
                            }
                        }
                    }
                    info.setAccount(localSummary);
                    localAllSummary = localAllSummary.add(localSummary);
                }
            }
            gaapDifferenceDto.setAccount(groupSummary);
            // The difference is the group amount minus the total of all mapped local amounts, e.g.
            // group 500 with locals 200 and 120 gives 500 - 320 = 180.
            gaapDifferenceDto.setGaapdifference(groupSummary.subtract(localAllSummary));
        }
        // The input list is returned, now filled in place with amounts and differences.
        return summuryGourpandLocalList;
    }

    /**
     * 保存明细数据
     */
    private static void saveDifferencesDetails(List<GaapDifferenceDto> calculateDetailsOfDifferenceList, long orgid, Date kjqj, String gaccount, String laccount, boolean isRecalc) {
        List<DynamicObject> forSaveObjArrMain = new ArrayList<>(10);
        List<DynamicObject> forSaveObjArrInfo = new ArrayList<>(10);
        DynamicObject gaap;
        // 修改集团本地科目，删除明细后重新导入
        Long id;
        // Recalculation reuses the existing header for the organization and period and replaces
        // its details; otherwise a new header is built.
        if (isRecalc) {
            // 修改集团本地
            gaap = BusinessDataServiceHelper.loadSingle("itp_gaap_difference",
                    MetadataUtil.getAllFieldString("itp_gaap_difference"),
                    new QFilter[]{new QFilter("org", "=", orgid).and("kjnd", "=", kjqj)});
            // The loaded header's id is what the newly built detail records will point to through
            // gid.
            id = gaap.getLong("id");
            gaap.set("modifier", RequestContext.get().getCurrUserId());
            gaap.set("modifytime", new Date());
            // 删除明细
            DynamicObject[] oldInfos = BusinessDataServiceHelper.load("itp_gaap_difference_info",
                    "id",
                    new QFilter[]{new QFilter("gid", "=", id)});
            List<Object> ids = Arrays.stream(oldInfos).map(o -> o.get("id")).collect(Collectors.toList());
            OperationServiceHelper.executeOperate("delete", "itp_gaap_difference_info", ids.toArray(), OperateOption.create());
        } else {
            // 新增
            gaap = BusinessDataServiceHelper.newDynamicObject("itp_gaap_difference");
            // The id is generated up front so detail records can carry it in gid before the header
            // itself is saved.
            id = DB.genLongId("itp_gaap_difference");
            gaap.set("id", id);
            // The bill number comes from the coding rule, fed with org and kjnd through
            // createNumber.
            gaap.set("billno", createNumber(orgid, kjqj));
            gaap.set("org", orgid);
            gaap.set("kjnd", kjqj);
            gaap.set("creator", RequestContext.get().getCurrUserId());
            gaap.set("createtime", new Date());
        }
        // Both paths refresh the account pair and set status "A", so a recalculated header
        // reflects the current pairing.
        gaap.set("groupaccount", gaccount);
        gaap.set("localaccount", laccount);
        gaap.set("billstatus", "A");
        // Stream.iterate with limit yields indices 0 to size-1, building one detail record per
        // group subject in list order.
        Stream.iterate(0, i -> ++i).limit(calculateDetailsOfDifferenceList.size()).forEach(index -> {
            DynamicObject gaapinfo = BusinessDataServiceHelper.newDynamicObject("itp_gaap_difference_info");
            GaapDifferenceDto gaapMain = calculateDetailsOfDifferenceList.get(index);
            // gid is the only link from a detail record to its header.
            gaapinfo.set("gid", id);
            gaapinfo.set("compareform", gaapMain.getCompareformId());
            gaapinfo.set("comparefield", gaapMain.getComparefieldId());
            gaapinfo.set("groupsubjectsid", gaapMain.getId());
            gaapinfo.set("groupaccountvalue", gaapMain.getAccount());
            gaapinfo.set("gaapdifference", gaapMain.getGaapdifference());
            DynamicObjectCollection childCollection = gaapinfo.getDynamicObjectCollection("entryentity");
            List<GaapDifferenceDto> infos = gaapMain.getInfos();
            // Local rows get seq values starting at 0, in the order of the group subject's child
            // DTOs.
            Stream.iterate(0, seq -> ++seq).limit(infos.size()).forEach(seq -> {
                GaapDifferenceDto gaapMainInfo = infos.get(seq);
                DynamicObject childCollectionRow = childCollection.addNew();
                childCollectionRow.set("seq", seq);
                childCollectionRow.set("localsubjectsid", gaapMainInfo.getId());
                childCollectionRow.set("localaccountvalue", gaapMainInfo.getAccount());

            });
            forSaveObjArrInfo.add(gaapinfo);
        });
        // One header and all detail records are collected so each type is saved in a single call.
        forSaveObjArrMain.add(gaap);
        Boolean iSsave = Boolean.TRUE;
        // 校验是否已经存在同一主体同一会计期间
        if (!isRecalc) {
            QFilter qFilter = new QFilter("org", "=", orgid).and("kjnd", "=", kjqj);
            iSsave = !QueryServiceHelper.exists("itp_gaap_difference", new QFilter[]{qFilter});
        }
        if (iSsave) {
            LOGGER.info("sucess save");
            LOGGER.info(String.format("%s_%s", orgid, kjqj));
            // The header is saved before the details and each save is checked, so a failed header
            // save throws before any detail is written.
            checkSaved(OperationServiceHelper.executeOperate("save"
                    , "itp_gaap_difference"
                    , forSaveObjArrMain.toArray(new DynamicObject[forSaveObjArrMain.size()])
                    , OperateOption.create()));
            checkSaved(OperationServiceHelper.executeOperate("save"
                    , "itp_gaap_difference_info"
                    , forSaveObjArrInfo.toArray(new DynamicObject[forSaveObjArrInfo.size()])
                    , OperateOption.create()));

        }
    }

    /**
     * 保存失败时抛出异常，让调用方（差异明细任务）得知失败
     */
    private static void checkSaved(OperationResult result) {
        // A failed save becomes a KDBizException whose message is the localized prefix followed by
        // every error and validation message, so the caller learns why it failed.
        if (!result.isSuccess()) {
            StringBuilder error = new StringBuilder(ResManager.loadKDString("GAAP税会差异明细保存失败。", "CreateGaapDifferences_0", "taxc-itp", new Object[0]));
            result.getAllErrorOrValidateInfo().forEach(info -> error.append(info.getMessage()));
            throw new KDBizException(error.toString());
        }
    }

    /**
     * readNumber takes an entity instance, so a new itp_gaap_difference object carrying only org
     * and kjnd is built for it; that object itself is not saved.
     */
    private static String createNumber(long orgId, Date kjqj) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("itp_gaap_difference");
        dynamicObject.set("org", orgId);
        dynamicObject.set("kjnd", kjqj);
        return codeRuleService.readNumber("itp_gaap_difference", dynamicObject, null);
    }

    /**
     * 根据父科目找其所有子科目
     *
     * @param number
     * @param orgid
     * @return
     */
    private static List<DynamicObject> getAllChildNodeByNumber(String number, long orgid, String kmtype) {
        StringBuilder sb = new StringBuilder();
        QFilter qf = new QFilter("org", "=", orgid)
                .and("number", "=", number);
        // The starting account is looked up by number and organization; when none exists, an empty
        // list is returned.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tdm_account", "id,isleaf,org,number,accounttable,longnumber,parent", new QFilter[]{qf});
        List<DynamicObject> result = new ArrayList<>(12);
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return result;
        }
        // A top-level account (empty parent) is matched by its number as a long-number prefix, any
        // other by its own long number, e.g. long number 1001.01 gives the pattern "1001.01%"; the
        // like filter can also catch accounts that merely share the prefix, so the tree walk below
        // keeps only accounts linked to the root.
        if (StringUtils.isEmpty(dynamicObject.getString("parent"))) {
            sb.append(number).append("%");
        } else {
            sb.append(dynamicObject.getString("longnumber")).append("%");
        }
        QFilter qFilter = new QFilter("org", "=", orgid)
                .and("longnumber", "like", sb.toString());
        List<DynamicObject> tdm_account
                = Arrays.asList(BusinessDataServiceHelper.load("tdm_account",
                "id,isleaf,org,number,accounttable,longnumber,parent"
                , new QFilter[]{qFilter}));
        if (!ObjectUtils.isEmpty(tdm_account)) {
            List<DynamicObject> tdms = new ArrayList<>(tdm_account);
            String rootId = "";
            // The first loaded account with the exact number becomes the root and is added first;
            // if none matches, rootId stays empty, the recursion adds nothing and the result is
            // empty.
            for (DynamicObject dyn : tdms) {
                if (number.equals(dyn.getString("number"))) {
                    rootId = dyn.getString("id");
                    result.add(dyn);
                    break;
                }
            }
            getChildNodeByrecursion(rootId, tdms, result);
            if (!ObjectUtils.isEmpty(result)) {
                Iterator<DynamicObject> iterator = result.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    // Accounts outside the requested subject table are removed afterwards,
                    // including the root itself when its table differs.
                    if (!kmtype.equalsIgnoreCase(next.getString("accounttable"))) {
                        iterator.remove();
                    }
                }
            }
        }
        return result;
    }

    /**
     * 递归所有子节点
     *
     * @param parentId
     * @param tdms
     * @param result
     */
    private static void getChildNodeByrecursion(String parentId, List<DynamicObject> tdms, List<DynamicObject> result) {

        // Stops on an empty candidate list or an empty parent id, which is how a missing root
        // yields no children.
        if (ObjectUtils.isEmpty(tdms) || StringUtils.isEmpty(parentId)) {
            return;
        }
        Iterator<DynamicObject> iterator = tdms.iterator();
        // Matches are removed from a copy rather than from the list being iterated, so iteration
        // is not disturbed; the shrinking copy is what deeper calls search.
        List<DynamicObject> tempList = new ArrayList<>(tdms);
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            if (parentId.equals(next.getString("parent.id"))) {
                result.add(next);
                tempList.remove(next);
                // The walk is depth-first, so each child is followed in the result by all of its
                // own descendants before its next sibling.
                getChildNodeByrecursion(next.getString("id"), tempList, result);
            }
        }
    }

}
