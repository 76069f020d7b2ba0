// Stand-in for the Kingdee Cosmic platform (kd.bos): a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {
    RowMeta getRowMeta();

    java.util.Collection<Object[]> getRows();
}
