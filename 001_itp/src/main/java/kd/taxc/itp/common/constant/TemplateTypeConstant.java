/*
 * Defines the string codes that identify declaration and report template types, and builds four
 * lookup tables over them while the class loads. MAP and NSRTYPEMAP each give a localized label
 * per code, loaded through ResManager with a fixed resource key; they cover overlapping but
 * different code sets and sometimes word the same code differently. FINANCE_MAP ties each
 * financial-statement code to a separate identifier string, and TYPE_MAP groups codes under a
 * category key. getTypeByValue reads TYPE_MAP backwards to find a code's category. Static
 * initializers fill every table before any getter can run, so callers always see them complete.
 */
package kd.taxc.itp.common.constant;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Has only static members and no instance state, so every table below is one copy shared by all
 * callers.
 */
public class TemplateTypeConstant {
    /**
     * Sits in the "zzs" group of TYPE_MAP and has the same label in MAP and NSRTYPEMAP, both
     * loaded with resource key TemplateTypeConstant_0.
     */
    public static final String ZZSYBNSR = "zzsybnsr";
    // 增值税草稿
    public static final String DRAFT_ZZSYBNSR = "draft_zzsybnsr";
    /**
     * This code and DRAFT_ZZSYBNSR_YBHZ are members of the "zzs" group, so getTypeByValue returns
     * "zzs" for them.
     */
    public static final String DRAFT_ZZSXGMNSR = "draft_zzsxgmnsr";
    public static final String DRAFT_ZZSYBNSR_YBHZ = "draft_zzsybnsr_ybhz";

    /**
     * Appears in none of the tables built here, so getMap, getNsrtypemap and getTypeByValue all
     * return null for it.
     */
    public static final String DRAFT_ZZSYBNSR_SJJT="draft_zzsybnsr_sjjt";

    public static final String ZZSYBNSR_ZJG = "zzsybnsr_zjg";
    public static final String ZZSYBNSR_YBHZ = "zzsybnsr_ybhz";
    /**
     * Like DRAFT_ZZSYBNSR_SJJT, this code has no entry in any table of this class.
     */
    public static final String ZZSYBNSR_YBFZ = "zzsybnsr_ybfz";
    public static final String ZZSYBNSR_FZJG = "zzsybnsr_fzjg";


    public static final String ZZSXGMNSR = "zzsxgmnsr";
    public static final String ZZSXGMNSRJIDU = "zzsxgmnsrjidu";
    public static final String ZZSACCOUNT = "zzsaccount";
    public static final String ZZSACCOUNTMONTH = "zzsaccountmonth";
    public static final String ZZSYJSKB = "zzsyjskb";
    /**
     * Has a MAP label but is in no TYPE_MAP group and not in NSRTYPEMAP, so
     * getTypeByValue("qysds_hdzs_yb") returns null.
     */
    public static final String QYSDS_HDZS_YB = "qysds_hdzs_yb";
    public static final String QYSDS_HDZS_JB = "qysds_hdzs_jb";
    public static final String QYSDS_HDZS_NB = "qysds_hdzs_nb";
    /**
     * 企业所得税月报
     */
    public static final String QYSDSYB = "qysdsyb";
    /**
     * MAP labels this code with resource key TemplateTypeConstant_9 while NSRTYPEMAP uses
     * TemplateTypeConstant_61, so the two tables show different wording for it. It is also listed
     * in DECLARE_TWO_TYPE.
     */
    public static final String QYSDSJB = "qysdsjb";
    /**
     * Only NSRTYPEMAP knows this code, where it reuses resource key TemplateTypeConstant_9; it is
     * in no TYPE_MAP group, so getTypeByValue returns null.
     */
    public static final String DRAFT_QYSDSJB = "draft_qysdsjb";
    public static final String QYSDSNB = "qysdsnb";

    /**
     * Like DRAFT_QYSDSJB, present only in NSRTYPEMAP (resource key TemplateTypeConstant_10) and
     * absent from every TYPE_MAP group.
     */
    public static final String DRAFT_QYSDSNB = "draft_qysdsnb";
    /**
     * 分支机构企业所得税年报
     */
    public static final String QYSDSNB_FZJG = "qysdsnb_fzjg";
    /**
     * 企业所得税年报底稿
     */
    public static final String QYSDSNB_DG = "qysdsnb_dg";

