// Stand-in for the Cosmic platform's client session (no public counterpart): the forms a user has open, the
// newest on top, and what the platform showed the user (notifications, messages, forms opened, downloads).
// The console and the tests drive the platform through it.
package kd.bos.mvc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Session {
    private final Deque<FormView> forms = new ArrayDeque<>();
    private final List<String> shown = new ArrayList<>();

    /** Opens a form as a user does, over the current form (its opener): pkId opens a stored record, status sets the
     *  status, the rest are custom params. */
    public FormView open(String formId, Map<String, String> params) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        params.forEach((k, v) -> {
            if ("pkId".equals(k)) {
                p.setPkId(Long.valueOf(v));
                p.setStatus(OperationStatus.EDIT);
            } else if ("status".equals(k) && List.of("ADDNEW", "EDIT", "VIEW").contains(v)) {
                p.setStatus(OperationStatus.valueOf(v));
            } else {
                p.setCustomParam(k, v);
            }
        });
        return open(p, current());
    }

    /** Opens a form over its parent; a form without metadata is only recorded. */
    public FormView open(FormShowParameter p, FormView parent) {
        String formId = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        // the platform hands the show parameter to the new form serialised: a date becomes "yyyy-MM-dd HH:mm:ss"
        p.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Date
                ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) : v);
        show("form opened: " + formId + " " + p.getStatus() + " " + p.getCustomParams()
                + (p instanceof ListShowParameter ? " filters " + ((ListShowParameter) p).getListFilterParameter().getQFilters() : ""));
        JSONObject meta = FormView.meta(formId);
        if (meta == null) {
            return null;
        }
        meta.putIfAbsent("id", formId);
        String kind = meta.getString("kind");
        FormView view;
        if ("list".equals(kind) || "treelist".equals(kind)) {
            view = new ListView(this, asList(p), meta, parent);
        } else {
            view = new FormView(this, p, meta, parent);
        }
        forms.push(view);
        try {
            view.open();
        } catch (RuntimeException e) {
            forms.remove(view);
            throw e;
        }
        return view;
    }

    private static ListShowParameter asList(FormShowParameter p) {
        if (p instanceof ListShowParameter) {
            return (ListShowParameter) p;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId(p.getFormId());
        list.setStatus(p.getStatus());
        list.setCaption(p.getCaption());
        list.setCloseCallBack(p.getCloseCallBack());
        list.setCustomParams(p.getCustomParams());
        return list;
    }

    /** The form on top, or null. */
    public FormView current() {
        return forms.peek();
    }

    public void closed(FormView view) {
        forms.remove(view);
    }

    public void show(String line) {
        shown.add(line);
    }

    /** What was shown since the last call. */
    public List<String> takeShown() {
        List<String> lines = new ArrayList<>(shown);
        shown.clear();
        return lines;
    }
}
