// Stand-in for the outside persistence framework: reads and writes DataObjects on an embedded H2 database over JDBC.
// The database is created at first use from schema.sql and seed.sql on the classpath; the setting DBServer
// (system property sd.dbserver, else GlobalConfig DBServer/Database) "mssql" runs H2 in MSSQLServer mode, anything
// else in PostgreSQL mode.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.h2.api.ErrorCode;
import org.h2.tools.RunScript;

public final class DataAccess {
    private static final String URL = "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1";
    private static final Map<String, List<String>> COLUMNS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> PRIMARY_KEYS = new ConcurrentHashMap<>();
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    private static boolean created;

    static {
        org.h2.Driver.load();
    }

    private DataAccess() {
    }

    public static Connection getConnection() throws SQLException {
        Connection transaction = TRANSACTION.get();
        if (transaction != null) {
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, method, args) -> {
                        try {
                            return method.getName().equals("close") ? null : method.invoke(transaction, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
        Connection con = DriverManager.getConnection(URL, "sa", "");
        synchronized (DataAccess.class) {
            if (!created) {
                setMode(con, System.getProperty("sd.dbserver"));
                runScript(con, "/schema.sql");
                runScript(con, "/seed.sql");
                created = true;
            }
        }
        setMode(con, dbServer(con));
        return con;
    }

    // The thread's transaction: every read and write of the thread runs in it until end().
    public static void begin() throws SQLException {
        Connection con = getConnection();
        con.setAutoCommit(false);
        TRANSACTION.set(con);
    }

    public static void rollback() throws SQLException {
        if (TRANSACTION.get() != null) {
            TRANSACTION.get().rollback();
        }
    }

    // A point in the thread's transaction (null outside one) that rollback(savepoint) returns to.
    public static Savepoint setSavepoint() throws SQLException {
        return TRANSACTION.get() != null ? TRANSACTION.get().setSavepoint() : null;
    }

    public static void rollback(Savepoint savepoint) throws SQLException {
        if (savepoint != null) {
            TRANSACTION.get().rollback(savepoint);
        }
    }

    public static void end(boolean commit) throws SQLException {
        try (Connection con = TRANSACTION.get()) {
            TRANSACTION.remove();
            if (commit) {
                con.commit();
            } else {
                con.rollback();
            }
        }
    }

    public static synchronized void reset() throws SQLException {
        try (Connection con = DriverManager.getConnection(URL, "sa", ""); Statement st = con.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        }
        COLUMNS.clear();
        PRIMARY_KEYS.clear();
        created = false;
        getConnection().close();
    }

    private static String dbServer(Connection con) throws SQLException {
        String server = System.getProperty("sd.dbserver");
        if (server != null) {
            return server;
        }
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?")) {
            ps.setString(1, "DBServer");
            ps.setString(2, "Database");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void setMode(Connection con, String server) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("SET MODE " + ("mssql".equals(server) ? "MSSQLServer" : "PostgreSQL"));
        }
    }

    private static void runScript(Connection con, String resource) throws SQLException {
        RunScript.execute(con, new InputStreamReader(DataAccess.class.getResourceAsStream(resource), StandardCharsets.UTF_8));
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        try (Connection con = getConnection()) {
            Map<String, String> aliases = QuerySQL.aliases(query);
            for (String table : aliases.values()) {
                columns(con, table);
            }
            List<Object> params = new ArrayList<>();
            List<Column> result = new ArrayList<>();
            String sql = QuerySQL.select(query, table -> COLUMNS.get(table.toUpperCase()), params, result);
            Map<String, List<Integer>> byAlias = new LinkedHashMap<>();
            for (int i = 0; i < result.size(); i++) {
                byAlias.computeIfAbsent(result.get(i).getTableAlias().toUpperCase(), k -> new ArrayList<>()).add(i);
            }
            WritableDataObject dataObject = new WritableDataObject();
            Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        for (Map.Entry<String, List<Integer>> entry : byAlias.entrySet()) {
                            String table = aliases.get(entry.getKey());
                            Row row = new Row(table, result.get(entry.getValue().get(0)).getTableAlias());
                            boolean allNull = true;
                            for (int i : entry.getValue()) {
                                Object value = rs.getObject(i + 1);
                                row.values.put(result.get(i).getColumnName().toUpperCase(), value);
                                allNull &= value == null;
                            }
                            List<String> keys = primaryKeys(con, table);
                            List<Object> key = !keys.isEmpty() && row.values.keySet().containsAll(keys)
                                    ? keys.stream().map(row.values::get).toList()
                                    : new ArrayList<>(row.values.values());
                            if (!allNull && seen.computeIfAbsent(entry.getKey(), k -> new HashMap<>())
                                    .putIfAbsent(key, row) == null) {
                                dataObject.read(row);
                            }
                        }
                    }
                }
            }
            return dataObject;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write((WritableDataObject) dataObject, false);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write((WritableDataObject) dataObject, true);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + QuerySQL.quote(criteria.getColumns().get(0).getTableAlias()) + " WHERE "
                + QuerySQL.condition(criteria, params);
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private static DataObject write(WritableDataObject dataObject, boolean all) throws DataAccessException {
        try (Connection con = getConnection()) {
            Savepoint savepoint = TRANSACTION.get() != null ? con.setSavepoint() : null;
            con.setAutoCommit(false);
            try {
                for (Row row : dataObject.added) {
                    insert(con, row);
                }
                if (all) {
                    for (Row row : dataObject.changed) {
                        update(con, row);
                    }
                    for (Row row : dataObject.deleted) {
                        delete(con, row);
                    }
                }
                if (savepoint == null) {
                    con.commit();
                }
            } catch (SQLException e) {
                if (savepoint == null) {
                    con.rollback();
                } else {
                    con.rollback(savepoint);
                }
                throw e;
            }
        } catch (SQLException e) {
            throw error(e);
        }
        dataObject.added.forEach(row -> row.changedColumns.clear());
        dataObject.added.clear();
        if (all) {
            dataObject.changed.forEach(row -> row.changedColumns.clear());
            dataObject.changed.clear();
            dataObject.deleted.clear();
        }
        return dataObject;
    }

    private static void insert(Connection con, Row row) throws SQLException {
        row.values.replaceAll((c, v) -> v instanceof Row.GeneratedKey k ? k.row().values.get(k.column()) : v);
        List<String> generated = primaryKeys(con, row.tableName).stream()
                .filter(key -> row.values.get(key) == null).toList();
        List<String> columns = row.values.keySet().stream().filter(c -> !generated.contains(c)).toList();
        String sql = "INSERT INTO " + QuerySQL.quote(row.tableName) + " ("
                + columns.stream().map(QuerySQL::quote).collect(Collectors.joining(", ")) + ") VALUES ("
                + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
        try (PreparedStatement ps = generated.isEmpty() ? con.prepareStatement(sql)
                : con.prepareStatement(sql, generated.toArray(new String[0]))) {
            bind(ps, columns.stream().map(row.values::get).toList());
            ps.executeUpdate();
            if (!generated.isEmpty()) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    for (int i = 0; i < generated.size(); i++) {
                        row.values.put(generated.get(i), keys.getObject(i + 1));
                    }
                }
            }
        }
    }

    private static void update(Connection con, Row row) throws SQLException {
        List<String> keys = primaryKeys(con, row.tableName);
        List<String> columns = row.changedColumns.stream().filter(c -> !keys.contains(c)).toList();
        if (columns.isEmpty()) {
            return;
        }
        String sql = "UPDATE " + QuerySQL.quote(row.tableName) + " SET "
                + columns.stream().map(c -> QuerySQL.quote(c) + " = ?").collect(Collectors.joining(", "))
                + " WHERE " + keys.stream().map(k -> QuerySQL.quote(k) + " = ?").collect(Collectors.joining(" AND "));
        List<Object> params = new ArrayList<>();
        columns.forEach(c -> params.add(row.values.get(c)));
        keys.forEach(k -> params.add(row.values.get(k)));
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        }
    }

    private static void delete(Connection con, Row row) throws SQLException {
        List<String> keys = primaryKeys(con, row.tableName);
        String sql = "DELETE FROM " + QuerySQL.quote(row.tableName) + " WHERE "
                + keys.stream().map(k -> QuerySQL.quote(k) + " = ?").collect(Collectors.joining(" AND "));
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, keys.stream().map(row.values::get).toList());
            ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    private static List<String> columns(Connection con, String table) throws SQLException {
        List<String> columns = COLUMNS.get(table.toUpperCase());
        if (columns == null) {
            columns = new ArrayList<>();
            try (ResultSet rs = con.getMetaData().getColumns(null, "PUBLIC", table.toUpperCase(), null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
            COLUMNS.put(table.toUpperCase(), columns);
        }
        return columns;
    }

    static boolean isGeneratedKey(String table, String column) {
        try (Connection con = getConnection()) {
            return primaryKeys(con, table).equals(List.of(column.toUpperCase()));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> primaryKeys(Connection con, String table) throws SQLException {
        List<String> keys = PRIMARY_KEYS.get(table.toUpperCase());
        if (keys == null) {
            keys = new ArrayList<>();
            try (ResultSet rs = con.getMetaData().getPrimaryKeys(null, "PUBLIC", table.toUpperCase())) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
            PRIMARY_KEYS.put(table.toUpperCase(), keys);
        }
        return keys;
    }

    private static DataAccessException error(SQLException e) {
        int code;
        switch (e.getErrorCode()) {
            case ErrorCode.DUPLICATE_KEY_1:
                code = ErrorCodes.ER_DUP_ENTRY;
                break;
            case ErrorCode.REFERENTIAL_INTEGRITY_VIOLATED_PARENT_MISSING_1:
                code = ErrorCodes.ER_NO_REFERENCED_ROW;
                break;
            case ErrorCode.NULL_NOT_ALLOWED:
                code = ErrorCodes.ER_BAD_NULL_ERROR;
                break;
            default:
                code = e.getErrorCode();
        }
        DataAccessException dae = new DataAccessException(e.getMessage(), code);
        dae.initCause(e);
        return dae;
    }
}
