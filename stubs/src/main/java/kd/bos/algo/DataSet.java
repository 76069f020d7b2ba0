// Stand-in for the Kingdee Cosmic platform (kd.bos): an in-memory algo DataSet (rows under a RowMeta, read with a cursor).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;

    /** Stand-in only: a DataSet over the given rows (used by Algo and DB). */
    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = Collections.unmodifiableList(rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(pos++));
    }

    /** Iterates the rows not yet read, moving the same cursor as next(). */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, rows);
    }

    /** Rows for which the expression (e.g. QFilter.toString(): a = 1, a in (..), a like '%x', a is null, and/or/not) holds. */
    public DataSet filter(String expr) {
        FilterExpr f = FilterExpr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (f.test(new Row(rowMeta, r))) {
                out.add(r);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new JoinDataSet(this, right, joinType);
    }

    List<Object[]> rows() {
        return rows;
    }

    /**
     * Does nothing in this stub; the platform's algo DataSet frees its resources on close, so
     * callers should still close every DataSet.
     */
    @Override
    public void close() {
    }

    /** Value used to match keys: numbers by value (1 == 1L == 1.0), others as they are. */
    static Object key(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        return v;
    }
}
