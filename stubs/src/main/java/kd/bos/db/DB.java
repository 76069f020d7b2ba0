// Stand-in for the Kingdee Cosmic platform (kd.bos): runs SQL on an in-memory H2 database per DBRoute
// (URL jdbc:h2:mem:<routeKey>;DB_CLOSE_DELAY=-1, default H2 mode; tables are made by whoever needs them, e.g. tests over JDBC)
// and hands out long ids from one counter.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return select(route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return select(route, sql.getSQL(), sql.getParams());
    }

    /** Rows of the query; column names are the result labels in lower case. */
    private static DataSet select(DBRoute route, String sql, Object[] params) {
        try (Connection c = connect(route); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            DataType[] types = new DataType[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                types[i] = type(md.getColumnType(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
            return new DataSet(new RowMeta(names, types), rows);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return DataType.IntegerType;
            case java.sql.Types.BIGINT:
                return DataType.LongType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return DataType.BigDecimalType;
            default:
                return DataType.StringType;
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection c = connect(route); PreparedStatement ps = prepare(c, sql, null); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection c = connect(route); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] p : params) {
                for (int i = 0; i < p.length; i++) {
                    ps.setObject(i + 1, p[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }
}