    /**
     *
     * 财务报告模板
     */
    public static final String XJLLB = "xjllb";
    /**
     * Each of these statement codes has a label in MAP and NSRTYPEMAP, an identifier in
     * FINANCE_MAP and membership in the private "cwbb" group.
     */
    public static final String ZCFZB = "zcfzb";
    public static final String LRB = "lrb";
    public static final String SYZQYBDB = "syzqybdb";

    /**
     * These codes follow the same pattern as the four above: labels in both label maps, a
     * FINANCE_MAP entry and the "cwbb" group.
     */
    public static final String HBXJLLB ="hbxjllb";
    public static final String HBZCFZB ="hbzcfzb";
    public static final String HBLRB="hblrb";
    public static final String HBSYZQYBDB ="hbsyzqybdb";

    /**
     * Grouped under the QHJTBS key together with QHJTBS itself, so getTypeByValue maps each of
     * them to "qhjtbs".
     */
    public static final String QHJTBS_GBCW = "gbcw";
    public static final String QHJTBS_HBCW = "hbcw";
    public static final String QHJTBS_MCXXB = "mcxxb";
    /**
     * Sole member of the group keyed by the private ZDSYBS constant, so getTypeByValue returns
     * "zdsybs" for it.
     */
    public static final String ZDSYBS_QYXXB ="zdsybsqyxxb";

    /**
     * 财务报表会计准则类型
     */
    public static final String FR0001 = "FR0001";
    /**
     * Upper-case unlike the other codes; lookups here compare with String.equals, so "fr0002"
     * would not match. All four form the private "cwbs" group.
     */
    public static final String FR0002 = "FR0002";
    public static final String FR0003 = "FR0003";
    public static final String FR0004 = "FR0004";

    /**
     * 附加税费
     */
    public static final String FJSF = "fjsf";

    /**
     * The XFS group also holds XFSJYPF, so getTypeByValue returns "xfs" for both, while the draft
     * forms are in no group and give null.
     */
    public static final String XFS = "xfs";

    // 消费税草稿
    public static final String DRAFT_XFS = "draft_xfs";

    public static final String XFSJYPF = "xfsjypf";

    public static final String DRAFT_XFSJYPF = "draft_xfsjypf";
    /**
     * This code and the ones through XFSQT have no entry in any table built in this class.
     */
    public static final String XFSJL = "xfsjl";
    public static final String XFSCPY = "xfscpy";
    public static final String XFSXQC = "xfsxqc";
    public static final String XFSDC = "xfsdc";
    public static final String XFSTL = "xfstl";
    public static final String XFSQT = "xfsqt";

    /**
     * Each of these single-code types is both the key and the only member of its own TYPE_MAP
     * group.
     */
    public static final String TCEPT = "tcept";
    public static final String TCVVT = "tcvvt";
    public static final String YYS = "yys";
    public static final String TCRT = "tcrt";
    public static final String YHS = "yhs";
    //印花税草稿
    public static final String DRAFT_YHS = "draft_yhs";
    /**
     * Key of a group that also contains CZTDSYS and FCSCZTDSYS; see the TYPE_MAP block for how
     * that affects reverse lookup.
     */
    public static final String FCS = "fcs";

    /**
     * This code and FCS_HIRE have labels only in NSRTYPEMAP; they are in no TYPE_MAP group and not
     * in MAP.
     */
    public static final String FCS_PRICE = "fcsprice";
    public static final String FCS_HIRE = "fcshire";
    public static final String CZTDSYS = "cztdsys";
    public static final String FCSCZTDSYS = "fcscztdsys";

    /**
     * Private keys such as this one, CWBS and ZDSYBS are used only as TYPE_MAP keys; callers meet
     * them only as keys of getTypeMap() or as results of getTypeByValue.
     */
    private static final String CWBB = "cwbb";
    private static final String CWBS = "cwbs";
    /**
     * Both a TYPE_MAP key and a member of its own group, and labelled differently in MAP
     * (TemplateTypeConstant_45) and NSRTYPEMAP (TemplateTypeConstant_68).
     */
    public static final String QHJTBS = "qhjtbs";
    private static final String ZDSYBS = "zdsybs";

    /**
     * Member of DECLARE_TWO_TYPE and a one-code TYPE_MAP group of its own.
     */
    public static final String CCXWS = "ccxws";

