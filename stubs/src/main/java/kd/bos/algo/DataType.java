// Stand-in for the Kingdee Cosmic platform (kd.bos): column types of an algo RowMeta (values are kept as given).
package kd.bos.algo;

public enum DataType {
    IntegerType, LongType, BigDecimalType, StringType
}
