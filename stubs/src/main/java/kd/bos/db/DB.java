// Stand-in for the host platform: runs SQL over JDBC on H2. The URL comes from the system property
// fi.bd.db.url, else an in-memory database named by the route; the schema in t_bd_account.sql is
// created on the first connection.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import kd.bos.algo.DataSet;

public class DB {
    private static final Set<String> CREATED = new HashSet<>();

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            return new DataSet(resultSet);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static synchronized Connection connect(DBRoute route) throws SQLException {
        String url = System.getProperty("fi.bd.db.url", "jdbc:h2:mem:" + route.getName() + ";DB_CLOSE_DELAY=-1");
        Connection connection = DriverManager.getConnection(url);
        if (CREATED.add(url)) {
            try (InputStream in = DB.class.getResourceAsStream("/t_bd_account.sql");
                 Scanner schema = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
                 Statement statement = connection.createStatement()) {
                statement.execute(schema.next());
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }
}
