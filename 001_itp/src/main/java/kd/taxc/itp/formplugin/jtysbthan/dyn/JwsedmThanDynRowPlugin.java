/*
 * Extends NewBaseThanDynRowPlugin and overrides only its business-type getter, which returns
 * AccessProjectBizTypeEnum.YWLB0010.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

public class JwsedmThanDynRowPlugin extends NewBaseThanDynRowPlugin {

    @Override
    protected AccessProjectBizTypeEnum getAccessProjectBizType() {
        return AccessProjectBizTypeEnum.YWLB0010;
    }
}
