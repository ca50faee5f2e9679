// Stand-in for the Cosmic platform's data set (kd.bos.algo.DataSet): rows read into memory.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    DataSet limit(int start, int length);

    boolean isEmpty();

    @Override
    void close();
}
