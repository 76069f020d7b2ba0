// Stand-in for the tax base library kd.taxc.bdtaxr: permission checks. Permissions are not modelled here,
// so every permission item is granted.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IFormView;

public class PermissionUtils {

    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        return true;
    }
}
