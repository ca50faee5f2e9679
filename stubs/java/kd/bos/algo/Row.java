// Stand-in for the Cosmic platform's data-set row (kd.bos.algo.Row); column labels match without regard to case.
package kd.bos.algo;

import java.util.Date;

public interface Row {
    String getString(String field);

    Date getDate(String field);

    Integer getInteger(String field);
}
