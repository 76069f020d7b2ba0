// Stand-in for the Kingdee Cosmic platform (kd.bos): names and types of the columns of an algo DataSet.
package kd.bos.algo;

public class RowMeta {
    private final String[] fieldNames;
    private final DataType[] dataTypes;

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames.clone();
        this.dataTypes = dataTypes == null ? new DataType[fieldNames.length] : dataTypes.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public DataType[] getDataTypes() {
        return dataTypes.clone();
    }

    /** Index of a column by name (exact first, then ignoring case), -1 if there is none. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
