// Stand-in for the Cosmic platform's web client (the start): reads one command a line from standard input, drives
// the platform stand-in (kd.bos.mvc.Session) as a user would, and prints after each what the current form shows.
package console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.TextEdit;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.Orm;

public class Console {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final Session session = new Session();

    public static void main(String[] args) throws Exception {
        Console console = new Console();
        Orm.connection();
        boolean typed = System.console() != null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (true) {
            System.out.print(typed ? "> " : "");
            if ((line = in.readLine()) == null || line.trim().equals("quit")) {
                break;
            }
            if (!typed) {
                System.out.println("> " + line);
            }
            System.out.print(console.execute(line));
        }
        Orm.connection().close();
    }

    /** Runs one command line; returns what the console prints. */
    public String execute(String line) {
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            t.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (t.isEmpty() || t.get(0).startsWith("#")) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        try {
            String extra = run(t, line);
            session.takeShown().forEach(s -> out.append("! ").append(s).append('\n'));
            out.append(extra);
            if (!List.of("sql", "f7").contains(t.get(0)) && session.current() != null) {
                out.append(show(session.current()));
            }
        } catch (RuntimeException | java.sql.SQLException e) {
            session.takeShown().forEach(s -> out.append("! ").append(s).append('\n'));
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            out.append("failed: ").append(e.getMessage() != null ? e.getMessage() : e).append('\n');
            if (cause != e) {
                out.append("  cause: ").append(cause).append('\n');
            }
        }
        return out.toString();
    }

