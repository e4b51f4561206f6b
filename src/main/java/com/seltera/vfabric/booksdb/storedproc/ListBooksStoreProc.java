/*
 * Looks up BOOKS rows by ID on the connection from the execution context and streams the matching
 * IDs back through outgoing result set 1 as a single ID column. The rs array goes unused. Any
 * SQLException is printed and rethrown unchecked, which fails the call.
 */
package com.seltera.vfabric.booksdb.storedproc;

import com.seltera.gemfirexd.procedure.OutgoingResultSet;
import com.seltera.gemfirexd.procedure.ProcedureExecutionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ListBooksStoreProc {

    public static void execute(String id, ResultSet[] rs, ProcedureExecutionContext ctx) {
        // Closing the statement also closes its result set.
        try (PreparedStatement ps = ctx.getConnection().prepareStatement("SELECT ID FROM APP.BOOKS where ID=? ")) {

            ps.setString(1, id);
            ResultSet resultSet = ps.executeQuery();
            OutgoingResultSet ors = ctx.getOutgoingResultSet(1);
            ors.addColumn("ID");
            while (resultSet.next()) {
                List<Object> list = new ArrayList<Object>();
                list.add(resultSet.getString(1));
                ors.addRow(list);
            }
            // Runs after the loop in every successful case, so an ID with no match still ends a
            // result set of zero rows.
            ors.endResults();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
