/*
 * Delete operation plug-in that reuses the declare-list delete flow, binds it to the TSD001 model,
 * and adds no extra business-side deletion.
 */
package kd.taxc.itp.opplugin.jtysbthan;

import java.util.List;

import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;

public class ItpJtysbThanDeleteOp extends DeclareListDeleteOp {

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected void businessDelete(List<Object> list) {
    }
}
