// Stand-in for the Kingdee Cosmic platform (kd.bos): the code-rule (bill number) service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** The next number for the entity, without taking it. */
    String readNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    /** Takes the next number for the entity. */
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