    /**
     * A TYPE_MAP key whose group holds only TCWAT_DECLARE_A and TCWAT_DECLARE_B, so
     * getTypeByValue("tcwat") returns null while both declaration codes map back to "tcwat".
     */
    public static final String TCWAT = "tcwat";

    public static final String TVPT = "tvpt";

    public static final String TCWAT_DECLARE_A = "szys_a";

    public static final String TCWAT_DECLARE_B = "szys_b";

    /**
     * Key and only member of its group, with a label in both label maps.
     */
    public static final String DRAWBACK = "drawback";

    /**
     * Used only as the TYPE_MAP key grouping DKDJ and KJQYSDS; it has no label in MAP or
     * NSRTYPEMAP.
     */
    public static final String TCNFEP = "tcnfep";

    /**
     * Appears in SINGLE_TAXLIMIT_TYPE, DECLARE_TWO_TYPE and the TCNFEP group, so
     * getTypeByValue("dkdj") returns "tcnfep".
     */
    public static final String DKDJ = "dkdj";

    public static final String KJQYSDS = "kjqysds";

    // 新加坡增值税
    public static final String SGP_VAT = "sgp_vat";

    /**
     * Code to label, filled in the first label block; LinkedHashMap keeps put order, so iteration
     * lists codes as they are added below.
     */
    private static final Map<String, String>  MAP = new LinkedHashMap<>();
    /**
     * Statement code to identifier string, covering only the eight statement codes of the "cwbb"
     * group.
     */
    private static final Map<String, String> FINANCE_MAP = new LinkedHashMap<>();
    /**
     * Second code-to-label table with its own code set and, for some codes, different resource
     * keys from MAP.
     */
    private static final Map<String, String> NSRTYPEMAP = new LinkedHashMap<>();
    /**
     * Category key to member codes; put order decides which key getTypeByValue reports when a code
     * is in more than one group.
     */
    private static final Map<String, String[]>  TYPE_MAP = new LinkedHashMap<>();

    /**
     * Public and mutable, holding TVPT, DKDJ and KJQYSDS once the next static block has run; a
     * change made by any caller is seen by all.
     */
    public static final List<String> SINGLE_TAXLIMIT_TYPE =new LinkedList<>();

    static {
        SINGLE_TAXLIMIT_TYPE.add(TVPT);
        SINGLE_TAXLIMIT_TYPE.add(DKDJ);
        SINGLE_TAXLIMIT_TYPE.add(KJQYSDS);
    }

    /**
     * Six codes in a mutable ArrayList built by Guava; like SINGLE_TAXLIMIT_TYPE it can be altered
     * by any caller.
     */
    public static final List<String> DECLARE_TWO_TYPE = Lists.newArrayList(
        CCXWS, TCWAT_DECLARE_A, TCWAT_DECLARE_B, QYSDSJB, DKDJ, KJQYSDS);

