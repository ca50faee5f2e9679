// Stand-in for the Cosmic platform's form data model (kd.bos.entity.datamodel.IDataModel).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {
    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void setDataChanged(boolean changed);

    Object getContextVariable(String name);

    void putContextVariable(String name, Object value);
}
