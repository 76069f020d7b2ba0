// Stand-in for the Kingdee Cosmic platform (kd.bos): flat query rows from the in-memory store (see DataStore.query).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.exists(entityName, filters);
    }

    /** The query rows as a DataSet (column types from the values: Integer, Long, BigDecimal, else String). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, orderBy, -1);
        List<IDataEntityProperty> cols = rows.getDynamicObjectType().getProperties();
        String[] names = new String[cols.size()];
        DataType[] types = new DataType[cols.size()];
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            data.add(row.getDataStorage().values().toArray());
        }
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i).getName();
            Object sample = null;
            for (Object[] r : data) {
                sample = sample == null ? r[i] : sample;
            }
            // Each column's type comes from its first non-null value, so a column that is empty in
            // every row, or a query with no rows, gives StringType here; the platform takes column
            // types from the field metadata.
            types[i] = sample instanceof Integer ? DataType.IntegerType : sample instanceof Long ? DataType.LongType
                    : sample instanceof BigDecimal ? DataType.BigDecimalType : DataType.StringType;
        }
        return Algo.create(algoKey).createDataSet(new Input[] {new CollectionInput(RowMetaFactory.createRowMeta(names, types), data)});
    }
}
