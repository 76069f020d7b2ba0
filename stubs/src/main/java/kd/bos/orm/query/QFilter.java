// Stand-in for the Kingdee Cosmic platform (kd.bos): a query condition "property cp value", with AND/OR nested conditions
// (and/or change this filter and return it; nested filters bind like SQL: AND before OR). Evaluated by kd.bos.metadata.DataStore.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().replaceAll("\\s+", " ").toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChild) {
        return nests;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Parses an expression like "org = ? and (a in (1,2) or b is null)"; '?' takes the next parameter. Also parses toString(). */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ').append(render(value, cp.endsWith("in")));
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static String render(Object v, boolean list) {
        if (list || v instanceof Collection || (v != null && v.getClass().isArray())) {
            List<String> parts = new ArrayList<>();
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    parts.add(render(o, false));
                }
            } else if (v != null && v.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(v); i++) {
                    parts.add(render(Array.get(v, i), false));
                }
            } else {
                parts.add(render(v, false));
            }
            return "(" + String.join(",", parts) + ")";
        }
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            return render(((DynamicObject) v).getPkValue(), false);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        String s = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private static final class Lit {
        final Object v;

        Lit(Object v) {
            this.v = v;
        }
    }

    private static final class Parser {
        private final List<Object> toks = new ArrayList<>();
        private int pos;

        Parser(String s, Object[] params) {
            int pi = 0;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')' || c == ',') {
                    toks.add(String.valueOf(c));
                    i++;
                } else if (c == '?') {
                    toks.add(new Lit(params[pi++]));
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (i < s.length()) {
                        if (s.charAt(i) == '\'') {
                            if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(s.charAt(i++));
                    }
                    i++;
                    toks.add(new Lit(sb.toString()));
                } else if ("<>!=".indexOf(c) >= 0) {
                    int j = i + 1;
                    if (j < s.length() && "<>=".indexOf(s.charAt(j)) >= 0) {
                        j++;
                    }
                    toks.add(s.substring(i, j));
                    i = j;
                } else if (Character.isDigit(c) || (c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                    int j = i + 1;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    String n = s.substring(i, j);
                    toks.add(new Lit(n.contains(".") ? (Object) new BigDecimal(n) : (Object) Long.valueOf(n)));
                    i = j;
                } else {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                        j++;
                    }
                    if (j == i) {
                        throw new IllegalArgumentException("cannot parse filter: " + s);
                    }
                    toks.add(s.substring(i, j));
                    i = j;
                }
            }
        }

        QFilter parse() {
            QFilter f = expr();
            if (pos < toks.size()) {
                throw new IllegalArgumentException("cannot parse filter near " + toks.get(pos));
            }
            return f;
        }

        private boolean peek(String word) {
            return pos < toks.size() && toks.get(pos) instanceof String && ((String) toks.get(pos)).equalsIgnoreCase(word);
        }

        private Object next() {
            if (pos >= toks.size()) {
                throw new IllegalArgumentException("filter ends too soon");
            }
            return toks.get(pos++);
        }

        private QFilter expr() {
            QFilter first = term();
            QFilter root = first;
            while (peek("and") || peek("or")) {
                boolean and = ((String) next()).equalsIgnoreCase("and");
                if (root == first && !first.nests.isEmpty()) {
                    root = new QFilter("1", "=", 1L).and(first);
                }
                QFilter t = term();
                if (and) {
                    root.and(t);
                } else {
                    root.or(t);
                }
            }
            return root;
        }

        private QFilter term() {
            if (peek("(")) {
                next();
                QFilter f = expr();
                next();
                return f;
            }
            Object lhs = next();
            String prop = lhs instanceof Lit ? String.valueOf(((Lit) lhs).v) : (String) lhs;
            String op = ((String) next()).toLowerCase();
            if (op.equals("is")) {
                boolean not = peek("not");
                if (not) {
                    next();
                }
                next();
                return new QFilter(prop, not ? "is not null" : "is null", null);
            }
            if (op.equals("not")) {
                op = "not " + ((String) next()).toLowerCase();
            }
            if (op.endsWith("in") && peek("(")) {
                next();
                List<Object> vals = new ArrayList<>();
                while (!peek(")")) {
                    vals.add(value());
                    if (peek(",")) {
                        next();
                    }
                }
                next();
                return new QFilter(prop, op, vals);
            }
            return new QFilter(prop, op, value());
        }

        private Object value() {
            Object t = next();
            if (t instanceof Lit) {
                return ((Lit) t).v;
            }
            return "null".equalsIgnoreCase((String) t) ? null : t;
        }
    }
}
