/*
 * Runs the "save" operation of itp_jtthan_shardingplan, whose rules are itp_jtthan_accessconfig
 * rows, on data that SharePlanSeed reseeds before every test. The first test checks which fields
 * ItpJtThanSharePlanOp asks to load. It then checks that a valid plan saves and saves again, and
 * that a second plan reusing a stored plan's org in the same tax system is refused. The second
 * test triggers each rule and org check once and compares the messages, ending with a batch whose
 * two plans share an org.
 */
package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static kd.taxc.itp.TestData.messages;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.org;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.plan;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.rule;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.saved;
import static kd.taxc.itp.opplugin.baseinfo.sharedplan.SharePlanSeed.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ItpJtThanSharePlanOpTest extends SharePlanSeed {
    private static final String PLAN = "itp_jtthan_shardingplan";
    private static final String RULE = "itp_jtthan_accessconfig";

    ItpJtThanSharePlanOpTest() {
        // false keeps R2 on tax system chn, so r1 and r2 can share one plan.
        super(RULE, false);
    }

    @Test
    void validPlanIsSavedAndAPlanSharingAStoredPlansOrgIsRefused() {
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        new ItpJtThanSharePlanOp().onPreparePropertys(prepare);
        // containsAll leaves the plugin free to load further fields besides these three.
        assertTrue(prepare.getFieldKeys().containsAll(asList("number", "ruleentity.rule", "orgentity.org")));

        DynamicObject p1 = plan(PLAN, "GX-01", chn, new DynamicObject[]{r1, r2}, o1);
        assertTrue(save(p1).isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(p1.getPkValue(), PLAN);
        assertEquals(2, stored.getDynamicObjectCollection("ruleentity").size());
        // Re-saving the stored plan succeeds, so its own org rows do not count as already
        // configured.
        assertTrue(save(stored).isSuccess());

        // Only O1 is reported, by its number, because O2 has no stored plan.
        assertEquals(singletonList("O1 ：组织已配置共享方案。"), refusal(plan(PLAN, "GX-02", chn, new DynamicObject[]{r1}, o2, o1)));
        // O1 is accepted again under tax system usa, so the org check stays within one tax system.
        assertTrue(save(plan(PLAN, "GX-03", usa, new DynamicObject[]{rule(RULE, "R3", usa, 3L)}, o1)).isSuccess());
    }

    @Test
    void eachRuleAndOrgCheckRefusesWithItsMessage() {
        DynamicObject[] rules = {r1};
        // Only enable is set on this tax system, making it the disabled one.
        DynamicObject off = store("bd_taxationsys", "enable", false);
        assertEquals(singletonList("当前税收制度不可用。"), refusal(plan(PLAN, "A", off, rules, o1)));
        assertEquals(singletonList("共享规则范围不能为空。"), refusal(plan(PLAN, "A", chn, new DynamicObject[0], o1)));
        assertEquals(singletonList("共享组织范围不能为空。"), refusal(plan(PLAN, "A", chn, rules)));
        assertEquals(singletonList("共享规则编号不能为空。"), refusal(plan(PLAN, "A", chn, new DynamicObject[]{rule(RULE, "", chn, 5L)}, o1)));
        // The same rule twice is reported with its number; a second rule on the same fetch item
        // (1L, as for R1) gives the message without numbers.
        assertEquals(singletonList("存在取数项目相同的取数规则：R1 "), refusal(plan(PLAN, "A", chn, new DynamicObject[]{r1, r1}, o1)));
        assertEquals(singletonList("存在取数项目相同的取数规则。"), refusal(plan(PLAN, "A", chn, new DynamicObject[]{r1, rule(RULE, "R1B", chn, 1L)}, o1)));
        DynamicObject privateOff = rule(RULE, "R4", chn, 4L);
        privateOff.set("enable", "0");
        privateOff.set("ruletype", "private");
        saved(privateOff);
        // One rule that is both disabled and private yields both messages, in this order.
        assertEquals(asList("此取数规则未启用。", "只有可分配规则可以共享。"), refusal(plan(PLAN, "A", chn, new DynamicObject[]{privateOff}, o1)));
        // R3 is on usa while the plan and r1 are on chn.
        assertEquals(singletonList("税收制度不一致。"), refusal(plan(PLAN, "A", chn, new DynamicObject[]{r1, rule(RULE, "R3", usa, 3L)}, o1)));
        assertEquals(singletonList("组织编码不能为空。"), refusal(plan(PLAN, "A", chn, rules, org("", true))));
        assertEquals(singletonList("O1 存在重复的共享组织："), refusal(plan(PLAN, "A", chn, rules, o1, o1)));
        // O4 has no tctb_org_entity row, so it is not a tax org; valid O2 in the same plan is not
        // reported.
        assertEquals(singletonList("O4 ：组织为非税务组织或被禁用。"), refusal(plan(PLAN, "A", chn, rules, o2, org("O4", false))));

        DynamicObject p1 = saved(plan(PLAN, "GX-01", chn, rules, o1));
        DynamicObject p2 = saved(plan(PLAN, "GX-02", chn, new DynamicObject[]{r2}, o2));
        // Both plans were stored directly; only the in-memory p2 now lists o1, so each plan of the
        // batch is refused for sharing O1 with the other.
        p2.getDynamicObjectCollection("orgentity").get(0).set("org", o1);
        OperationResult batch = OperationServiceHelper.executeOperate("save", PLAN, new DynamicObject[]{p1, p2}, OperateOption.create());
        assertEquals(asList("O1 ：组织已配置共享方案。", "O1 ：组织已配置共享方案。"), messages(batch));
    }

    private static OperationResult save(DynamicObject plan) {
        return OperationServiceHelper.executeOperate("save", PLAN, new DynamicObject[]{plan}, OperateOption.create());
    }

    private static List<String> refusal(DynamicObject plan) {
        OperationResult result = save(plan);
        // An id still 0 after the operation shows the refused plan was not stored.
        assertEquals(0L, plan.getPkValue());
        return messages(result);
    }
}
