// Stand-in for the Cosmic platform's entry grid control (kd.bos.form.control.EntryGrid).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private String entryKey;
    private int[] selectRows = new int[0];
    private final java.util.Set<Integer> lockedRows = new java.util.TreeSet<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** Clicks a row from code: the row becomes the selected and current one. */
    public void entryRowClick(int row) {
        selectRows = new int[]{row};
        getModel().setEntryCurrentRowIndex(entryKey, row);
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public java.util.Set<Integer> getLockedRows() {
        return lockedRows;
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    /**
     * Ignores the styles here; the platform grid applies them to its cells on the page.
     */
    public void setCellStyle(List<CellStyle> styles) {
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int[] rows) {
        this.selectRows = rows;
    }
}