    static {
        // loadKDString takes the default text, a resource key and the resource project; keys
        // TemplateTypeConstant_0 to _56 are used in this block.
        MAP.put(ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费", "TemplateTypeConstant_0", "taxc-itp-common"));
        MAP.put(DRAFT_ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税底稿", "TemplateTypeConstant_1", "taxc-itp-common"));
        MAP.put(DRAFT_ZZSXGMNSR, ResManager.loadKDString("小规模纳税人增值税底稿","TemplateTypeConstant_2", "taxc-itp-common"));
        MAP.put(ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报", "TemplateTypeConstant_3", "taxc-itp-common"));
        MAP.put(ZZSYBNSR_YBHZ, ResManager.loadKDString("一般纳税人总机构一般企业汇总申报", "TemplateTypeConstant_4", "taxc-itp-common"));
        MAP.put(ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报", "TemplateTypeConstant_5", "taxc-itp-common"));
        MAP.put(ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费", "TemplateTypeConstant_6", "taxc-itp-common"));
        MAP.put(ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度", "TemplateTypeConstant_7", "taxc-itp-common"));
        MAP.put(QYSDSYB, ResManager.loadKDString("企业所得税月报", "TemplateTypeConstant_8", "taxc-itp-common"));
        MAP.put(QYSDSJB, ResManager.loadKDString("企业所得税预缴", "TemplateTypeConstant_9", "taxc-itp-common"));
        MAP.put(QYSDSNB, ResManager.loadKDString("企业所得税年报", "TemplateTypeConstant_10", "taxc-itp-common"));
        MAP.put(QYSDS_HDZS_YB, ResManager.loadKDString("核定所得税月报", "TemplateTypeConstant_11", "taxc-itp-common"));
        MAP.put(QYSDS_HDZS_JB, ResManager.loadKDString("核定所得税预缴", "TemplateTypeConstant_12", "taxc-itp-common"));
        MAP.put(QYSDS_HDZS_NB, ResManager.loadKDString("核定所得税年报", "TemplateTypeConstant_13", "taxc-itp-common"));
        MAP.put(QYSDSNB_FZJG, ResManager.loadKDString("分支机构企业所得税年报", "TemplateTypeConstant_14", "taxc-itp-common"));
        MAP.put(QYSDSNB_DG, ResManager.loadKDString("企业所得税年报底稿", "TemplateTypeConstant_15", "taxc-itp-common"));
        MAP.put(FJSF, ResManager.loadKDString("附加税费", "TemplateTypeConstant_16", "taxc-itp-common"));
        MAP.put(TCVVT, ResManager.loadKDString("车船税", "TemplateTypeConstant_17", "taxc-itp-common"));
        MAP.put(TVPT, ResManager.loadKDString("车辆购置税", "TemplateTypeConstant_18", "taxc-itp-common"));
        MAP.put(TCRT, ResManager.loadKDString("资源税", "TemplateTypeConstant_19", "taxc-itp-common"));
        MAP.put(TCEPT, ResManager.loadKDString("环保税", "TemplateTypeConstant_20", "taxc-itp-common"));
        MAP.put(YYS, ResManager.loadKDString("烟叶税", "TemplateTypeConstant_21", "taxc-itp-common"));
        MAP.put(YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_22", "taxc-itp-common"));
        MAP.put(FCS, ResManager.loadKDString("房产税", "TemplateTypeConstant_23", "taxc-itp-common"));
        MAP.put(CZTDSYS, ResManager.loadKDString("城镇土地使用税", "TemplateTypeConstant_24", "taxc-itp-common"));
        MAP.put(FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税", "TemplateTypeConstant_25", "taxc-itp-common"));
        MAP.put(XJLLB, ResManager.loadKDString("现金流量表", "TemplateTypeConstant_26", "taxc-itp-common"));
        MAP.put(ZCFZB, ResManager.loadKDString("资产负债表", "TemplateTypeConstant_27", "taxc-itp-common"));
        MAP.put(LRB, ResManager.loadKDString("利润表", "TemplateTypeConstant_28", "taxc-itp-common"));
        MAP.put(SYZQYBDB, ResManager.loadKDString("所有者权益变动表", "TemplateTypeConstant_29", "taxc-itp-common"));
        MAP.put(ZZSACCOUNT, ResManager.loadKDString("增值税纳税申报季度台账", "TemplateTypeConstant_30", "taxc-itp-common"));
        MAP.put(ZZSACCOUNTMONTH, ResManager.loadKDString("增值税纳税申报月度台账", "TemplateTypeConstant_31", "taxc-itp-common"));
        MAP.put(XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_32", "taxc-itp-common"));
        // Reuses resource key TemplateTypeConstant_32, so DRAFT_XFS always shows the same label as
        // XFS; XFSJYPF and its draft share _33 the same way.
        MAP.put(DRAFT_XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_32", "taxc-itp-common"));
        MAP.put(XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_33", "taxc-itp-common"));
        MAP.put(DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_33", "taxc-itp-common"));
        // The four accounting-standard codes get labels here, so MAP mixes template codes and
        // accounting-standard codes in one table.
        MAP.put(FR0001, ResManager.loadKDString("一般企业_未执行", "TemplateTypeConstant_34", "taxc-itp-common"));
        MAP.put(FR0002, ResManager.loadKDString("一般企业_已执行", "TemplateTypeConstant_35", "taxc-itp-common"));
        MAP.put(FR0003, ResManager.loadKDString("小企业会计准则", "TemplateTypeConstant_36", "taxc-itp-common"));
        MAP.put(FR0004, ResManager.loadKDString("企业会计制度", "TemplateTypeConstant_37", "taxc-itp-common"));
        MAP.put(HBXJLLB,ResManager.loadKDString("合并现金流量表", "TemplateTypeConstant_38", "taxc-itp-common"));
        MAP.put(HBZCFZB,ResManager.loadKDString("合并资产负债表", "TemplateTypeConstant_39", "taxc-itp-common"));
        MAP.put(HBLRB,ResManager.loadKDString("合并利润表", "TemplateTypeConstant_40", "taxc-itp-common"));
        MAP.put(HBSYZQYBDB,ResManager.loadKDString("合并所有者权益变动表", "TemplateTypeConstant_41", "taxc-itp-common"));
        MAP.put(QHJTBS_GBCW,ResManager.loadKDString("千户报表-个别财务报表", "TemplateTypeConstant_42", "taxc-itp-common"));
        MAP.put(QHJTBS_HBCW,ResManager.loadKDString("千户报表-合并财务报表", "TemplateTypeConstant_43", "taxc-itp-common"));
        MAP.put(QHJTBS_MCXXB,ResManager.loadKDString("千户集团名册信息表", "TemplateTypeConstant_44", "taxc-itp-common"));
        MAP.put(QHJTBS,ResManager.loadKDString("千户集团报送", "TemplateTypeConstant_45", "taxc-itp-common"));
        MAP.put(ZDSYBS_QYXXB,ResManager.loadKDString("重点税源企业基本信息表", "TemplateTypeConstant_46", "taxc-itp-common"));
        MAP.put(ZZSYJSKB, ResManager.loadKDString("增值税预缴税款表", "TemplateTypeConstant_47", "taxc-itp-common"));
        MAP.put(DRAFT_ZZSYBNSR_YBHZ,ResManager.loadKDString("汇总一般企业增值税底稿", "TemplateTypeConstant_48", "taxc-itp-common"));
        MAP.put(CCXWS,ResManager.loadKDString("财产行为税", "TemplateTypeConstant_49", "taxc-itp-common"));
        MAP.put(TCWAT,ResManager.loadKDString("水资源税", "TemplateTypeConstant_50", "taxc-itp-common"));
        MAP.put(TCWAT_DECLARE_A,ResManager.loadKDString("水资源税纳税申报表A", "TemplateTypeConstant_51", "taxc-itp-common"));
        MAP.put(TCWAT_DECLARE_B,ResManager.loadKDString("水资源税纳税申报表B", "TemplateTypeConstant_52", "taxc-itp-common"));
        MAP.put(DRAWBACK,ResManager.loadKDString("出口退税", "TemplateTypeConstant_53", "taxc-itp-common"));
        MAP.put(DKDJ,ResManager.loadKDString("代扣代缴", "TemplateTypeConstant_54", "taxc-itp-common"));
        MAP.put(KJQYSDS,ResManager.loadKDString("扣缴企业所得税", "TemplateTypeConstant_55", "taxc-itp-common"));
        // Last label in MAP; NSRTYPEMAP goes on to use keys up to TemplateTypeConstant_69, so a
        // new label needs a key past that range.
        MAP.put(SGP_VAT,ResManager.loadKDString("新加坡增值税", "TemplateTypeConstant_56", "taxc-itp-common"));

    }

    static {
        // Only statement codes get an identifier here; any other code returns null from
        // getFinanceMap().get.
        FINANCE_MAP.put(XJLLB, "tdm_finance_xjllb");
        FINANCE_MAP.put(ZCFZB, "tdm_finance_zcfzb");
        FINANCE_MAP.put(LRB, "tdm_finance_lrb");
        FINANCE_MAP.put(SYZQYBDB, "tdm_fanance_qybdb");
        FINANCE_MAP.put(HBXJLLB, "tdm_finance_hbxjllb");
        FINANCE_MAP.put(HBZCFZB, "tdm_finance_hbzcfzb");
        FINANCE_MAP.put(HBLRB, "tdm_finance_hblrb");
        FINANCE_MAP.put(HBSYZQYBDB, "tdm_fanance_hbqybdb");
    }

    static {
        // Reuses MAP's resource keys where the wording matches and adds keys _57 to _69 where this
        // table needs its own text.
        NSRTYPEMAP.put(DRAFT_ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税","TemplateTypeConstant_57", "taxc-itp-common"));
        NSRTYPEMAP.put(DRAFT_ZZSXGMNSR, ResManager.loadKDString("小规模纳税人增值税","TemplateTypeConstant_58", "taxc-itp-common"));
        NSRTYPEMAP.put(DRAFT_ZZSYBNSR_YBHZ, ResManager.loadKDString("汇总一般企业增值税","TemplateTypeConstant_59", "taxc-itp-common"));
        NSRTYPEMAP.put(DRAFT_QYSDSJB, ResManager.loadKDString("企业所得税预缴","TemplateTypeConstant_9", "taxc-itp-common"));
        NSRTYPEMAP.put(DRAFT_QYSDSNB, ResManager.loadKDString("企业所得税年报", "TemplateTypeConstant_10","taxc-itp-common"));
        NSRTYPEMAP.put(ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费","TemplateTypeConstant_0", "taxc-itp-common"));
        NSRTYPEMAP.put(ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报","TemplateTypeConstant_3", "taxc-itp-common"));
        // Uses key TemplateTypeConstant_60, unlike MAP's _4 for the same code, so the two tables
        // word ZZSYBNSR_YBHZ differently.
        NSRTYPEMAP.put(ZZSYBNSR_YBHZ, ResManager.loadKDString("一般企业汇总申报（一般纳税人总机构）","TemplateTypeConstant_60", "taxc-itp-common"));
        NSRTYPEMAP.put(ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报","TemplateTypeConstant_5", "taxc-itp-common"));
        NSRTYPEMAP.put(ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费", "TemplateTypeConstant_6","taxc-itp-common"));
        NSRTYPEMAP.put(ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度", "TemplateTypeConstant_7","taxc-itp-common"));
        // Keys _61 to _65 give the income-tax codes wording that differs from their MAP labels.
        NSRTYPEMAP.put(QYSDSJB, ResManager.loadKDString("预缴申报", "TemplateTypeConstant_61","taxc-itp-common"));
        NSRTYPEMAP.put(QYSDSNB, ResManager.loadKDString("汇算清缴", "TemplateTypeConstant_62","taxc-itp-common"));
        NSRTYPEMAP.put(QYSDSNB_FZJG, ResManager.loadKDString("分支机构汇算清缴","TemplateTypeConstant_63", "taxc-itp-common"));
        NSRTYPEMAP.put(QYSDS_HDZS_JB, ResManager.loadKDString("核定预缴申报","TemplateTypeConstant_64", "taxc-itp-common"));
        NSRTYPEMAP.put(QYSDS_HDZS_NB, ResManager.loadKDString("核定汇算清缴","TemplateTypeConstant_65", "taxc-itp-common"));
        NSRTYPEMAP.put(XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_32","taxc-itp-common"));
        NSRTYPEMAP.put(DRAFT_XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_32","taxc-itp-common"));
        NSRTYPEMAP.put(XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_33","taxc-itp-common"));
        NSRTYPEMAP.put(DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_33","taxc-itp-common"));
        NSRTYPEMAP.put(FJSF, ResManager.loadKDString("附加税费", "TemplateTypeConstant_16","taxc-itp-common"));
        NSRTYPEMAP.put(TCVVT, ResManager.loadKDString("车船税", "TemplateTypeConstant_17","taxc-itp-common"));
        NSRTYPEMAP.put(TCRT, ResManager.loadKDString("资源税", "TemplateTypeConstant_19","taxc-itp-common"));
        NSRTYPEMAP.put(TCEPT, ResManager.loadKDString("环保税", "TemplateTypeConstant_20","taxc-itp-common"));
        NSRTYPEMAP.put(YYS, ResManager.loadKDString("烟叶税", "TemplateTypeConstant_21","taxc-itp-common"));
        NSRTYPEMAP.put(YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_22","taxc-itp-common"));
        // DRAFT_YHS has a label only here, reusing YHS's resource key _22; it is in no TYPE_MAP
        // group.
        NSRTYPEMAP.put(DRAFT_YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_22","taxc-itp-common"));
        NSRTYPEMAP.put(FCS, ResManager.loadKDString("房产税", "TemplateTypeConstant_23","taxc-itp-common"));
        NSRTYPEMAP.put(CZTDSYS, ResManager.loadKDString("城镇土地使用税", "TemplateTypeConstant_24","taxc-itp-common"));
        NSRTYPEMAP.put(FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税", "TemplateTypeConstant_25","taxc-itp-common"));
        NSRTYPEMAP.put(FCS_PRICE, ResManager.loadKDString("从价计征房产税", "TemplateTypeConstant_66","taxc-itp-common"));
        NSRTYPEMAP.put(FCS_HIRE, ResManager.loadKDString("从租计征房产税", "TemplateTypeConstant_67","taxc-itp-common"));
        NSRTYPEMAP.put(XJLLB, ResManager.loadKDString("现金流量表", "TemplateTypeConstant_26","taxc-itp-common"));
        NSRTYPEMAP.put(ZCFZB, ResManager.loadKDString("资产负债表", "TemplateTypeConstant_27","taxc-itp-common"));
        NSRTYPEMAP.put(LRB, ResManager.loadKDString("利润表", "TemplateTypeConstant_28","taxc-itp-common"));
        NSRTYPEMAP.put(SYZQYBDB, ResManager.loadKDString("所有者权益变动表", "TemplateTypeConstant_29","taxc-itp-common"));
        NSRTYPEMAP.put(HBXJLLB,ResManager.loadKDString("合并现金流量表", "TemplateTypeConstant_38","taxc-itp-common"));
        NSRTYPEMAP.put(HBZCFZB,ResManager.loadKDString("合并资产负债表", "TemplateTypeConstant_39","taxc-itp-common"));
        NSRTYPEMAP.put(HBLRB,ResManager.loadKDString("合并利润表", "TemplateTypeConstant_40","taxc-itp-common"));
        NSRTYPEMAP.put(HBSYZQYBDB,ResManager.loadKDString("合并所有者权益变动表", "TemplateTypeConstant_41","taxc-itp-common"));
        NSRTYPEMAP.put(QHJTBS_GBCW,ResManager.loadKDString("千户报表-个别财务报表", "TemplateTypeConstant_42","taxc-itp-common"));
        NSRTYPEMAP.put(QHJTBS_HBCW,ResManager.loadKDString("千户报表-合并财务报表", "TemplateTypeConstant_43","taxc-itp-common"));
        NSRTYPEMAP.put(QHJTBS_MCXXB,ResManager.loadKDString("千户集团名册信息表", "TemplateTypeConstant_44","taxc-itp-common"));
        NSRTYPEMAP.put(QHJTBS,ResManager.loadKDString("千户集团", "TemplateTypeConstant_68","taxc-itp-common"));
        // Uses key _69, whereas MAP labels ZDSYBS_QYXXB with _46.
        NSRTYPEMAP.put(ZDSYBS_QYXXB,ResManager.loadKDString("重点税源", "TemplateTypeConstant_69","taxc-itp-common"));
        NSRTYPEMAP.put(CCXWS,ResManager.loadKDString("财产行为税", "TemplateTypeConstant_49","taxc-itp-common"));
        NSRTYPEMAP.put(TCWAT,ResManager.loadKDString("水资源税", "TemplateTypeConstant_50","taxc-itp-common"));
        NSRTYPEMAP.put(TCWAT_DECLARE_A,ResManager.loadKDString("水资源税纳税申报表A", "TemplateTypeConstant_51","taxc-itp-common"));
        NSRTYPEMAP.put(TCWAT_DECLARE_B,ResManager.loadKDString("水资源税纳税申报表B", "TemplateTypeConstant_52","taxc-itp-common"));
        NSRTYPEMAP.put(TVPT,ResManager.loadKDString("车辆购置税", "TemplateTypeConstant_18","taxc-itp-common"));
        NSRTYPEMAP.put(DRAWBACK,ResManager.loadKDString("出口退税","TemplateTypeConstant_53","taxc-itp-common"));
        NSRTYPEMAP.put(DKDJ,ResManager.loadKDString("代扣代缴","TemplateTypeConstant_54","taxc-itp-common"));
        NSRTYPEMAP.put(KJQYSDS,ResManager.loadKDString("扣缴企业所得税","TemplateTypeConstant_55","taxc-itp-common"));
        NSRTYPEMAP.put(SGP_VAT,ResManager.loadKDString("新加坡增值税","TemplateTypeConstant_56","taxc-itp-common"));
    }

    static {
        // The "zzs" and "qysds" keys are literals, not constants; getTypeByValue returns these
        // strings as they are.
        TYPE_MAP.put("zzs", new String[]{ZZSYBNSR, DRAFT_ZZSYBNSR, DRAFT_ZZSXGMNSR, DRAFT_ZZSYBNSR_YBHZ, ZZSXGMNSR,
                ZZSXGMNSRJIDU, ZZSACCOUNT, ZZSACCOUNTMONTH, ZZSYJSKB, ZZSYBNSR_ZJG, ZZSYBNSR_YBHZ, ZZSYBNSR_FZJG});
        // QYSDS_HDZS_YB and the draft income-tax codes are absent here, so they have no category.
        TYPE_MAP.put("qysds", new String[]{QYSDSJB, QYSDSNB,QYSDSNB_FZJG, QYSDSNB_DG, QYSDS_HDZS_JB, QYSDS_HDZS_NB});
        TYPE_MAP.put(YHS, new String[]{YHS});
        TYPE_MAP.put(FJSF, new String[]{FJSF});
        // CZTDSYS and FCSCZTDSYS are members here and also keys of their own groups below; because
        // this entry is put first, getTypeByValue("cztdsys") returns "fcs", and the later groups
        // are reached only through getTypeMap().get.
        TYPE_MAP.put(FCS, new String[]{FCS, CZTDSYS, FCSCZTDSYS});
        TYPE_MAP.put(FCSCZTDSYS, new String[]{FCSCZTDSYS});
        TYPE_MAP.put(CZTDSYS, new String[]{CZTDSYS});
        TYPE_MAP.put(XFS, new String[]{XFS, XFSJYPF});
        TYPE_MAP.put(TCEPT, new String[]{TCEPT});
        TYPE_MAP.put(TCRT, new String[]{TCRT});
        TYPE_MAP.put(YYS, new String[]{YYS});
        TYPE_MAP.put(TCVVT, new String[]{TCVVT});
        // The eight statement codes, matching the keys of FINANCE_MAP.
        TYPE_MAP.put(CWBB, new String[]{XJLLB, ZCFZB, LRB, SYZQYBDB, HBXJLLB, HBZCFZB, HBLRB, HBSYZQYBDB});
        // Codes FR0001 to FR0004 form this group, so getTypeByValue returns "cwbs" for them.
        TYPE_MAP.put(CWBS, new String[]{FR0001, FR0002, FR0003, FR0004});
        TYPE_MAP.put(QHJTBS, new String[]{QHJTBS, QHJTBS_GBCW, QHJTBS_HBCW, QHJTBS_MCXXB});
        TYPE_MAP.put(ZDSYBS, new String[]{ZDSYBS_QYXXB});
        TYPE_MAP.put(CCXWS, new String[]{CCXWS});
        // 水资源税申报表A，水资源税申报表B
        TYPE_MAP.put(TCWAT, new String[]{TCWAT_DECLARE_A, TCWAT_DECLARE_B});
        TYPE_MAP.put(TVPT, new String[]{TVPT});
        // Key and only member of its group, so getTypeByValue("drawback") returns "drawback".
        TYPE_MAP.put(DRAWBACK, new String[]{DRAWBACK});
        // 代扣代缴 扣缴企业所得税
        TYPE_MAP.put(TCNFEP, new String[]{DKDJ,KJQYSDS});
        // 新加坡增值税
        TYPE_MAP.put(SGP_VAT, new String[]{SGP_VAT});
    }

    /**
     * Returns the live LinkedHashMap, not a copy, so a put or remove by a caller changes it for
     * every later caller.
     */
    public static Map<String, String> getMap() {
        return MAP;
    }

    /**
     * Same live-map behaviour as getMap; the values are the identifier strings set in the
     * FINANCE_MAP block.
     */
    public static Map<String, String> getFinanceMap() {
        return FINANCE_MAP;
    }

    /**
     * Live NSRTYPEMAP; use it instead of getMap when the NSRTYPEMAP wording or its extra codes
     * such as FCS_PRICE are needed.
     */
    public static Map<String, String> getNsrtypemap(){
        return NSRTYPEMAP;
    }

    /**
     * Returns the live map, and the String arrays inside it can also be overwritten element by
     * element by callers.
     */
    public static Map<String, String[]> getTypeMap() {
        return TYPE_MAP;
    }

    /**
     * Linear scan of the groups in put order, returning the key of the first group whose array
     * contains the value. Example: "xfsjypf" misses zzs, qysds, yhs, fjsf, fcs, fcscztdsys and
     * cztdsys, then matches the XFS group and returns "xfs".
     */
    public static String getTypeByValue(String value) {
        for (Map.Entry<String, String[]> entry : TYPE_MAP.entrySet()) {
            // Arrays.asList wraps the array and contains uses equals, so matching is exact and
            // case-sensitive; a null value matches nothing, as no array holds null.
            if (Arrays.asList(entry.getValue()).contains(value)) {
                return entry.getKey();
            }
        }
        // Reached for codes in no group, for example "draft_xfs", "tcwat" or null.
        return null;
    }
}
