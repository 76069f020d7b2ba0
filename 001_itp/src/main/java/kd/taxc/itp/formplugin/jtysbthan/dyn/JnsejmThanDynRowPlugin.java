/*
 * Extends NewBaseThanDynRowPlugin and overrides only its business-type getter, which returns
 * AccessProjectBizTypeEnum.YWLB0003.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

public class JnsejmThanDynRowPlugin extends NewBaseThanDynRowPlugin {
    @Override
    protected AccessProjectBizTypeEnum getAccessProjectBizType() {
        return AccessProjectBizTypeEnum.YWLB0003;
    }
}
