// Stand-in for the Kingdee Cosmic platform (kd.bos): makes in-memory DataSets from inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /** One DataSet holding the rows of all inputs, in order, under the first input's RowMeta. */
    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            for (Object[] r : in.getRows()) {
                rows.add(r.clone());
            }
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }

    @Override
    public String toString() {
        return "Algo(" + name + ")";
    }
}
