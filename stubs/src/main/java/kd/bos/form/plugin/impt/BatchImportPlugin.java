// Stand-in for the Kingdee Cosmic platform (kd.bos): base of import plug-ins (which fields an import may override, batch settings).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {
    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    protected boolean isForceBatch() { return false; }

    protected int getBatchImportSize() { return 0; }
}
