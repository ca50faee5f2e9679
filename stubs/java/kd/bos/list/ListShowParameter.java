// Stand-in for the Cosmic platform's list show parameter (kd.bos.list.ListShowParameter).
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final FilterParameter listFilterParameter = new FilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * Ignores its argument and keeps no flag, unlike the platform's list show parameter, which
     * stores it for the list.
     */
    public void setShowApproved(boolean showApproved) {
    }

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
