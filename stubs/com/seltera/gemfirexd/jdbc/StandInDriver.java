/*
 * Stand-in for the data store and its JDBC driver, which no registry serves: it answers
 * jdbc:gemfirexd: URLs, whatever host and port they name, in this JVM, as a cluster of two members
 * that share one in-memory Derby database. Plain SQL goes to Derby; the stand-in answers CREATE
 * ALIAS and the CALL of a Java procedure that Derby's catalog holds, ON ALL and WITH RESULT
 * PROCESSOR included. On the first connection it runs the SQL script that the system property
 * booksdb.schema names.
 */
package com.seltera.gemfirexd.jdbc;

import com.seltera.gemfirexd.procedure.ProcedureExecutionContext;
import com.seltera.gemfirexd.procedure.ProcedureResultProcessor;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver implements Driver {

    private static final int MEMBERS = 2;
    private static final Pattern CALL = Pattern.compile(
            "(?is)\\{?\\s*CALL\\s+(\\w+)\\s*\\(.*\\)\\s*(ON\\s+ALL)?\\s*(WITH\\s+RESULT\\s+PROCESSOR\\s+([\\w.$]+))?\\s*\\}?");
    private static final Pattern ALIAS = Pattern.compile("(?i)\\s*CREATE\\s+ALIAS\\s+(\\w+)\\s+FOR\\s+'([^']+)'\\s*");

    /** Class names by alias, for the whole cluster. */
    private static final Map<String, String> aliases = new ConcurrentHashMap<String, String>();
    private static boolean scriptRun;

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url.startsWith("jdbc:gemfirexd:");
    }

    /**
     * Unlike a JDBC driver for a real server, the host, the port and the info properties are all
     * ignored: every accepted URL gets a new connection to the same in-memory Derby database.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection data = DriverManager.getConnection("jdbc:derby:memory:booksdb;create=true");
        runScriptOnce(data);
        return proxy(Connection.class, (proxy, method, args) -> {
            Matcher call = method.getName().equals("prepareCall") ? CALL.matcher((String) args[0]) : null;
            if (call != null && call.matches()) {
                return prepareCall(data, call);
            }
            Object answer = forward(data, method, args);
            return method.getName().equals("createStatement") ? aliasing((Statement) answer) : answer;
        });
    }

    private static synchronized void runScriptOnce(Connection data) throws SQLException {
        String script = System.getProperty("booksdb.schema");
        if (scriptRun || script == null) {
            return;
        }
        scriptRun = true;
        try (Statement statement = data.createStatement()) {
            for (String sql : Files.readString(Paths.get(script)).split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read " + script, e);
        }
    }

    /**
     * Records CREATE ALIAS; hands every other call on to the embedded database.
     */
    private static Statement aliasing(Statement statement) {
        return proxy(Statement.class, (proxy, method, args) -> {
            Matcher alias = method.getName().equals("execute") ? ALIAS.matcher((String) args[0]) : null;
            if (alias == null || !alias.matches()) {
                return forward(statement, method, args);
            }
            if (aliases.putIfAbsent(alias.group(1).toUpperCase(), alias.group(2)) != null) {
                throw new SQLException("Alias " + alias.group(1) + " already exists");
            }
            return false;
        });
    }

    /**
     * Finds the procedure in Derby's catalog and the result processor among the aliases.
     */
    private static CallableStatement prepareCall(Connection data, Matcher call) throws SQLException {
        String className;
        String methodName;
        try (PreparedStatement find = data.prepareStatement(
                "SELECT JAVACLASSNAME, ALIASINFO FROM SYS.SYSALIASES WHERE ALIAS = ? AND ALIASTYPE = 'P'")) {
            find.setString(1, call.group(1).toUpperCase());
            ResultSet found = find.executeQuery();
            if (!found.next()) {
                throw new SQLException("No procedure " + call.group(1));
            }
            className = found.getString(1);
            methodName = found.getString(2).substring(0, found.getString(2).indexOf('('));
        }
        String processor = call.group(4) == null ? null : aliases.get(call.group(4).toUpperCase());
        if (call.group(4) != null && processor == null) {
            throw new SQLException("No alias " + call.group(4) + " for a result processor");
        }
        int members = call.group(2) == null ? 1 : MEMBERS;
        Map<Integer, Object> parameters = new TreeMap<Integer, Object>();
        AtomicReference<List<List<Object>>> result = new AtomicReference<List<List<Object>>>();
        // Only setString, execute and getResultSet work on this statement; any other call, close
        // included, throws SQLFeatureNotSupportedException, where a JDBC CallableStatement
        // supports close and the other setters.
        return proxy(CallableStatement.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "setString":
                    parameters.put((Integer) args[0], args[1]);
                    return null;
                case "execute":
                    result.set(run(data, className, methodName, parameters.values(), members, processor));
                    return true;
                case "getResultSet":
                    return rows(result.get());
                default:
                    throw new SQLFeatureNotSupportedException(method.getName());
            }
        });
    }

    /**
     * Runs the procedure once on each member and merges their rows, through a new instance of
     * the processor's class when one is named.
     */
    private static List<List<Object>> run(Connection data, String className, String methodName,
            Collection<Object> parameters, int members, String processorClass) throws SQLException {
        List<List<List<Object>>> memberRows = new ArrayList<List<List<Object>>>();
        List<List<Object>> rows = new ArrayList<List<Object>>();
        try {
            Method procedure = Arrays.stream(Class.forName(className).getMethods())
                    .filter(method -> method.getName().equals(methodName)).findFirst().orElseThrow();
            for (int member = 0; member < members; member++) {
                ProcedureExecutionContext context = new ProcedureExecutionContext(data);
                List<Object> args = new ArrayList<Object>(parameters);
                args.add(new ResultSet[1]);
                args.add(context);
                procedure.invoke(null, args.toArray());
                memberRows.add(context.getOutgoingResultSet(1).getRows());
            }
            if (processorClass == null) {
                memberRows.forEach(rows::addAll);
                return rows;
            }
            ProcedureResultProcessor processor = (ProcedureResultProcessor) Class.forName(processorClass)
                    .getDeclaredConstructor().newInstance();
            processor.init(memberRows);
            for (List<Object> row = processor.getNextResultRow(); row != null; row = processor.getNextResultRow()) {
                rows.add(row);
            }
            processor.close();
            return rows;
        } catch (InvocationTargetException e) {
            throw new SQLException(methodName + " failed", e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new SQLException(e);
        }
    }

    /**
     * The rows of one call, read with next() and getString(int).
     */
    private static ResultSet rows(List<List<Object>> rows) {
        Iterator<List<Object>> next = rows.iterator();
        AtomicReference<List<Object>> current = new AtomicReference<List<Object>>();
        // Only next and getString answer here; close and every other ResultSet method throw
        // SQLFeatureNotSupportedException, unlike a JDBC result set.
        return proxy(ResultSet.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "next":
                    current.set(next.hasNext() ? next.next() : null);
                    return current.get() != null;
                case "getString":
                    // A column number outside the row throws IndexOutOfBoundsException here, where
                    // JDBC calls for an SQLException.
                    return Objects.toString(current.get().get((Integer) args[0] - 1), null);
                default:
                    throw new SQLFeatureNotSupportedException(method.getName());
            }
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /**
     * Hands a call on to the embedded database, throwing what it throws.
     */
    private static Object forward(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
