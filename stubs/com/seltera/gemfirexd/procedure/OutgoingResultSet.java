/*
 * Stand-in for the data store's procedure API, which no registry serves: the rows that a
 * procedure sends back from one member, collected for the driver stand-in.
 */
package com.seltera.gemfirexd.procedure;

import java.util.ArrayList;
import java.util.List;

public class OutgoingResultSet {

    private final List<String> columns = new ArrayList<String>();
    private final List<List<Object>> rows = new ArrayList<List<Object>>();
    private boolean ended;

    /**
     * Declares the next column of the rows to come.
     */
    public void addColumn(String name) {
        columns.add(name);
    }

    /**
     * Sends one row, its values in the order of the declared columns.
     */
    public void addRow(List<Object> row) {
        rows.add(row);
    }

    /**
     * Marks the last row as sent.
     */
    public void endResults() {
        ended = true;
    }

    /**
     * The rows sent, once endResults has followed the last of them.
     */
    public List<List<Object>> getRows() {
        if (!ended) {
            throw new IllegalStateException("endResults was not called after the rows of " + columns);
        }
        return rows;
    }
}
