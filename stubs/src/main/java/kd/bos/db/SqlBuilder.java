// Stand-in for the Kingdee Cosmic platform (kd.bos): builds SQL text with ? parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    /** Appends "prefix IN (?, ?, ..)" with the values as parameters ("prefix IN (NULL)", matching nothing, when empty). */
    public SqlBuilder appendIn(String prefix, Collection<?> values) {
        sql.append(prefix).append(" IN (");
        if (values.isEmpty()) {
            sql.append("NULL");
        }
        int i = 0;
        for (Object v : values) {
            sql.append(i++ == 0 ? "?" : ", ?");
            params.add(v);
        }
        sql.append(')');
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
