// Stand-in for the Kingdee Cosmic platform (kd.bos): DataSet.groupBy(..).count(..).finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private final List<String> counts = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet count(String alias) {
        counts.add(alias);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i]);
            if (idx[i] < 0) {
                throw new IllegalArgumentException("DataSet has no field " + fields[i]);
            }
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        Map<List<Object>, Long> sizes = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            List<Object> k = new ArrayList<>();
            for (int i : idx) {
                k.add(DataSet.key(r[i]));
            }
            if (!groups.containsKey(k)) {
                Object[] first = new Object[fields.length + counts.size()];
                for (int i = 0; i < idx.length; i++) {
                    first[i] = r[idx[i]];
                }
                groups.put(k, first);
                sizes.put(k, 0L);
            }
            sizes.put(k, sizes.get(k) + 1);
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, Object[]> e : groups.entrySet()) {
            Object[] row = e.getValue();
            for (int c = 0; c < counts.size(); c++) {
                row[fields.length + c] = sizes.get(e.getKey());
            }
            out.add(row);
        }
        String[] names = new String[fields.length + counts.size()];
        DataType[] types = new DataType[names.length];
        DataType[] srcTypes = meta.getDataTypes();
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i];
            types[i] = srcTypes[idx[i]];
        }
        for (int c = 0; c < counts.size(); c++) {
            names[fields.length + c] = counts.get(c);
            types[fields.length + c] = DataType.LongType;
        }
        return new DataSet(new RowMeta(names, types), out);
    }
}
