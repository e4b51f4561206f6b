/*
 * Runs a fixed sequence of LIST_BOOKS stored-procedure calls against a local database and prints
 * each outcome between banners. main opens one connection and prepares three callable statements:
 * a plain call, an ON ALL call, and a WITH RESULT PROCESSOR call. Each is handed with an ID to
 * callStoredProc, which binds it, executes, and prints every first-column value and a row count.
 * The SUCCESS and ERROR lines are fixed text printed after each call and are not checks of the
 * result. Because callStoredProc exits the JVM on any SQL error, later steps run only when every
 * earlier call succeeded.
 */
package com.seltera.vfabric.booksdb.client;

import com.seltera.vfabric.booksdb.storedproc.ListBookResultProcessor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ListBooksStoreProcClient {

    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();
        Connection conn = null;
        try {
            // Port 1629 here. Only SQLExceptions thrown directly by main's own calls reach the
            // catch below, since callStoredProc handles its own.
            conn = DriverManager.getConnection("jdbc:gemfirexd://127.0.0.1:1629/");

            System.out.println(" =========================================================== ");
            System.out.println(" ------------------ CALL LIST_BOOKS(?)----------------------- ");
            System.out.println(" =========================================================== ");
            CallableStatement sp = conn.prepareCall("CALL LIST_BOOKS(?)");

            System.out.println("1.--------- CALL LIST_BOOKS(?): with valid ID : ID=10 ------");
            callStoredProc(sp, "10");
            System.out.println("SUCCESS::: Valid result as expected");
            System.out.println("------------------------------------------------------------");

            // Call stored proc on all member
            CallableStatement spnop = conn.prepareCall("{CALL LIST_BOOKS(?) ON ALL}");

            System.out.println(" =========================================================== ");
            System.out.println(" ------------------ CALL LIST_BOOKS(?) ON ALL--------------- ");
            System.out.println(" =========================================================== ");
            System.out.println("1.--------- CALL LIST_BOOKS(?) ON ALL: with valid ID : ID=10 ------");
            // The same spnop statement serves both IDs. callStoredProc rebinds parameter 1 before
            // every execute, so the value from one call never carries into the next.
            callStoredProc(spnop, "10");
            System.out.println("SUCCESS::: Duplicate records because of global query. This is expected.");
            System.out.println("------------------------------------------------------------");

            System.out.println("2.--------- CALL LIST_BOOKS(?) ON ALL: with INValid ID : ID=111 ------");
            // ID 111 exercises the empty-result path: the while loop in callStoredProc never runs
            // and the printed count is 0.
            callStoredProc(spnop, "111");
            System.out.println("SUCCESS::: We saw NO exception in case of empty resultset here.");
            System.out.println(" =========================================================== ");

            System.out.println("***********************************************************************************************");
            System.out.println();

            // Call with result processor
            String listBookResultProcessor = ListBookResultProcessor.class.getName();
            Statement stmt = conn.createStatement();
            // The alias has to exist before the prepareCall below, whose WITH RESULT PROCESSOR
            // clause refers to myprocessor by name.
            stmt.execute("create alias myprocessor for '"+listBookResultProcessor+"'");
            System.out.println("KN: procclassname: "+listBookResultProcessor);
            CallableStatement spcl = conn.prepareCall("{CALL LIST_BOOKS(?) WITH RESULT PROCESSOR myprocessor}");

            System.out.println(" =========================================================== ");
            System.out.println(" ------------------ CALL LIST_BOOKS(?) WITH RESULT PROCESSOR com.seltera.vfabric.booksdb.storedproc.ListBookResultProcessor --------------- ");
            System.out.println(" =========================================================== ");
            System.out.println("1.--------- CALL LIST_BOOKS(?) WITH RESULT PROCESSOR ...: with valid ID : ID=10 ------");
            callStoredProc(spcl, "10");
            System.out.println("ERROR:::Duplicate records should NOT come, because we are running on co-ordinating member.");
            System.out.println("------------------------------------------------------------");

            System.out.println("2.--------- CALL LIST_BOOKS(?) WITH RESULT PROCESSOR ... : INValid ID=111 ------");
            callStoredProc(spcl, "111");
            System.out.println("SUCCESS::: We saw NO exception in case of empty resultset here");
            System.out.println(" =========================================================== ");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        System.out.println("Processing time: " + (System.currentTimeMillis() - startTime) + " ms");

    }

    /**
     * Binds id to the single parameter, executes, and walks the result set from getResultSet,
     * printing column 1 and counting rows. With two matching rows it prints two ID lines and then
     * count 2. On any SQLException it prints the trace and exits with status 1, so nothing after
     * the failing call in main runs.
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
            System.exit(1);
        }
    }

}
