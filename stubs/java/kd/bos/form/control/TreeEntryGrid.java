// Stand-in for the Cosmic platform's tree entry grid control (kd.bos.form.control.TreeEntryGrid).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
