/*
 * Turns a JSON array of parameter maps into saved "itp_proviston_taxes" bills and reports which
 * bill number each one got. createTaxprovision parses the JSON and wraps the outcome in a
 * BaseResult JSON string. doCreateTaxprovision builds one unsaved bill per map, fills it from the
 * map plus fixed status values, and asks the code rule service for its billno. It then saves all
 * the bills in a single batch. The payload holds one single-entry map per saved bill, from
 * entitynumber to billno.
 */
package kd.taxc.itp.mservice.provision;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.common.model.result.BaseResult;
import kd.taxc.itp.mservice.api.provision.TaxprovisionService;

import org.apache.commons.lang3.ObjectUtils;

public class TaxprovisionServiceImpl implements TaxprovisionService {

    @Override
    public String createTaxprovision(String paramsJson) {
        // The input is parsed as a raw List, and each element is later cast to LinkedHashMap, so
        // every element must be a JSON object.
        List listparams = SerializationUtils.fromJsonString(paramsJson, List.class);
        if (listparams == null) {
            return SerializationUtils.toJsonString(BaseResult.fail(ResManager.loadKDString("参数不能为空", "TaxprovisionServiceImpl_0", "taxc-itp-mservice", new Object[0])));
        }
        // When the save returns no objects, the list is empty but not null, so it still takes the
        // ok branch below.
        List<Map<String, String>> message = doCreateTaxprovision(listparams);
        if (message != null) {
                return SerializationUtils.toJsonString(BaseResult.ok(message));
        }
        return SerializationUtils.toJsonString(BaseResult.fail(ResManager.loadKDString("计提单生成失败", "TaxprovisionServiceImpl_1", "taxc-itp-mservice", new Object[0])));

    }

    public List<Map<String,String>> doCreateTaxprovision(List listparams){
        // The array is sized to the input and slot i is filled on loop pass i, so the batch save
        // receives the bills in input order.
        DynamicObject[] saveObjects = new DynamicObject[listparams.size()];
        List<Map<String,String>> message= new ArrayList<>(listparams.size());
        for (int i = 0; i < listparams.size(); i++) {
            // An element that is not a JSON object makes this cast throw, and the whole call fails
            // before anything is saved.
            LinkedHashMap params = (LinkedHashMap) listparams.get(i);
            Object taxsystem = params.get("taxsystem");
            Object taxtype = params.get("taxtype");
            Object taxorg = params.get("taxorg");
            Object accountorg = params.get("accountorg");
            Object item = params.get("provistonitem");
            Object startdate = params.get("startdate");
            Object enddate = params.get("enddate");
            Object entrydate = params.get("entrydate");
            Object coins = params.get("coins");
            Object total = params.get("total");
            Object entitytype = params.get("entitytype");
            Object entitynumber = params.get("entitynumber");
            Object creator = params.get("creator");
            Object modifier = params.get("modifier");
            Object accountsettype = params.get("accountsettype");
            Object sourcedrafttype = params.get("sourcedrafttype");

            // A single timestamp per bill, so createtime and modifytime are always equal on
            // creation.
            Date date = new Date();

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("itp_proviston_taxes");
            dynamicObject.set("taxorg",taxorg);
            dynamicObject.set("accountorg",accountorg);
            dynamicObject.set("taxsystem",taxsystem);
            dynamicObject.set("taxtype",taxtype);
            dynamicObject.set("provistonitem",item);
            // The three dates arrive as strings in yyyy-MM-dd form; an absent key leaves the field
            // null instead of parsing.
            dynamicObject.set("startdate",null != startdate ? DateUtils.stringToDate((String) startdate, "yyyy-MM-dd"):null);
            dynamicObject.set("enddate",null != enddate ? DateUtils.stringToDate((String) enddate, "yyyy-MM-dd"):null);
            dynamicObject.set("entrydate",null != entrydate ? DateUtils.stringToDate((String) entrydate, "yyyy-MM-dd"):null);
            dynamicObject.set("coins",coins);
            dynamicObject.set("total",total);
            // New bills always start with isvoucher "0" and billstatus "A", whatever the caller
            // sends.
            dynamicObject.set("isvoucher","0");
            dynamicObject.set("billstatus","A");
            dynamicObject.set("entitytype",entitytype);
            dynamicObject.set("entitynumber",entitynumber);
            dynamicObject.set("creator",creator);
            dynamicObject.set("createtime",date);
            dynamicObject.set("modifier",modifier);
            dynamicObject.set("modifytime",date);
            dynamicObject.set("accountsettype",accountsettype);
            // An explicit sourcedrafttype wins. Otherwise the name of the bos_entityobject record
            // for entitytype is copied in. If both are empty, the field is left unset.
            if(ObjectUtils.isNotEmpty(sourcedrafttype)){
                dynamicObject.set("sourcedrafttype",sourcedrafttype);
            }else{
                if(ObjectUtils.isNotEmpty(entitytype)){
                    DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache(entitytype, "bos_entityobject", "name");
                    dynamicObject.set("sourcedrafttype",entityObject.getString("name"));
                }
            }

            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            // getNumber receives the filled-in bill, so every field set above is already in place
            // when the number is generated.
            String number = codeRuleService.getNumber("itp_proviston_taxes", dynamicObject, null);

            dynamicObject.set("billno",number);

            saveObjects[i] = dynamicObject;
        }
        // All bills go through one save call, and only the objects it returns are reported back.
        Object[] successResult = SaveServiceHelper.save(saveObjects);
        if(ObjectUtils.isNotEmpty(successResult)){
            for (Object o : successResult) {
                Map<String, String> map = new HashMap<>(1);
                DynamicObject dy = (DynamicObject) o;
                // The key is the saved bill's entitynumber, so the caller can match each generated
                // billno to its own input entry.
                map.put(dy.getString("entitynumber"),dy.getString("billno"));
                message.add(map);
            }
        }

        return message;
    }
}
