// Stand-in for the Cosmic platform's selected list rows (kd.bos.entity.datamodel.ListSelectedRowCollection).
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
