/*
 * Compares two LIST_BOOKS calls over a connection to a local database on port 1527. The first is a
 * plain call. The second names the result processor class directly in WITH RESULT PROCESSOR, with
 * no alias created first. Each call sits in its own try, so a failure in the first still lets the
 * second run. The second try catches Throwable and reports it as a missing result processor. The
 * connection is closed at the end, and close errors are ignored.
 */
package com.seltera.vfabric.booksdb.client;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ListBooksStoreProcResultProcessorClient {

    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();
        Connection conn = null;
        try {
            // Every later step needs conn, so a failed connection ends main right away instead of
            // falling through with null.
            conn = DriverManager.getConnection("jdbc:gemfirexd://127.0.0.1:1527/");
        } catch (SQLException e) {
            System.out.println("Exiting .. unable to get connection");
            e.printStackTrace();
            return;
        }

        try {
            System.out.println("***********************************************************************************************");
            System.out.println();
            CallableStatement spnrp = conn.prepareCall("{CALL LIST_BOOKS(?)}");

            System.out.println(" =========================================================== ");
            System.out.println(" ------------------ CALL LIST_BOOKS(?) --------------- ");
            System.out.println(" =========================================================== ");
            System.out.println("1.--------- CALL LIST_BOOKS(?)...: with valid ID : ID=10 ------");
            callStoredProc(spnrp, "10");
            System.out.println("SUCCESS:::We are able to run stored proc without result processor.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            System.out.println("------------------------------------------------------------");
            System.out.println("***********************************************************************************************");
            System.out.println();

            System.out.println(" =========================================================== ");
            System.out.println(" ------------------ CALL LIST_BOOKS(?) WITH RESULT PROCESSOR com.seltera.vfabric.booksdb.storedproc.ListBookResultProcessor --------------- ");
            System.out.println(" =========================================================== ");
            System.out.println("1.--------- CALL LIST_BOOKS(?) WITH RESULT PROCESSOR ...: with valid ID : ID=10 ------");
            // prepareCall sits inside this try, so an error raised while preparing, not only while
            // executing, reaches the Throwable handler below.
            CallableStatement spcl = conn.prepareCall("{CALL LIST_BOOKS(?) WITH RESULT PROCESSOR com.seltera.vfabric.booksdb.storedproc.ListBookResultProcessor}");
            callStoredProc(spcl, "10");
        } catch (Throwable e) {
            // The message is fixed text. The actual cause is in the stack trace printed after it.
            System.out.println("ERROR:::ResultProcessor not found. getting exception");
            System.out.println("------------------------------------------------------------");
            e.printStackTrace();
        }

        System.out.println("Processing time: " + (System.currentTimeMillis() - startTime) + " ms");
        try {
            // Close runs even when both calls above failed, because each of their try blocks
            // swallows its own error.
            conn.close();
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * Binds id, executes, prints column 1 of each row and then the row count. An SQLException is
     * printed and swallowed, so the count line is skipped and main carries on with its next step.
     */
    private static void callStoredProc(CallableStatement sp, String id) {
        int count = 0;
        try {
            sp.setString(1, id);
            sp.execute();
            ResultSet rs = sp.getResultSet();
            while (rs.next()) {
                System.out.println("rs.getString(ID) " + rs.getString(1));
                count++;
            }
            System.out.println("RESULT : number of records returned: count " + count);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
