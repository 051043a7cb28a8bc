/*
 * Loads the tests' dbschema.properties once and offers three helpers to the other tests. They are
 * a MySQL connection to any database on the configured server, a drop and recreate of RDS_DB, and
 * a one-statement runner that opens and closes its own connection on each call.
 */
package com.dorsara.dbschema;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * The test database that the RDS_* keys of the tests' dbschema.properties name, made empty by
 * reset().
 */
final class TestDb {

    static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = TestDb.class.getResourceAsStream("/dbschema.properties")) {
            SETTINGS.load(in);
        } catch (Exception e) {
            // A missing or unreadable file makes the class fail to load, and every test that uses
            // TestDb then fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + SETTINGS.getProperty("RDS_ADDRESS") + ":"
                        + SETTINGS.getProperty("RDS_PORT") + "/" + database,
                SETTINGS.getProperty("RDS_USER"), SETTINGS.getProperty("RDS_PASSWD"));
    }

    static void reset() throws SQLException {
        // No database is named in the URL, because the one about to be dropped may not exist.
        try (Connection conn = connect("")) {
            String name = SETTINGS.getProperty("RDS_DB");
            // Names can't be bound as parameters, so RDS_DB is joined into the statement text.
            conn.createStatement().execute("DROP DATABASE IF EXISTS " + name);
            conn.createStatement().execute("CREATE DATABASE " + name);
        }
    }

    /**
     * Runs one statement; for a query, gives its rows, each as its columns joined by ",".
     */
    static List<String> sql(String sql, Object... params) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection conn = connect(SETTINGS.getProperty("RDS_DB"));
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1.
                stmt.setObject(i + 1, params[i]);
            }
            // False means an update, which gives an empty list.
            if (stmt.execute()) {
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    StringJoiner row = new StringJoiner(",");
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // StringJoiner adds a null column as the text null.
                        row.add(rs.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }
}
