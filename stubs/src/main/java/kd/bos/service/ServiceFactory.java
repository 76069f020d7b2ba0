// Stand-in for the Kingdee Cosmic platform (kd.bos): platform services by interface (here only the code-rule service).
package kd.bos.service;

import kd.bos.coderule.CodeRuleServiceImpl;
import kd.bos.coderule.api.ICodeRuleService;

public class ServiceFactory {
    private static final ICodeRuleService CODE_RULE = new CodeRuleServiceImpl();

    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return type.cast(CODE_RULE);
        }
        throw new IllegalArgumentException("No platform service stand-in for " + type.getName());
    }
}
