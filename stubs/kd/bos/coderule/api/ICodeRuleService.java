/** Stand-in for the kd.bos platform's ICodeRuleService: gives bills their numbers. */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataObject, String orgId);
}
