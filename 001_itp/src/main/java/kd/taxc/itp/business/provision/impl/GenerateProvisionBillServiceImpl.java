/*
 * Turns declaration drafts into provision bill requests and reports a result for each draft. It
 * loads the drafts and collects the provision item numbers that their templates call for. It then
 * looks up the enabled provision item records for the drafts' tax systems and builds one request
 * map per matched item through createParamsMap. All requests go to the TaxprovisionService
 * business service in a single call. The result map is keyed true for successes and false for
 * failures, and each inner map is keyed by draft id with a message.
 */
package kd.taxc.itp.business.provision.impl;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.provision.GenerateProvisionBillService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @ClassName：GenerateProvisionBillServiceImpl
 * @Description：生成计提单相关方法
 */
public class GenerateProvisionBillServiceImpl implements GenerateProvisionBillService {
    /**
     * Both inner maps are placed in responseMap before any check, so a null or empty id list still
     * returns both keys, each mapped to an empty map.
     */
    @Override
    public Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> draftIdList) {
        // Holds one request map for each pair of draft and matched provision item, and is sent to
        // the service after every draft has been classified.
        ArrayList<Object> requestParamList = new ArrayList<>(12);
        Map<Boolean, Map<Long, String>> responseMap = new HashMap<>();
        Map<Long, String> successMap = new HashMap<>();
        Map<Long, String> failMap = new HashMap<>();
        responseMap.put(Boolean.TRUE, successMap);
        responseMap.put(Boolean.FALSE, failMap);
        if (ObjectUtils.isEmpty(draftIdList)) {
            return responseMap;
        }

        // 申报管理对象
        Map<String, Long> draftMap = new HashMap<>(12);
        // taxSystemList holds the distinct tax system ids of the loaded drafts and limits the item
        // query below.
        DynamicObject[] draftObjects = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("tpo_declare_main_tsd"));
        List<Long> taxSystemList = Arrays.stream(draftObjects).map(draftObject -> draftObject.getLong("taxsystem.id")).distinct().collect(Collectors.toList());
        // 获取模板下配置的所有计提事项
        Set<String> provisionItemSet = new HashSet<>();
        // Takes the union of item numbers across all drafts whose template number resolves to a
        // TemplateProvisionItemEnum; drafts with other templates add nothing here and are rejected
        // in the loop below.
        Arrays.stream(draftObjects).forEach(row -> {
            TemplateProvisionItemEnum templateItemEnum = TemplateProvisionItemEnum.getEnumByTemplate(row.getString("templateid.number"));
            if (null != templateItemEnum) {
                Arrays.stream(templateItemEnum.getProvisionItems(row)).forEach(itemName -> provisionItemSet.add(itemName));
            }
        });
        // 获取计提事项基础资料
        QFilter enableQ = new QFilter("enable", "=", Boolean.TRUE);
        QFilter taxSystemQ = new QFilter("taxsystem", "in", taxSystemList);
        QFilter numberQ = new QFilter("number", "in", provisionItemSet);
        // Only enabled records whose number is in provisionItemSet and whose tax system is in
        // taxSystemList are returned. Because both filters work across all drafts, a record can
        // match one draft's tax system and another draft's number, so the per-draft loop checks
        // both again.
        DynamicObjectCollection provisionItemCol = QueryServiceHelper.query("itp_proviston_item", "id,number,taxtype,taxsystem", new QFilter[]{enableQ, numberQ, taxSystemQ});
        Map<String, Map<String, Long[]>> waitGenerateProvisionMap = new HashMap<>();
        // Indexes the records by tax system id, then by item number, to an [id, taxtype] pair. A
        // later row with the same system and number replaces the earlier pair.
        provisionItemCol.stream().forEach(row -> {
            // The key is read as a string so that it matches draftRow.getString("taxsystem.id") in
            // the loop below.
            String taxSystemKey = row.getString("taxsystem");
            String number = row.getString("number");
            Long id = row.getLong("id");
            Long taxType = row.getLong("taxtype");
            if (waitGenerateProvisionMap.containsKey(taxSystemKey)) {
                waitGenerateProvisionMap.get(taxSystemKey).put(number, new Long[]{id, taxType});
            } else {
                Map<String, Long[]> map = new HashMap<>();
                map.put(number, new Long[]{id, taxType});
                waitGenerateProvisionMap.put(taxSystemKey, map);
            }
        });

        provisionItemCol.stream().collect(Collectors.toMap(item -> item.getString("taxsystem"), item -> ImmutableBiMap.of(item.getString("number"), new Long[]{item.getLong("id"), item.getLong("taxtype")}), (existing, replacement) -> replacement));

        for (DynamicObject draftRow : draftObjects) {
            Long draftId = draftRow.getLong("id");
            String draftBillNo = draftRow.getString("billno");
            // Maps bill numbers back to draft ids for the service response, which is keyed by bill
            // number; drafts that share a bill number keep only the last id.
            draftMap.put(draftBillNo, draftId);
            String taxSystem = draftRow.getString("taxsystem.id");
            String templateNumber = draftRow.getString("templateid.number");
            if (waitGenerateProvisionMap.containsKey(taxSystem)) {
                Map<String, Long[]> waitProvisionItemMap = waitGenerateProvisionMap.get(taxSystem);
                TemplateProvisionItemEnum itemEnum = TemplateProvisionItemEnum.getEnumByTemplate(templateNumber);
                if (null != itemEnum) {
                    String[] provisionItems = itemEnum.getProvisionItems(draftRow);
                    //当前所有计提事项都没有能生成的
                    boolean noAppear = true;
                    //核算组织找不到或者存在多个
                    boolean notFindAccoutOrg = false;
                    // Adds one request for each template item of this draft that exists for its
                    // tax system. For example, if the template lists A and B and only B was found,
                    // one request is added and noAppear becomes false. The loop stops at the first
                    // matched item whose account org is null.
                    for (String provisionItem : provisionItems) {
                        if (waitProvisionItemMap.containsKey(provisionItem)) {
                            ProvisionItemEnum provisionItemEnum = ProvisionItemEnum.getEnumByProvisionItem(provisionItem);
                            if (null == provisionItemEnum.getAccountOrg(draftRow)) {
                                notFindAccoutOrg = true;
                                noAppear = false;
                                break;
                            }
                            requestParamList.add(this.createParamsMap(waitProvisionItemMap.get(provisionItem), provisionItemEnum, draftRow));
                            noAppear = false;
                        }
                    }
                    // notFindAccoutOrg also clears noAppear, so a draft gets at most one of these
                    // two messages.
                    if (notFindAccoutOrg) {
                        failMap.put(draftId, String.format(ResManager.loadKDString("%s： 找不到或存在多个委托的核算组织，请检查。", "GenerateProvisionBillServiceImpl_2", "taxc-itp-business", new Object[0]), draftBillNo));
                    }
                    if (noAppear) {
                        failMap.put(draftId, String.format(ResManager.loadKDString("%s： 找不到可用的计提事项，请检查。", "GenerateProvisionBillServiceImpl_3", "taxc-itp-business", new Object[0]), draftBillNo));
                    }
                } else {
                    // The template number is unsupported, although the tax system had matching
                    // items.
                    failMap.put(draftId, String.format(ResManager.loadKDString("%1$s： 底稿的模板编号%2$s暂不支持生成计提单。", "GenerateProvisionBillServiceImpl_4", "taxc-itp-business", new Object[0]), draftBillNo, templateNumber));
                }
            } else {
                // None of the loaded item records belong to this draft's tax system.
                failMap.put(draftId, String.format(ResManager.loadKDString("%s： 税收制度不支持或找不到可用的计提事项，请检查。", "GenerateProvisionBillServiceImpl_5", "taxc-itp-business", new Object[0]), draftBillNo));
            }
        }

        // The whole list is serialized to JSON and sent in one call, and the service's JSON reply
        // is parsed into a BaseResult.
        String responseJson = (String) DispatchServiceHelper.invokeBizService("taxc", "itp", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(requestParamList)});

        BaseResult data = SerializationUtils.fromJsonString(responseJson, BaseResult.class);
        // On an OK code, data is a list of maps whose keys are bill numbers, and each key is
        // turned back into a draft id through draftMap and marked as a success with an empty
        // message.
        if (data.getCode().equals(BaseResult.OK)) {
            List<Map<String, String>> responses = (List<Map<String, String>>) data.getData();
            responses.stream().forEach(rowMap -> {
                for (Map.Entry<String, String> entry : rowMap.entrySet()) {
                    String billNo = entry.getKey();
                    successMap.put(draftMap.get(billNo), "");
                }
            });
        } else {
            // putIfAbsent keeps the more specific reason given to drafts that were rejected
            // earlier; every other draft gets its bill number followed by the service message.
            draftMap.forEach((billNo, draftId) -> failMap.putIfAbsent(draftId, String.format("%s： %s", billNo, data.getMessage())));
        }
        return responseMap;
    }

    /**
     * Builds the request for one draft and one provision item; provisionItemArray is the [id,
     * taxtype] pair indexed by the caller.
     */
    private Map<String, Object> createParamsMap(Long[] provisionItemArray, ProvisionItemEnum provisionItemEnum, DynamicObject draftDynmicObject) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("coins", 1); // 币别
        map.put("provistonitem", provisionItemArray[0]);
        map.put("taxorg", draftDynmicObject.getLong("org.id"));
        map.put("taxsystem", draftDynmicObject.getLong("taxsystem.id"));
        map.put("taxtype", provisionItemArray[1]);
        map.put("startdate", draftDynmicObject.get("skssqq"));
        map.put("enddate", draftDynmicObject.get("skssqz"));
        map.put("entitynumber", draftDynmicObject.getString("billno"));
        // A case-insensitive match maps "jtzt" to the localized 集团账簿 label and "bdzt" to the
        // localized 本地账簿 label; any other value, null included, sends a null accountsettype.
        String accountsetType = draftDynmicObject.getString("accountsettype");
        String accountsetTypeValue = null;
        if (StringUtil.equalsAnyIgnoreCase(accountsetType, "jtzt")) {
            accountsetTypeValue = ResManager.loadKDString("集团账簿", "GenerateProvisionBillServiceImpl_0", "taxc-itp-business", new Object[0]);
        } else if (StringUtil.equalsAnyIgnoreCase(accountsetType, "bdzt")) {
            accountsetTypeValue = ResManager.loadKDString("本地账簿", "GenerateProvisionBillServiceImpl_1", "taxc-itp-business", new Object[0]);
        }
        map.put("accountsettype", accountsetTypeValue);
        map.put("sourcedrafttype", draftDynmicObject.getString("templatetype.name"));
        map.put("entitytype", "tpo_declare_main_tsd");
        // The account org, entry date and total come from the item's own enum, so one draft can
        // yield different values for each item. The caller has already rejected the draft if the
        // account org is null.
        map.put("accountorg", provisionItemEnum.getAccountOrg(draftDynmicObject));
        map.put("entrydate", provisionItemEnum.getEntryDate(draftDynmicObject));
        map.put("total", provisionItemEnum.getTotal(draftDynmicObject));
        // Both creator and modifier are set to the user of the current request.
        map.put("creator", RequestContext.get().getCurrUserId());
        map.put("modifier", RequestContext.get().getCurrUserId());
        return map;
    }

}
