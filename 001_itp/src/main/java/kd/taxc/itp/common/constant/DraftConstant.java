/*
 * Collects field keys, entity identifiers, action keys and fixed record ids for draft handling.
 * Every member is a public static final constant with no behaviour, so the class keeps no state.
 */
package kd.taxc.itp.common.constant;

public class DraftConstant {

	public static final String BILLNO = "billno";
	public static final String ORG_ID = "orgid";
	public static final String PERIOD = "period";
	public static final String START_PERIOD = "start_period";
	public static final String END_PERIOD = "end_period";
	public static final String TCCIT_DRAFT = "tccit_draft";
	public static final String ITP_DRAFT = "itp_draft";
	public static final String BD_TAXATION_SYS = "bd_taxationsys";
	public static final String ITP_DRAFT_TAB = "itp_draft_tab";
	public static final String TPO_PROVISION_TAB = "tpo_provision_tab";
	public static final String ID = "id";
	public static final String ENABLE = "enable";
	public static final String BILLS_STATUS = "billstatus";
	public static final String PARAM_CATEGORY = "category";
	public static final String PARAM_SHEETNAME = "sheetname";
	public static final String NUMBER = "number";
	public static final String TAXATION_SYS = "taxationsys";
	/**
	 * TAXATION_SYS_ID keeps mixed case ("taxationsysId"), unlike TAXATION_SYS, so lookups must
	 * match that exact case.
	 */
	public static final String TAXATION_SYS_ID = "taxationsysId";

	public static final String TAXSYSTEM = "taxsystem";
	public static final String ORG = "org";
	public static final String ZT_TYPE = "zt_type";
	public static final String ACCOUNT_SET_TYPE = "accountsettype";
	public static final String PAPERS_STATUS = "papers_status";
	public static final String DRAFT_STATUS = "draftstatus";
	public static final String COMMENT = "comment";
	public static final String REMARKS = "remarks";
	public static final String CREATE_TIME = "createtime";

	/**
	 * REQUEST_MODEL_ID is camel case, unlike most keys in this class.
	 */
	public static final String REQUEST_MODEL_ID = "requestModelId";
	public static final String REFRESH = "refresh";
	public static final String ADJUEST_NCS = "adjustncs";
	public static final String CANCEL_ADJUST = "canceladjust";
	public static final String VIEW_TABLE = "viewtable";

	/**
	 * ADJUEST_ITEMS joins three action keys with commas, but two of them are written
	 * "cancelAdjust" and "viewTable", while CANCEL_ADJUST and VIEW_TABLE are all lower case. A
	 * case-sensitive split-and-compare against those constants therefore matches only "adjustncs".
	 */
	public static final String ADJUEST_ITEMS = "adjustncs,cancelAdjust,viewTable";
	public static final String COMPARISON_TYPE = "comparisontype";

	/**
	 * Both pairs of fixed ids are boxed Long values far outside the Long cache range of -128 to
	 * 127, so compare them with equals, not ==.
	 */
	public static final Long sdsjt_jt_id = 1535360343574841344L;
	public static final Long sdsjt_bd_id = 1551997998211269632L;

	public static final Long jtysbbd_jt_id = 1560023403006739456L;
	public static final Long jtysbbd_bd_id = 1560025098721903616L;
}
