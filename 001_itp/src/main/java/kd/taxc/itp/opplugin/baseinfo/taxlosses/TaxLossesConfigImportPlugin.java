/*
 * Configures batch import of tax-loss settings so that "number" is the only field offered for
 * matching existing records to override. It also forces batch mode with a batch size of one row.
 */
package kd.taxc.itp.opplugin.baseinfo.taxlosses;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;

public class TaxLossesConfigImportPlugin extends BatchImportPlugin {
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<String> fields = Stream.of("number").collect(Collectors.toList());
        List<ComboItem> comboItems = super.getOverrideFieldsConfig();
        // Keeps only the parent's items whose value equals "number", ignoring case; if none match,
        // no override field is offered.
        return comboItems.stream().filter(i -> fields.stream().anyMatch(k -> k.equalsIgnoreCase(i.getValue()))).collect(Collectors.toList());
    }
    @Override
    protected boolean isForceBatch(){
        return true;
    }
    @Override
    protected int getBatchImportSize() { return 1;}
}
