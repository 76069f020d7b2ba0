// Stand-in for the tax base library kd.taxc.bdtaxr: marks a dynamic-row plug-in that also answers
// globalDynrowQuery(BussinessParamsVo) for all dynamic rows at once.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GlobalDynamicRowPluginFlag {
}
