// Stand-in for the tax base library kd.taxc.bdtaxr: user names from the store (bos_user.name).
package kd.taxc.bdtaxr.common.helper.bos.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class UserDataServiceHelper {

    public static TaxResult<String> queryUserNameByIds(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[]{new QFilter("id", "=", userId)});
        return user == null ? TaxResult.fail("user not found: " + userId) : TaxResult.ok(user.getString("name"));
    }
}
