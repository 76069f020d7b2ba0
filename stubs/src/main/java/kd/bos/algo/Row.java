// Stand-in for the Kingdee Cosmic platform (kd.bos): one row of an algo DataSet, read by column name.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("DataSet has no field " + field);
        }
        return i < values.length ? values[i] : null;
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public Integer getInteger(String field) {
        BigDecimal v = getBigDecimal(field);
        return v == null ? null : v.intValue();
    }

    public Long getLong(String field) {
        BigDecimal v = getBigDecimal(field);
        return v == null ? null : v.longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return toDecimal(get(field));
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
