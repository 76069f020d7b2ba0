/*
 * Reads per-organisation settings of the "itp" application through SystemParamUtil.getAppParameter
 * and turns each into a String or boolean, with a fixed default when the parameter is empty. The
 * string getters return the value's toString(), falling back to "" or "12". The boolean getters
 * are true only when the text equals "true", ignoring case. getItpInitdata is the only getter that
 * interprets the value: it scans a comma-separated list for two known tokens and maps them to
 * codes.
 */
package kd.taxc.itp.business.systemParameter;

import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class ItpSystemParameterBussiness {
    /**
     * Returns "0" when the parameter is empty, "1" or "2" when a recognised token is found, and
     * otherwise the raw text unchanged.
     */
    public static String getItpInitdata(Long orgId){
        Object init = SystemParamUtil.getAppParameter("itp", "initdata", orgId);
        if (ObjectUtils.isNotEmpty(init)) {
            String initdataParam = init.toString();
            if(StringUtil.isNotEmpty(initdataParam)){
                // Tokens are checked in list order and the first recognised one wins. For example,
                // "thirteenJtDraft,sdsdyjts" gives "2", because the second token is never reached.
                // Tokens are compared without trimming, so " sdsdyjts" with a leading space does
                // not match.
                String[] params = initdataParam.split(",");
                for (String value : params) {
                    if(StringUtil.equalsIgnoreCase(value,"sdsdyjts")){
                        return "1";
                    }
                    if(StringUtil.equalsIgnoreCase(value,"thirteenJtDraft")){
                        return "2";
                    }
                }
            }
            // Reached when the text is blank or contains neither token; the whole original string,
            // commas included, is returned.
            return init.toString();
        }else{
            return "0";
        }
    }

    /**
     * An empty parameter gives "" rather than null, so callers can test the result with a string
     * emptiness check.
     */
    public static String getItpZcjtsqz(Long orgId){
        Object zcjtsqz = SystemParamUtil.getAppParameter("itp", "zcjtsqz", orgId);
        if (ObjectUtils.isNotEmpty(zcjtsqz)) {
            return zcjtsqz.toString();
        }else{
            return "";
        }
    }

    public static String getItpSjtzrznd(Long orgId) {
        Object sjtzrznd = SystemParamUtil.getAppParameter("itp", "sjtzrznd", orgId);
        if (ObjectUtils.isNotEmpty(sjtzrznd)) {
            return sjtzrznd.toString();
        } else {
            return "";
        }
    }

    public static String getItpHjtzrznd(Long orgId) {
        Object hjtzrznd = SystemParamUtil.getAppParameter("itp", "hjtzrznd", orgId);
        if (ObjectUtils.isNotEmpty(hjtzrznd)) {
            return hjtzrznd.toString();
        } else {
            return "";
        }
    }

    public static String getItpJtsdshjsbd(Long orgId){
        Object jtsdshjsbd = SystemParamUtil.getAppParameter("itp", "jtsdshjsbd", orgId);
        if (ObjectUtils.isNotEmpty(jtsdshjsbd)) {
            return jtsdshjsbd.toString();
        }else{
            return "";
        }
    }

    /**
     * Unlike most string getters here, an empty value falls back to "12" rather than "".
     */
    public static String getItpZcjtDatasource(Long orgId){
        Object zcjtdatasource = SystemParamUtil.getAppParameter("itp", "zcjtdatasource", orgId);
        if (ObjectUtils.isNotEmpty(zcjtdatasource)) {
            return zcjtdatasource.toString();
        }else{
            return "12";
        }
    }

    public static boolean getItpDysdszcfzfkrz(Long orgId){
        Object fkrz = SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", orgId);
        // Any other value, such as "1" or "yes", reads as false.
        if (ObjectUtils.isNotEmpty(fkrz) && "true".equalsIgnoreCase(fkrz.toString())) {
            return true;
        }else{
            return false;
        }
    }

    public static boolean getItpXsdysdswqrdg(Long orgId){
        Object wqr = SystemParamUtil.getAppParameter("itp", "xsdysdswqrdg", orgId);
        if (ObjectUtils.isNotEmpty(wqr) && "true".equalsIgnoreCase(wqr.toString())) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Uses the same "12" fallback as getItpZcjtDatasource.
     */
    public static String getItpNcyeDatasource(Long orgId){
        Object ncyedatasource = SystemParamUtil.getAppParameter("itp", "ncyedatasource", orgId);
        if (ObjectUtils.isNotEmpty(ncyedatasource)) {
            return ncyedatasource.toString();
        }else{
            return "12";
        }
    }

    public static boolean getItpXssedmdg(Long orgId){
        Object xssedmdg = SystemParamUtil.getAppParameter("itp", "xssedmdg", orgId);
        if (ObjectUtils.isNotEmpty(xssedmdg) && "true".equalsIgnoreCase(xssedmdg.toString())) {
            return true;
        }else{
            return false;
        }
    }
}
