/*
 * Stand-in for the data store's procedure API, which no registry serves: what one member hands
 * a procedure that it runs.
 */
package com.seltera.gemfirexd.procedure;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class ProcedureExecutionContext {

    private final Connection connection;
    private final Map<Integer, OutgoingResultSet> results = new HashMap<Integer, OutgoingResultSet>();

    public ProcedureExecutionContext(Connection connection) {
        this.connection = connection;
    }

    /**
     * The member's own connection to the data.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * The result set with the given number, counted from 1, that the procedure sends back.
     */
    public OutgoingResultSet getOutgoingResultSet(int number) {
        return results.computeIfAbsent(number, n -> new OutgoingResultSet());
    }
}
