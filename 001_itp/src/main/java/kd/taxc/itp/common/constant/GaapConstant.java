/*
 * Holds field keys, entity identifiers and a rule number for GAAP subject mapping and difference
 * data. All members are static constants, so the class has no state and no call order.
 */
package kd.taxc.itp.common.constant;

public class GaapConstant {
	/**
	 * SEPARATOR is read once from the line.separator system property at class initialisation, so
	 * it is "\n" or "\r\n" depending on the platform the JVM runs on.
	 */
	public final static String SEPARATOR = System.getProperty("line.separator");
	public static final String NUMBER = "number";
	public static final String ID = "id";
	public static final String GROUP_SUBJECTS = "groupsubjects";
	public static final String GROUP_SUBJECTS_ID = "groupsubjectsid";
	public static final String LOCAL_SUBJECTS = "localsubjects";

	public static final String LOCAL_SUBJECTS_ID = "localsubjectsid";

	public static final String IS_SAME = "issame";

	public static final String ENABLE = "enable";
	public static final String COMPARE_FORM = "compareform";

	public static final String COMPARE_FIELD = "comparefield";
	public static final String ITP_GAAP_SUBJECT = "itp_gaap_subject";
	public static final String ITP_GAAP_DIFFERENCE = "itp_gaap_difference";
	public static final String PEEKRULE = "peekrule";
	/**
	 * PEEKRULE_NUMBER is a dotted path that reads the number field through the peekrule reference,
	 * in the same way that ORG_ID reads id through "org.id".
	 */
	public static final String PEEKRULE_NUMBER = "peekrule.number";
	public static final String TCTB_DATASOURCE_GROUP = "tctb_datasource_group";
	public static final String SDSJT_RULE = "RULE-CIT-WP"; // 所得税均摊公式数据源编码
	public static final String TCTB_CUSTOM_DATASOURCE = "tctb_custom_datasource";
	public static final String TCTB_DATASOURCE_PEEK_RULE = "tctb_datasource_peek_rule";
	public static final String BILLNO = "billno";
	public static final String ORG = "org";
	public static final String ORG_ID = "org.id";
	public static final String ENTRY_ENTITY = "entryentity";
	public static final String GROUP_ACCOUNT = "groupaccount";
	public static final String LOCAL_ACCOUNT = "localaccount";

	/**
	 * ITP_GAAP_ACCOUMT_SET and ITP_GAAP_ACCOUNT_SET hold the same literal, so either name refers
	 * to the same entity.
	 */
	public static final String ITP_GAAP_ACCOUMT_SET = "itp_gaap_accountset";
	public static final String ITP_GAAP_ACCOUNT_SET = "itp_gaap_accountset";
	public static final String CHECK_MODIFY = "checkmodify";

}
