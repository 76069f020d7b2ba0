// Stand-in for the Kingdee Cosmic platform (kd.bos): DataSet.join(other, type).on(a, b).select(left, right).finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType joinType;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Output columns: "name" or "name alias" taken from the left rows, then from the right rows. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /**
     * This stub keeps joinType only for toString and always builds an inner join by comparing
     * every pair of rows. A left, right or full join therefore drops unmatched rows here, while
     * the platform keeps them for those join types.
     */
    public DataSet finish() {
        String[] lf = leftFields != null ? leftFields : left.getRowMeta().getFieldNames();
        String[] rf = rightFields != null ? rightFields : right.getRowMeta().getFieldNames();
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        int[] lIdx = columns(left.getRowMeta(), lf, names, types);
        int[] rIdx = columns(right.getRowMeta(), rf, names, types);
        int[] lOn = new int[on.size()];
        int[] rOn = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lOn[i] = index(left.getRowMeta(), on.get(i)[0]);
            rOn[i] = index(right.getRowMeta(), on.get(i)[1]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            for (Object[] r : right.rows()) {
                boolean match = true;
                for (int i = 0; i < lOn.length && match; i++) {
                    Object a = DataSet.key(l[lOn[i]]);
                    match = a != null && a.equals(DataSet.key(r[rOn[i]]));
                }
                if (match) {
                    Object[] row = new Object[lIdx.length + rIdx.length];
                    for (int i = 0; i < lIdx.length; i++) {
                        row[i] = l[lIdx[i]];
                    }
                    for (int i = 0; i < rIdx.length; i++) {
                        row[lIdx.length + i] = r[rIdx[i]];
                    }
                    out.add(row);
                }
            }
        }
        return new DataSet(new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])), out);
    }

    private static int[] columns(RowMeta meta, String[] specs, List<String> names, List<DataType> types) {
        int[] idx = new int[specs.length];
        for (int i = 0; i < specs.length; i++) {
            String[] parts = specs[i].trim().split("\\s+");
            idx[i] = index(meta, parts[0]);
            names.add(parts[parts.length - 1]);
            types.add(meta.getDataTypes()[idx[i]]);
        }
        return idx;
    }

    private static int index(RowMeta meta, String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("DataSet has no field " + field);
        }
        return i;
    }

    @Override
    public String toString() {
        return "JoinDataSet(" + joinType + ")";
    }
}
