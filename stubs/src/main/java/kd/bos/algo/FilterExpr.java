// Stand-in for the Kingdee Cosmic platform (kd.bos): evaluates DataSet.filter expressions over a Row
// (field op value with =, ==, !=, <>, >, >=, <, <=, [not] like, [not] in (..), is [not] null; and/or/not; parentheses).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

abstract class FilterExpr {
    abstract boolean test(Row row);

    static FilterExpr parse(String text) {
        Parser p = new Parser(tokens(text));
        FilterExpr e = p.or();
        if (p.i < p.t.size()) {
            throw new IllegalArgumentException("Cannot read filter after '" + p.t.get(p.i).text + "': " + text);
        }
        return e;
    }

    private static final class Tok {
        final char kind; // s=string literal, n=number, w=word, o=operator or punctuation
        final String text;

        Tok(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean is(String s) {
            return kind != 's' && text.equalsIgnoreCase(s);
        }
    }

    private static List<Tok> tokens(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("Unclosed string in filter: " + s);
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < s.length() && s.charAt(i) == '\'') {
                            b.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        b.append(d);
                    }
                }
                out.add(new Tok('s', b.toString()));
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))
                    && (out.isEmpty() || out.get(out.size() - 1).kind == 'o'))) {
                int j = i + 1;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(new Tok('n', s.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '"' || c == '`') {
                int j = i + 1;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.\"`".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                out.add(new Tok('w', s.substring(i, j).replace("\"", "").replace("`", "")));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals(">=") || two.equals("<=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
                    out.add(new Tok('o', two));
                    i += 2;
                } else if ("=<>(),".indexOf(c) >= 0) {
                    out.add(new Tok('o', String.valueOf(c)));
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in filter: " + s);
                }
            }
        }
        return out;
    }

    private static final class Parser {
        final List<Tok> t;
        int i;

        Parser(List<Tok> t) {
            this.t = t;
        }

        Tok peek() {
            return i < t.size() ? t.get(i) : new Tok('o', "");
        }

        boolean accept(String s) {
            if (peek().is(s)) {
                i++;
                return true;
            }
            return false;
        }

        void expect(String s) {
            if (!accept(s)) {
                throw new IllegalArgumentException("Expected '" + s + "' in filter at '" + peek().text + "'");
            }
        }

        FilterExpr or() {
            final FilterExpr a = and();
            if (!peek().is("or")) {
                return a;
            }
            i++;
            final FilterExpr b = or();
            return new FilterExpr() {
                boolean test(Row r) {
                    return a.test(r) || b.test(r);
                }
            };
        }

        FilterExpr and() {
            final FilterExpr a = unary();
            if (!peek().is("and")) {
                return a;
            }
            i++;
            final FilterExpr b = and();
            return new FilterExpr() {
                boolean test(Row r) {
                    return a.test(r) && b.test(r);
                }
            };
        }

        FilterExpr unary() {
            if (accept("not")) {
                final FilterExpr a = unary();
                return new FilterExpr() {
                    boolean test(Row r) {
                        return !a.test(r);
                    }
                };
            }
            if (accept("(")) {
                FilterExpr e = or();
                expect(")");
                return e;
            }
            return comparison();
        }

        FilterExpr comparison() {
            final Operand left = operand();
            if (accept("is")) {
                final boolean not = accept("not");
                expect("null");
                return new FilterExpr() {
                    boolean test(Row r) {
                        return (left.value(r) == null) != not;
                    }
                };
            }
            final boolean not = accept("not");
            if (accept("in")) {
                expect("(");
                final List<Operand> list = new ArrayList<>();
                if (!peek().is(")")) {
                    do {
                        list.add(operand());
                    } while (accept(","));
                }
                expect(")");
                return new FilterExpr() {
                    boolean test(Row r) {
                        Object v = left.value(r);
                        if (v == null) {
                            return false;
                        }
                        for (Operand o : list) {
                            if (compare(v, o.value(r)) == 0) {
                                return !not;
                            }
                        }
                        return not;
                    }
                };
            }
            if (accept("like")) {
                final Operand pattern = operand();
                return new FilterExpr() {
                    boolean test(Row r) {
                        Object v = left.value(r);
                        Object p = pattern.value(r);
                        return v != null && p != null && like(String.valueOf(v), String.valueOf(p)) != not;
                    }
                };
            }
            if (not) {
                throw new IllegalArgumentException("Expected in/like after not at '" + peek().text + "'");
            }
            final String op = peek().text;
            if (peek().kind != 'o' || !java.util.Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=").contains(op)) {
                throw new IllegalArgumentException("Expected a comparison at '" + op + "'");
            }
            i++;
            final Operand right = operand();
            return new FilterExpr() {
                boolean test(Row r) {
                    int c = compare(left.value(r), right.value(r));
                    if (c == Integer.MIN_VALUE) {
                        return false;
                    }
                    switch (op) {
                        case "=":
                        case "==":
                            return c == 0;
                        case "!=":
                        case "<>":
                            return c != 0;
                        case ">":
                            return c > 0;
                        case ">=":
                            return c >= 0;
                        case "<":
                            return c < 0;
                        default:
                            return c <= 0;
                    }
                }
            };
        }

        Operand operand() {
            final Tok k = t.get(i < t.size() ? i : t.size() - 1);
            if (i >= t.size() || k.kind == 'o') {
                throw new IllegalArgumentException("Expected a value in filter at '" + peek().text + "'");
            }
            i++;
            if (k.kind == 's') {
                return constant(k.text);
            }
            if (k.kind == 'n') {
                return constant(new BigDecimal(k.text));
            }
            if (k.is("null")) {
                return constant(null);
            }
            if (k.is("true") || k.is("false")) {
                return constant(Boolean.valueOf(k.text.toLowerCase(Locale.ROOT)));
            }
            return new Operand() {
                Object value(Row r) {
                    return r.get(k.text);
                }
            };
        }
    }

    private abstract static class Operand {
        abstract Object value(Row r);
    }

    private static Operand constant(final Object v) {
        return new Operand() {
            Object value(Row r) {
                return v;
            }
        };
    }

    /** Compares two values; Integer.MIN_VALUE when either is null (SQL: unknown). */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v))) {
            return "true".equalsIgnoreCase((String) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return Row.toDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }
}
