/*
 * Holds field keys, entity identifiers, button keys and dotted reference paths for provision plans
 * and items and their vouchers and drafts. Simple keys such as TAX_SYSTEM pair with dotted forms
 * such as TAX_SYSTEM_ID, which read one field through that reference. Every member is a static
 * constant, so the class keeps no state.
 */
package kd.taxc.itp.common.constant;

/**
 * @Description 计提常量
 */
public class ProvistonConstant {
    // 基础字段
    public static final String ID = "id";
    public static final String BILLNO = "billno";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String BILLLISTAP = "billlistap";
    public static final String TAX_SYSTEM = "taxsystem";
    public static final String TAX_TYPE = "taxtype";
    public static final String METHOD = "method";
    public static final String ENABLE = "enable";
    public static final String CYCLE = "cycle";
    // 实体
    public static final String ITP_PROVISTON_PLAN = "itp_proviston_plan";
    public static final String ITP_PROVISTON_ITEM = "itp_proviston_item";
    // 特殊字段
    public static final String TAX_SYSTEM_ID = "taxsystem.id";
    public static final String TAX_SYSTEM_NUMBER = "taxsystem.number";
    public static final String TAX_SYSTEM_NAME = "taxsystem.name";
    public static final String TAX_TYPE_ID = "taxtype.id";
    public static final String TAX_TYPE_NUMBER = "taxtype.number";
    public static final String TAX_TYPE_NAME = "taxtype.name";
    /**
     * TAX_SYS_NUM and TAX_TYPE_NUM are camel-case keys, unlike the lower-case keys around them, so
     * case-sensitive lookups must match them exactly.
     */
    public static final String TAX_SYS_NUM = "taxSysNum";
    public static final String TAX_TYPE_NUM = "taxTypeNum";
    public static final String ITP="itp";
    public static final String ITP_PROVISTON_TAXES = "itp_proviston_taxes";
    public static final String TCCIT_SEASONAL_DG_BILL = "tccit_seasonal_dg_bill";
    public static final String TCCIT_SEASONAL_DECLARE = "tccit_seasonal_declare";

    public static final String TCRET_YHS_ACCCRUAL = "tcret_yhs_acccrual";

    public static final String PROVISTON_ITEM = "provistonitem";
    public static final String PERIOD = "period";
    /**
     * PERIOD_START_DATE and PERIOD_END_DATE hold the same literals as START_DATE and END_DATE in
     * CommonConstant.
     */
    public static final String PERIOD_START_DATE = "startdate";
    public static final String PERIOD_END_DATE = "enddate";

    public static final String ENTRY_DATE = "entrydate";
    public static final String COINS = "coins";
    public static final String TOTAL = "total";
    public static final String BILL_STATUS = "billstatus";
    public static final String CREDENTIAL = "credential";
    public static final String CREDENTIAL_NUMBER = "credentialnumber";
    public static final String ENTITY_TYPE = "entitytype";
    public static final String ENTITY_NUMBER = "entitynumber";

    public static final String CREATOR = "creator";

    public static final String CREATE_TIME = "createtime";

    public static final String MODIFIER = "modifier";

    public static final String MODIFY_TIME = "modifytime";


    // 是否生成凭证字段
    public static final String IS_VOUCHER = "isvoucher";

    // 底稿主实体
    public static final String ENTITY = "tctb_draft_main";
    public static final String GL_VOUCHER = "gl_voucher";
    // 凭证号
    public static final String VOUCHER_NO = "voucherno";
    // 跳转底稿
    public static final String SEEPAPERS = "seepapers";
    public static final String BD_TAXATION_SYS = "bd_taxationsys";
    public static final String SYSTEM_SET = "systemset";
    public static final String SAVE = "save";
    /**
     * ORGID holds "orgid", the same text as ORG_ID in both DraftConstant and CommonConstant.
     */
    public static final String ORGID = "orgid";
    public static final String BUTTONAP = "buttonap";
    public static final String ACCOUNTSETTYPE = "accountsettype";
    public static final String SOURCEDRAFTTYPE = "sourcedrafttype";
    /**
     * SEPARATOR is read from line.separator when the class loads, so on one JVM it equals
     * GaapConstant.SEPARATOR.
     */
    public final static String SEPARATOR = System.getProperty("line.separator");

    public static final String TAX_ORG = "taxorg";

    public static final String ACCOUNT_ORG = "accountorg";

    public static final String BOS_ORG = "bos_org";

    public static final String FIS_ACCOUNT_ING = "fisaccounting";

}
