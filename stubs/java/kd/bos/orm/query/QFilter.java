// Stand-in for the Cosmic platform's query filter (kd.bos.orm.query.QFilter): property / operator / value, with
// and/or nests; of("a=? and b>=?", args) parses its expression. The stand-in's ORM (Orm) turns it into SQL.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter {
    private static final Pattern TERM = Pattern.compile(
            "\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|not\\s+in\\b|in\\b|not\\s+like\\b|like\\b|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern AND = Pattern.compile("\\s+and\\s+", Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final Object originValue;
    private final LikeHint hint;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    /** A like filter built by the list layer: the hint says where the value gets its %. */
    public QFilter(String property, String cp, Object value, LikeHint hint) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.originValue = value;
        this.hint = hint;
        this.value = hint != null && value instanceof String
                ? (hint.isAppendLeftPercent() ? "%" : "") + value + (hint.isAppendRightPercent() ? "%" : "") : value;
    }

    public static QFilter of(String expression, Object... params) {
        int[] next = {0};
        QFilter first = null;
        for (String term : AND.split(expression.trim())) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) {
                throw new IllegalArgumentException("filter not understood: " + expression);
            }
            QFilter f = new QFilter(m.group(1), m.group(2), operand(m.group(3), params, next));
            if (first == null) {
                first = f;
            } else {
                first.and(f);
            }
        }
        return first;
    }

    private static Object operand(String text, Object[] params, int[] next) {
        if (text.isEmpty()) {
            return null;
        }
        if (text.equals("?")) {
            return params[next[0]++];
        }
        if (text.startsWith("(")) {
            List<Object> list = new ArrayList<>();
            for (String item : text.substring(1, text.length() - 1).split(",")) {
                list.add(operand(item.trim(), params, next));
            }
            return list;
        }
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        return new java.math.BigDecimal(text);
    }

    /**
     * Only and is nested in this stub, while the platform's QFilter also offers or, so a filter
     * built here never holds an or join.
     */
    public QFilter and(QFilter other) {
        nests.add(new QFilterNest("and", other));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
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

    public Object getOriginValue() {
        return originValue;
    }

    public Object getQFilterHint() {
        return hint;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (recursive) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** The SQL condition of this filter and its nests; column maps a property path to its SQL expression. */
    String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder(termSql(column.apply(property), params));
        for (QFilterNest nest : nests) {
            sql.insert(0, '(').append(' ').append(nest.op).append(' ')
                    .append(nest.filter.toSql(column, params)).append(')');
        }
        return sql.toString();
    }

    private String termSql(String col, List<Object> params) {
        if (cp.equals("is null") || cp.equals("is not null")) {
            return col + " " + cp;
        }
        if (value instanceof QEmptyValue) {
            return (cp.equals("=") ? "" : "NOT ") + "(COALESCE(TRIM(" + col + "), '') = '')";
        }
        if (cp.equals("in") || cp.equals("not in")) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value == null ? List.of() : List.of(value);
            if (items.isEmpty()) {
                return cp.equals("in") ? "1=0" : "1=1";
            }
            params.addAll(items);
            return col + " " + cp + " (" + String.join(",", java.util.Collections.nCopies(items.size(), "?")) + ")";
        }
        if (value == null) {
            return col + (cp.equals("=") ? " is null" : " is not null");
        }
        params.add(value);
        return col + " " + cp + " ?";
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
