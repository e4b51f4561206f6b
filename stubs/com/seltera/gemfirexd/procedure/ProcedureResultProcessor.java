/*
 * Stand-in for the data store's procedure API, which no registry serves: the contract of a
 * result processor that merges, for one call, the rows that each member sent back.
 */
package com.seltera.gemfirexd.procedure;

import java.util.List;

public interface ProcedureResultProcessor {

    /**
     * Hands over the rows of one call, one list of rows for each member that ran the procedure.
     */
    void init(List<List<List<Object>>> memberRows);

    /**
     * The next merged row, or null when none is left.
     */
    List<Object> getNextResultRow();

    /**
     * Called once the data store has taken the last row.
     */
    void close();
}
