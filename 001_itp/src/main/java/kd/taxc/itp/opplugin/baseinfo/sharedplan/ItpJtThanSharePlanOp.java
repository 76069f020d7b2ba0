/*
 * An operation plugin for shared plans that, before the operation runs, asks the platform to load
 * the header fields plus the rule and organization entry rows, then adds
 * ItpJtThanSharePlanValidator to the operation's validators so that it receives entities carrying
 * those fields.
 */
package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 共享方案操作插件
 */
public class ItpJtThanSharePlanOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The event's key list is changed in place, so whatever addKeys appends is what gets
		// loaded.
		List<String> keys = e.getFieldKeys();
		addKeys(keys);
	}

    private void addKeys(List<String> keys) {
        keys.add("id");// 主键
        keys.add("number");// 单据编号
        keys.add("name");// 名称
		keys.add("status");// 单据状态
		keys.add("creator");// 创建人
		keys.add("modifier");// 修改人
		keys.add("enable");// 状态
		keys.add("createtime");// 创建日期
		keys.add("modifytime");// 修改日期
		keys.add("masterid");// 主表ID
		keys.add("ruleentity");// 共享规则
		keys.add("orgentity");// 共享范围
		// Entry subfields are named as entry key, dot, field.
		keys.add("ruleentity.seq");// 共享规则分录序号
		keys.add("ruleentity.rule");// 共享规则
        keys.add("orgentity.seq");// 共享范围分录序号
        keys.add("orgentity.org");// 共享组织
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the base class's validators and appends this one after them.
        super.onAddValidators(e);
		e.getValidators().add(new ItpJtThanSharePlanValidator());
	}

}
