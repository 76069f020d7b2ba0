// Stand-in for the Kingdee Cosmic platform (kd.bos): the data model of a view (one data entity with entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();
    MainEntityType getDataEntityType();
    IDataEntityProperty getProperty(String key);
    Object getValue(String key);
    Object getValue(String key, int rowIndex);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int rowIndex);
    void setDataChanged(boolean changed);
    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject[] getEntryEntity(String entryKey, int fromRow, int toRow);
    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);
    int getEntryRowCount(String entryKey);
    int createNewEntryRow(String entryKey);
    void deleteEntryData(String entryKey);
    void deleteEntryRow(String entryKey, int rowIndex);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int rowIndex);
}
