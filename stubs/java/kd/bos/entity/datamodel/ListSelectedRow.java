// Stand-in for the Cosmic platform's selected list row (kd.bos.entity.datamodel.ListSelectedRow).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String number;
    private final String name;
    private final String billNo;

    public ListSelectedRow(Object primaryKeyValue, String number, String name, String billNo) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.name = name;
        this.billNo = billNo;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getBillNo() {
        return billNo;
    }
}
