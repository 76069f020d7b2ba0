/*
 * Binds the shared dynamic-row comparison logic to business type YWLB0002 and its row code.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

public class YjxcyThanDynRowPlugin extends NewBaseThanDynRowPlugin {
    @Override
    protected AccessProjectBizTypeEnum getAccessProjectBizType() {
        return AccessProjectBizTypeEnum.YWLB0002;
    }
}
