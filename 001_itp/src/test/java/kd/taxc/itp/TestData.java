package kd.taxc.itp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeding and reading shared by the tests: stored records and an operation's messages. */
public final class TestData {
    /**
     * Utility holder of static helpers only, so it is never instantiated.
     */
    private TestData() {
    }

    /** A new record of the entity with these key/value pairs, saved. */
    public static DynamicObject store(String entity, Object... keyValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // keyValues alternate key, value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
        // Saved at once, so queries run by the code under test see the record.
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** The messages of the operation's errors, in order. */
    public static List<String> messages(OperationResult result) {
        List<String> out = new ArrayList<>();
        // Collects validation infos as well as errors, so a refused save shows its validator's
        // messages.
        for (OperateErrorInfo e : result.getAllErrorOrValidateInfo()) {
            out.add(e.getMessage());
        }
        return out;
    }
}
