/*
 * Holds tax category codes, levy and deadline codes, taxpayer types and period limits. A static
 * initializer builds two lookup maps from codes to display names when the class is first loaded.
 * Each name comes from ResManager.loadKDString, keyed by resource id and project, with the Chinese
 * literal as the default text. The getters return those maps directly, while the single-name
 * getters repeat their lookup on every call.
 */
package kd.taxc.itp.common.constant;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TaxConstant {
    /**
     * ENABLE and DISABLE are "1" and "0", the same text as TRUE and FALSE in CommonConstant.
     */
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";
    // 计提-所得税会计政策相关
    // ---资质类型
    public static final String APITUDE_TYPE_SOFTWARE = "1";// 软件企业
    public static final String APITUDE_TYPE_SERVICE = "2";// 服务企业
    public static final String APITUDE_TYPE_AREA = "3";// 地区
    public static final String APITUDE_TYPE_TEC = "4";// 高新技术企业
    public static final String APITUDE_TYPE_OTHER = "5";// 其他
    // ---税种
    public static final String TAX_CATEGORY_ZZS = "zzs"; // 增值税
    public static final String TAX_CATEGORY_QYSDS = "qysds"; // 企业所得税

    /**
     * QYSDSJB and QYSDSNB are codes separate from QYSDS, so a match on one code does not match the
     * others.
     */
    public static final String TAX_CATEGORY_QYSDSJB = "qysdsjb";//企业所得税
    public static final String TAX_CATEGORY_QYSDSNB = "qysdsnb";
    public static final String TAX_CATEGORY_YHS = "yhs"; // 印花税
    public static final String TAX_CATEGORY_XFS = "xfs"; // 消费税
    public static final String TAX_CATEGORY_HBS = "hbs"; // 环保税
    public static final String TAX_CATEGORY_TCWAT = "tcwat";
    public static final String TAX_CATEGORY_TVPT = "tvpt"; // 土地增值税
    public static final String TAX_CATEGORY_CCXWS = "ccxws";
    public static final String TAX_CATEGORY_FCSCZTDSYS = "fcscztdsys";
    public static final String TAX_CATEGORY_FCS = "fcs"; // 房产税
    public static final String TAX_CATEGORY_tdsys = "tdsys"; // 土地使用税
    /**
     * TAX_CATEGORY_FJS holds "fjsf", and each of its three sub-items below has a code of its own.
     */
    public static final String TAX_CATEGORY_FJS = "fjsf";
    public static final String TAX_CATEGORY_FJS_CITY = "cswhjss"; // 城市维护建设税
    public static final String TAX_CATEGORY_FJS_EDU = "jyffj"; // 教育费附加
    public static final String TAX_CATEGORY_FJS_LOCAL_EDU = "dfjyffj"; // 地方教育费附加
    public static final String TAX_CATEGORY_HJBHS = "hjbhs"; // 环境保护税
    public static final String TAX_CATEGORY_SZYS = "szys"; // 水资源税
    // --- 税种-征收类别
    public static final String LEVY_TYPE_CZZS = "czzs";
    public static final String LEVY_TYPE_HDZS = "hdzs";
    public static final String LEVY_TYPE_AQHZ = "aqhz";
    public static final String TAX_DEADLINE_AYSB = "aysb";
    public static final String TAX_DEADLINE_AJSB = "ajsb";
    public static final String TAX_DEADLINE_ACSB = "acsb";
    // --- 优惠政策
    public static final String RELIEF_POLICY = "reliefPolicy";
    public static final String GTGSH = "gtgsh";
    // --- 信息网络企业
    public static final String XXWLQY = "xxwlqy";
    // --- 纳税人性质
    public static final String TAXPAYER_TYPE_YBNSR = "ybnsr";
    public static final String TAXPAYER_TYPE_XGMNSR = "xgmnsr";

    // 企业信息底稿
    public static final String ENTITY_TAX_MAIN = "tctb_tax_main";
    public static final String FIELD_TAX_TYPE = "taxtype";
    public static final String CACHE_DEFAULT_ORG = "CACHE_DEFAULT_ORG";

    // 纳税组织
    public static final String ENTITY_TAX_ORG = "tctb_org_entity";

    // 期限
    public static final String TAX_LIMIT_YEAR = "year";
    public static final String TAX_LIMIT_HALF_YEAR = "halfyear";
    public static final String TAX_LIMIT_SEASON = "season";
    public static final String TAX_LIMIT_MONTH = "month";
    public static final String TAX_LIMIT_SINGLE = "single";

    /**
     * TAX_LIMITS orders the limits from shortest to longest (month, season, half year, year) and
     * does not include TAX_LIMIT_SINGLE. It is a plain ArrayList, so an add or remove through it
     * changes the shared list.
     */
    public static final List<String> TAX_LIMITS = Lists.newArrayList(TAX_LIMIT_MONTH, TAX_LIMIT_SEASON,
        TAX_LIMIT_HALF_YEAR, TAX_LIMIT_YEAR);

    /**
     * Keys come from three groups (taxpayer type, declaration deadline, levy type), and the values
     * are names loaded in the static block.
     */
    private static final Map<String, String> TAXTYPE_CARD_MAP = new HashMap<>();

    /**
     * Holds four of the five limit codes; "single" has no entry, so a HashMap lookup for it
     * returns null.
     */
    private static final Map<String, String> TAXLIMIT_NAME_MAP = new HashMap<>();


    static {
        //纳税人性质
        TAXTYPE_CARD_MAP.put(TAXPAYER_TYPE_YBNSR, ResManager.loadKDString("一般纳税人", "TaxConstant_0", "taxc-bdtaxr-common"));
        TAXTYPE_CARD_MAP.put(TAXPAYER_TYPE_XGMNSR, ResManager.loadKDString("小规模纳税人", "TaxConstant_1", "taxc-bdtaxr-common"));

        // 申报方式
        TAXTYPE_CARD_MAP.put(TAX_DEADLINE_AYSB, ResManager.loadKDString("按月申报", "TaxConstant_2", "taxc-bdtaxr-common"));
        TAXTYPE_CARD_MAP.put(TAX_DEADLINE_AJSB, ResManager.loadKDString("按季申报", "TaxConstant_3", "taxc-bdtaxr-common"));
        TAXTYPE_CARD_MAP.put(TAX_DEADLINE_ACSB, ResManager.loadKDString("按次申报", "TaxConstant_4", "taxc-bdtaxr-common"));

        // 征收方式
        TAXTYPE_CARD_MAP.put(LEVY_TYPE_CZZS, ResManager.loadKDString("查账征收", "TaxConstant_5", "taxc-bdtaxr-common"));
        TAXTYPE_CARD_MAP.put(LEVY_TYPE_HDZS, ResManager.loadKDString("核定征收", "TaxConstant_6", "taxc-bdtaxr-common"));
        TAXTYPE_CARD_MAP.put(LEVY_TYPE_AQHZ, ResManager.loadKDString("按期汇总", "TaxConstant_7", "taxc-bdtaxr-common"));


        // 期限
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_YEAR, ResManager.loadKDString("整年", "TaxConstant_8", "taxc-bdtaxr-common"));
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_HALF_YEAR, ResManager.loadKDString("整半年度","TaxConstant_9", "taxc-bdtaxr-common"));
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_SEASON, ResManager.loadKDString("整季度", "TaxConstant_10", "taxc-bdtaxr-common"));
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_MONTH, ResManager.loadKDString("整月", "TaxConstant_11", "taxc-bdtaxr-common"));
    }


    /**
     * The name getters call ResManager on every call rather than caching, so the lookup is
     * repeated each time.
     */
    public static String getCswhjssName() {
        return ResManager.loadKDString("城市维护建设税", "TaxConstant_12", "taxc-bdtaxr-common");
    }

    public static String getJyffjName() {
        return ResManager.loadKDString("教育费附加", "TaxConstant_13", "taxc-bdtaxr-common");
    }

    public static String getDfjyffjName() {
        return ResManager.loadKDString("地方教育费附加", "TaxConstant_14", "taxc-bdtaxr-common");
    }

    public static String getFcsName() {
        return ResManager.loadKDString("房产税", "TaxConstant_15", "taxc-bdtaxr-common");
    }

    public static String getCztdsysName() {
        return ResManager.loadKDString("城镇土地使用税", "TaxConstant_16", "taxc-bdtaxr-common");
    }

    /**
     * Returns the internal map itself, not a copy, so a put through the returned map changes what
     * every later caller sees.
     */
    public static Map<String, String> getTaxTypeCardMap() {
        return TAXTYPE_CARD_MAP;
    }

    /**
     * Returns the shared limit map, with the same sharing as the card map above and no entry for
     * "single".
     */
    public static Map<String, String> getTaxLimitNameMap() {
        return TAXLIMIT_NAME_MAP;
    }

    public static String getSheetName(){
        return ResManager.loadKDString("主表", "TaxConstant_17", "taxc-bdtaxr-common");
    }

}
