// Stand-in for the Cosmic platform's ORM engine (no public counterpart): maps entities onto the embedded H2 database.
// Entity foo is table t_foo, field bar is column FBAR, id is FID; a reference field is a BIGINT column with a foreign
// key to its target table, which is how dotted paths (group.number) become joins. schema.sql runs at first connection.
package kd.bos.orm.query;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.Settings;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;

public final class Orm {
    /** Entity names that are other names of one entity (two forms over one table). */
    private static final Map<String, String> ALIASES = Map.of(
            "receipt_bank_login", "aqap_bank_login",
            "receipt_task_defect", "receipt_download_task",
            "reconciliation_result", "reconciliation_detail");
    private static final Set<String> KEYWORDS = Set.of("case", "when", "then", "else", "end", "and", "or", "not",
            "distinct", "null", "in", "is", "like", "as", "asc", "desc");
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][\\w.]*(\\s*\\()?");
    private static final Pattern AS = Pattern.compile("(?is)(.*?)\\s+as\\s+(\\w+)");
    private static final Pattern TS = Pattern.compile("\\{ts\\s*'([^']*)'\\}");
    private static final Map<String, Table> TABLES = new HashMap<>();
    private static Connection connection;

    private Orm() {
    }

    private static final class Table {
        final String name;
        final Set<String> columns = new HashSet<>();
        final Map<String, String> refs = new HashMap<>();

        Table(String name) {
            this.name = name;
        }
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(Settings.get("db.url"), Settings.get("db.user", "sa"),
                        Settings.get("db.password", ""));
                try (Statement st = connection.createStatement()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Table table(String entity) {
        String name = "t_" + ALIASES.getOrDefault(entity.toLowerCase(Locale.ROOT), entity.toLowerCase(Locale.ROOT));
        return TABLES.computeIfAbsent(name, n -> {
            Table t = new Table(n);
            try {
                DatabaseMetaData md = connection().getMetaData();
                String upper = n.toUpperCase(Locale.ROOT);
                try (ResultSet rs = md.getColumns(null, null, upper, null)) {
                    while (rs.next()) {
                        t.columns.add(field(rs.getString("COLUMN_NAME")));
                    }
                }
                try (ResultSet rs = md.getImportedKeys(null, null, upper)) {
                    while (rs.next()) {
                        t.refs.put(field(rs.getString("FKCOLUMN_NAME")),
                                rs.getString("PKTABLE_NAME").toLowerCase(Locale.ROOT).substring(2));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            if (t.columns.isEmpty()) {
                throw new IllegalArgumentException("no table for entity " + entity);
            }
            return t;
        });
    }

    /** Whether the entity's table has the field's column; false for an entity without table. */
    public static synchronized boolean hasField(String entity, String field) {
        try {
            return table(entity).columns.contains(field.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String field(String column) {
        return column.substring(1).toLowerCase(Locale.ROOT);
    }

    /** One query under construction: the joins that the paths need. */
    private static final class Query {
        final Table root;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();

        Query(String entity) {
            root = table(entity);
        }

        String column(String path) {
            String[] parts = path.trim().split("\\.");
            if (parts.length > 1 && parts[parts.length - 1].matches("[a-z]{2}_[A-Z]{2}")) {
                parts = Arrays.copyOf(parts, parts.length - 1);
            }
            String alias = "T0";
            Table t = root;
            for (int i = 0; i < parts.length - 1; i++) {
                String f = parts[i].toLowerCase(Locale.ROOT);
                String target = t.refs.get(f);
                if (target == null) {
                    throw new IllegalArgumentException("not a reference field: " + path);
                }
                if (i == parts.length - 2 && parts[i + 1].equalsIgnoreCase("id")) {
                    return alias + ".F" + f;
                }
                String key = String.join(".", Arrays.copyOf(parts, i + 1)).toLowerCase(Locale.ROOT);
                String next = aliases.get(key);
                if (next == null) {
                    next = "T" + (aliases.size() + 1);
                    aliases.put(key, next);
                    joins.append(" LEFT JOIN t_").append(target).append(' ').append(next)
                            .append(" ON ").append(next).append(".FID = ").append(alias).append(".F").append(f);
                }
                alias = next;
                t = table(target);
            }
            return alias + ".F" + parts[parts.length - 1];
        }

        /** Rewrites the field paths of a select expression into columns. */
        String expression(String expr) {
            Matcher m = TOKEN.matcher(expr);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String tok = m.group();
                boolean keep = tok.startsWith("'") || m.group(1) != null
                        || KEYWORDS.contains(tok.toLowerCase(Locale.ROOT));
                m.appendReplacement(sb, Matcher.quoteReplacement(keep ? tok : column(tok)));
            }
            return m.appendTail(sb).toString();
        }

        String where(QFilter[] filters, List<Object> params) {
            List<String> conds = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        conds.add(f.toSql(this::column, params));
                    }
                }
            }
            return conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.isBlank()) {
                return "";
            }
            List<String> items = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] p = item.trim().split("\\s+");
                items.add(column(p[0]) + (p.length > 1 ? " " + p[1] : ""));
            }
            return " ORDER BY " + String.join(", ", items);
        }
    }

    static List<String> splitTop(String s) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(s.substring(start).trim());
        items.removeIf(String::isEmpty);
        return items;
    }

    /** QueryServiceHelper: rows of the selected expressions, keyed by alias or by the expression text. */
    public static synchronized List<DynamicObject> query(String entity, String select, QFilter[] filters,
                                                         String orderBy, int start, int limit) {
        Query q = new Query(entity);
        List<String> keys = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : splitTop(select)) {
            Matcher m = AS.matcher(item);
            boolean aliased = m.matches();
            keys.add(aliased ? m.group(2) : item);
            exprs.add(q.expression(aliased ? m.group(1) : item));
        }
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String order = q.orderBy(orderBy);
        String sql = "SELECT " + String.join(", ", exprs) + " FROM " + q.root.name + " T0" + q.joins + where + order
                + (limit >= 0 ? " LIMIT " + limit + " OFFSET " + start : "");
        return rows(sql, params, keys, new MainEntityType(entity));
    }

    /** BusinessDataServiceHelper: whole objects of the selected fields (null select = all); references as objects. */
    public static synchronized List<DynamicObject> load(String entity, String select, QFilter[] filters,
                                                        String orderBy, int start, int limit) {
        Table t = table(entity);
        Set<String> fields = new java.util.LinkedHashSet<>();
        fields.add("id");
        if (select == null) {
            fields.addAll(t.columns);
        } else {
            for (String item : splitTop(select)) {
                String f = item.split("[.\\s]")[0].toLowerCase(Locale.ROOT);
                if (t.columns.contains(f)) {
                    fields.add(f);
                }
            }
        }
        List<DynamicObject> rows = query(entity, String.join(",", fields), filters, orderBy, start, limit);
        for (DynamicObject row : rows) {
            for (String f : fields) {
                Object v = row.getValues().get(f);
                if (t.refs.containsKey(f) && v != null) {
                    row.getValues().put(f, byId(t.refs.get(f), v));
                }
            }
        }
        return rows;
    }

    private static DynamicObject byId(String entity, Object id) {
        List<DynamicObject> found = load(entity, null, new QFilter("id", "=", id).toArray(), null, 0, -1);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The object a reference field of an entity points at, or null when the field is no reference. */
    public static synchronized DynamicObject reference(String entity, String field, Object id) {
        String target;
        try {
            target = table(entity).refs.get(field.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException noTable) {
            return null;
        }
        return target == null ? null : byId(target, id);
    }

    /** Inserts new objects (id 0: a new id) and updates stored ones (only the fields set since loading). */
    public static synchronized void save(String entity, DynamicObject obj) {
        Table t = table(entity);
        Map<String, Object> values = obj.getValues();
        long id = obj.getLong("id");
        boolean insert = id == 0 || rows("SELECT 1 FROM " + t.name + " WHERE FID = ?", List.of(id), null, null).isEmpty();
        if (id == 0) {
            id = ID.genLongId();
        }
        values.put("id", id);
        if (t.columns.contains("modifytime")) {
            obj.set("modifytime", new Timestamp(System.currentTimeMillis()));
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        for (String f : insert ? values.keySet() : obj.getChangedNames()) {
            String col = f.toLowerCase(Locale.ROOT);
            if (t.columns.contains(col) && !col.equals("id")) {
                Object v = values.get(f);
                if (t.refs.containsKey(col) && v instanceof Number && ((Number) v).longValue() == 0) {
                    v = null;
                }
                cols.put("F" + col, v);
            }
        }
        if (cols.isEmpty() && !insert) {
            return;
        }
        List<Object> params = new ArrayList<>(cols.values());
        params.add(id);
        String sql = insert
                ? "INSERT INTO " + t.name + " (" + String.join(",", cols.keySet()) + (cols.isEmpty() ? "" : ",")
                + "FID) VALUES (" + "?,".repeat(cols.size()) + "?)"
                : "UPDATE " + t.name + " SET " + String.join("=?,", cols.keySet()) + "=? WHERE FID = ?";
        update(sql, params);
        obj.getChangedNames().clear();
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Query q = new Query(entity);
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        return update("DELETE FROM " + q.root.name + " WHERE FID IN (SELECT T0.FID FROM " + q.root.name + " T0"
                + q.joins + where + ")", params);
    }

    /** DB.queryDataSet: raw SQL as written, except the {ts'...'} escape, which H2 does not take. */
    public static synchronized DataSet dataSet(String sql, Object[] params) {
        return new RowSet(rows(TS.matcher(sql).replaceAll("TIMESTAMP '$1'"),
                params == null ? List.of() : Arrays.asList(params), null, null));
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).get("id");
            } else if (v instanceof Character || v instanceof LocaleString) {
                v = v.toString();
            } else if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    /** The rows of a query, each keyed by the given keys in column order, or by the column labels when keys is null. */
    private static List<DynamicObject> rows(String sql, List<Object> params, List<String> keys, MainEntityType type) {
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.getValues().put(keys == null ? md.getColumnLabel(i) : keys.get(i - 1), value(rs.getObject(i)));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
        return rows;
    }

    /** DATE columns read as plain java.util.Date, whose toInstant() works. */
    private static Object value(Object v) {
        return v instanceof java.sql.Date ? new Date(((Date) v).getTime()) : v;
    }

    private static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** A data set over rows read into memory. */
    public static final class RowSet implements DataSet {
        private final List<DynamicObject> rows;
        private int pos;

        public RowSet(List<DynamicObject> rows) {
            this.rows = rows;
        }

        @Override
        public boolean hasNext() {
            return pos < rows.size();
        }

        @Override
        public Row next() {
            DynamicObject row = rows.get(pos++);
            return new Row() {
                @Override
                public String getString(String field) {
                    return row.getString(field);
                }

                @Override
                public Date getDate(String field) {
                    return row.getDate(field);
                }

                @Override
                public Integer getInteger(String field) {
                    return row.get(field) == null ? null : row.getInt(field);
                }
            };
        }

        @Override
        public DataSet limit(int start, int length) {
            int from = Math.min(rows.size(), pos + start);
            return new RowSet(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + length))));
        }

        @Override
        public boolean isEmpty() {
            return !hasNext();
        }

        @Override
        public Iterator<Row> iterator() {
            return this;
        }

        /**
         * Empty because the rows are already in memory; the platform's data sets hold resources
         * until they are closed.
         */
        @Override
        public void close() {
        }
    }
}
