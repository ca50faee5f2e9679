// Stand-in for the Cosmic platform's list view (kd.bos.list.IListView).
package kd.bos.list;

import kd.bos.form.IFormView;

/**
 * Declares only refresh, while the platform's IListView also gives the selected rows, the focused
 * row and more.
 */
public interface IListView extends IFormView {
    void refresh();
}
