// Stand-in for the host platform: SQL access to one in-memory H2 database, and global ids.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapDataSet;

/**
 * Runs SQL on one shared connection to the in-memory database, created on first use from the
 * classpath schema files {@code epm-schema.sql} and (when present) {@code epm-bgcontrol-schema.sql}.
 * Ids come from one counter starting at 100000.
 */
public final class DB {

    private static final String URL = "jdbc:h2:mem:epm;DB_CLOSE_DELAY=-1";

    private static final String[] SCHEMAS = {"epm-schema.sql", "epm-bgcontrol-schema.sql"};

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private static Connection connection;

    private DB() {
    }

    public static long genGlobalLongId() {
        return IDS.getAndIncrement();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** Reads all rows of the query; null params bind none. */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // The route and algoKey are ignored: each query runs on the one shared in-memory
        // connection, while the platform's DB sends it to the database that the route names.
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(names.size() * 2);
                for (int i = 0; i < names.size(); i++) {
                    row.put(names.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new MapDataSet(names, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
        }
    }

    /** Runs the statement once per parameter row. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
        }
    }

    /** Stand-in helper: the shared connection (TX uses it), made with the schema on first use. */
    public static synchronized Connection connection() {
        if (connection != null) {
            return connection;
        }
        try {
            Connection c = DriverManager.getConnection(URL);
            for (String file : SCHEMAS) {
                runScript(c, file);
            }
            connection = c;
            return c;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("cannot open the stand-in database: " + e.getMessage(), e);
        }
    }

    private static void runScript(Connection c, String file) throws IOException, SQLException {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                return;
            }
            StringBuilder sql = new StringBuilder();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
            try (Statement st = c.createStatement()) {
                for (String stmt : sql.toString().split(";")) {
                    if (!stmt.trim().isEmpty()) {
                        st.execute(stmt);
                    }
                }
            }
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Date && !(p instanceof java.sql.Date || p instanceof Timestamp || p instanceof java.sql.Time)) {
                p = new Timestamp(((Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }
}
