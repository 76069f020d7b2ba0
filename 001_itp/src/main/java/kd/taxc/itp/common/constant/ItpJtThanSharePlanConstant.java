/*
 * Names a sharding plan entity and its fields, including the two entry collections ruleentity and
 * orgentity. It builds comma-separated field lists from these names by string concatenation. The
 * lists are compile-time constants, so editing any part constant also changes every list built
 * from it.
 */
package kd.taxc.itp.common.constant;

public class ItpJtThanSharePlanConstant {
	public static final String ENTITYNAME = "itp_jtthan_shardingplan";
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String NAME = "name";

	public static final String TAXATIONSYS = "taxationsys";
	public static final String STATUS = "status";
	public static final String CREATOR = "creator";
	public static final String MODIFIER = "modifier";
	public static final String ENABLE = "enable";
	public static final String CREATETIME = "createtime";
	public static final String MODIFYTIME = "modifytime";
	public static final String MASTERID = "masterid";
	public static final String RULEENTITY = "ruleentity";
	public static final String ORGENTITY = "orgentity";
	public static final String RULEENTITY_SEQ = "ruleentity.seq";
	public static final String RULEENTITY_RULE = "ruleentity.rule";
	public static final String RULEENTITY_RULE_ID = "ruleentity.rule.id";
	public static final String RULE = "rule";
	public static final String RULE_ID = "rule.id";
	public static final String ORGENTITY_SEQ = "orgentity.seq";
	public static final String ORGENTITY_ORG = "orgentity.org";
	public static final String ORGENTITY_ORG_ID = "orgentity.org.id";
	public static final String ORG = "org";
	public static final String ORG_ID = "org.id";
	public static final String RULEENTITY_TAXSYSTEM = "ruleentity.rule.taxationsys";
	public static final String RULEENTITY_NUMBER = "ruleentity.rule.number";
	public static final String RULEENTITY_ENABLE = "ruleentity.rule.enable";
	/**
	 * RULEENTITY_FIELDS evaluates to
	 * "ruleentity.rule.taxationsys,ruleentity.rule.number,taxationsys,ruleentity.rule.enable". It
	 * mixes fields of the referenced rule with the plan's own top-level taxationsys.
	 */
	public static final String RULEENTITY_FIELDS = RULEENTITY_TAXSYSTEM + "," + RULEENTITY_NUMBER + "," + TAXATIONSYS
			+ "," + RULEENTITY_ENABLE;
	/**
	 * QueryField lists the top-level fields, both entry collections, and their seq and reference
	 * fields, with RULEENTITY_FIELDS embedded in the middle. As a result "taxationsys" appears
	 * twice in the final string.
	 */
	public static final String QueryField = ID + "," + NUMBER + "," + NAME + "," + TAXATIONSYS + "," + STATUS + ","
			+ CREATOR + "," + MODIFIER + "," + ENABLE + "," + CREATETIME + "," + MODIFYTIME + "," + MASTERID + ","
			+ RULEENTITY + "," + ORGENTITY + "," + RULEENTITY_SEQ + "," + RULEENTITY_RULE + "," + RULEENTITY_FIELDS
			+ "," + ORGENTITY_SEQ + "," + ORGENTITY_ORG;

	/**
	 * ENTITY_KEY names the same two entry collections as RULEENTITY and ORGENTITY, joined by a
	 * comma with no spaces.
	 */
	public static final String ENTITY_KEY = "ruleentity,orgentity";
	// 分享计划Entity
	public static final String PLANENTITY = "planentity";

}