    private String run(List<String> t, String line) throws java.sql.SQLException {
        FormView form = session.current();
        ListView list = form instanceof ListView ? (ListView) form : null;
        String a1 = t.size() > 1 ? t.get(1) : null;
        switch (t.get(0)) {
            case "open":
                Map<String, String> params = new LinkedHashMap<>();
                for (String p : t.subList(2, t.size())) {
                    params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
                }
                session.open(a1, params);
                return "";
            case "show":
                return "";
            case "set":
                form.setValueText(a1, t.get(2), t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
                return "";
            case "filter":
                list.setFilterValues(a1, new ArrayList<>(t.subList(2, t.size())));
                return "";
            case "search":
                list.search();
                return "";
            case "page":
                list.page(Integer.parseInt(a1), t.size() > 2 ? Integer.parseInt(t.get(2)) : 0);
                return "";
            case "select":
                if (list != null) {
                    list.select(t.subList(1, t.size()).stream().mapToInt(Integer::parseInt).toArray());
                } else {
                    boolean grid = !a1.matches("\\d+");
                    form.selectEntryRows(grid ? a1 : null, t.subList(grid ? 2 : 1, t.size()).stream()
                            .mapToInt(Integer::parseInt).toArray());
                }
                return "";
            case "op":
                return form.doOperation(a1) ? "" : "operation " + a1 + " cancelled\n";
            case "click":
                form.click(a1);
                return "";
            case "item":
                form.itemClick(a1, t.get(2));
                return "";
            case "link":
                form.hyperLink(a1, Integer.parseInt(t.get(2)));
                return "";
            case "node":
                form.treeNodeClick(a1);
                return "";
            case "f7":
                if (t.size() > 2 && "new".equals(t.get(2))) {
                    form.quickAddNew(a1);
                    return "";
                }
                List<DynamicObject> choices = list != null && form.field(a1) == null ? list.filterF7(a1) : form.f7(a1);
                return choices.stream().map(r -> "  " + values(r) + "\n").collect(Collectors.joining("",
                        "choices of " + a1 + ":\n", ""));
            case "upload":
                form.upload(a1, Paths.get(t.get(2)));
                return "";
            case "close":
                form.close();
                return "";
            case "sql":
                try (Statement st = Orm.connection().createStatement()) {
                    if (!st.execute(line.trim().substring(3).trim())) {
                        return st.getUpdateCount() + " row(s)\n";
                    }
                    StringBuilder out = new StringBuilder();
                    ResultSet rs = st.getResultSet();
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            out.append(i == 1 ? "  " : " ").append(md.getColumnLabel(i)).append('=')
                                    .append(text(rs.getObject(i)));
                        }
                        out.append('\n');
                    }
                    return out.toString();
                }
            default:
                return "commands: open show set filter search page select op click item link node f7 upload close sql"
                        + " quit\n";
        }
    }

    /** What a form shows. */
    private static String show(FormView form) {
        StringBuilder out = new StringBuilder("[" + form.getFormId() + " " + form.getKind() + "]\n");
        if (form instanceof ListView) {
            ListView list = (ListView) form;
            for (FilterColumn c : list.getFilterColumns()) {
                List<Object> values = list.getFilterValues().get(c.getFieldName());
                out.append("  filter ").append(c.getFieldName()).append(((CommonFilterColumn) c).getComboItems()
                        .stream().map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.joining(", ", " {", "}")))
                        .append(" = ").append(values).append('\n');
            }
            out.append("  rows ").append(list.getRows().size()).append(" of ").append(list.getCount()).append('\n');
            for (int i = 0; i < list.getRows().size(); i++) {
                out.append("  ").append(i).append(list.getSelected().contains(i) ? "* " : "  ")
                        .append(values(list.getRows().get(i))).append('\n');
            }
        } else {
            form.getModel().getDataEntity().getValues().forEach((k, v) -> {
                if (!(v instanceof DynamicObjectCollection)) {
                    out.append("  ").append(k).append(" = ").append(text(v)).append('\n');
                }
            });
        }
        for (Control c : form.getControls().values()) {
            if (c instanceof EntryGrid) {
                EntryGrid grid = (EntryGrid) c;
                DynamicObjectCollection rows = form.getModel().getEntryEntity(grid.getEntryKey());
                out.append("  entry ").append(grid.getEntryKey()).append(": ").append(rows.size()).append(" row(s)")
                        .append(grid.getLockedRows().isEmpty() ? "" : ", locked " + grid.getLockedRows()).append('\n');
                for (int i = 0; i < rows.size(); i++) {
                    int row = i;
                    boolean sel = java.util.Arrays.stream(grid.getSelectRows()).anyMatch(x -> x == row);
                    out.append("    ").append(i).append(sel ? "* " : "  ").append(values(rows.get(i))).append('\n');
                }
            } else if (c instanceof Label && ((Label) c).getText() != null) {
                out.append("  label ").append(c.getKey()).append(": ").append(((Label) c).getText())
                        .append(form.getControlMetadata().containsKey(c.getKey()) ? " " + form.getControlMetadata()
                        .get(c.getKey()) : "").append('\n');
            } else if (c instanceof TextEdit && !((TextEdit) c).isEnabled()) {
                out.append("  disabled ").append(c.getKey()).append('\n');
            } else if (c instanceof HistogramChart && !((HistogramChart) c).getSeries().isEmpty()) {
                HistogramChart chart = (HistogramChart) c;
                out.append("  chart ").append(c.getKey()).append(": ").append(chart.getXAxes().isEmpty() ? ""
                        : chart.getXAxes().get(0).getCategorys()).append('\n');
                for (BarSeries s : chart.getSeries()) {
                    out.append("    ").append(s.getName()).append(' ').append(java.util.Arrays.toString(s.getData()))
                            .append('\n');
                }
            } else if (c instanceof TreeView) {
                tree(out, ((TreeView) c).getNodes(), "  node ");
            }
        }
        if (!form.getHidden().isEmpty()) {
            out.append("  hidden ").append(String.join(", ", form.getHidden())).append('\n');
        }
        return out.toString();
    }

    private static void tree(StringBuilder out, List<TreeNode> nodes, String indent) {
        for (TreeNode n : nodes) {
            out.append(indent).append(n.getId()).append(' ').append(n.getText()).append('\n');
            tree(out, n.getChildren() == null ? List.of() : n.getChildren(), "  " + indent);
        }
    }

    private static String values(DynamicObject row) {
        return row.getValues().entrySet().stream().map(e -> e.getKey() + "=" + text(e.getValue()))
                .collect(Collectors.joining(" "));
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.get("number") != null ? o.get("number") + "#" + o.get("id") : "#" + o.get("id");
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return String.valueOf(v);
    }
}
