/*
 * Keeps one shared JDBC connection to the MySQL schema database, built from the ConfigInfo host,
 * port, name, credentials and driver, and runs SQL script files over it through a ScriptRunner.
 * getConn opens or reopens the connection through init, which also rebuilds the ScriptRunner on
 * it. Only init assigns scriptRunner, so init or getConn must run before executeSqlFile.
 * closeConnection closes the connection but keeps the field, and the next getConn sees it closed
 * and reconnects.
 */
package com.dorsara.dbschema.util;

import com.dorsara.dbschema.config.ConfigInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {
    private static final Logger LOG = LoggerFactory.getLogger(DBUtils.class);

    private static Connection connection;

    private static ScriptRunner scriptRunner;

    /**
     * 初始化或者复原连接
     */
    public static void init() {
        // An open connection is kept as it is. If isClosed itself throws, the error is logged and
        // a new connection is made. A failed connect is only logged, and the ScriptRunner is then
        // built over whatever the field currently holds.
        try {

            if (connection != null && !connection.isClosed()) {
                return;
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage());
        }

        try {
            Class.forName(getJdbcDriver());
            connection = DriverManager.getConnection(getJdbcUrl(), getJdbcUsername(), getJdbcPassword());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        scriptRunner = new ScriptRunner(connection, false, true);
    }

    private static String getJdbcUrl() {
        return String.format("jdbc:mysql://%1$s:%2$s/%3$s", ConfigInfo.getDbHost(),
                ConfigInfo.getDbPort(),
                ConfigInfo.getDbName());
    }

    private static String getJdbcUsername() {
        return ConfigInfo.getDbUsername();
    }

    private static String getJdbcPassword() {
        return ConfigInfo.getDbPassword();
    }

    private static String getJdbcDriver() {
        return ConfigInfo.getJdbcDriver();
    }

    public static Connection getConn() {
        try {
            if (connection == null || connection.isClosed()) {
                init();
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return connection;
    }

    public static void closeConnection() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }


    public static void executeSqlFile(File file) throws Exception {
        // A null or missing file is skipped without error.
        if (file == null || !file.exists()) {
            return;
        }
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), ConfigInfo.getFileCharset());
            scriptRunner.runScript(reader);
        } finally {
            FileUtils.closeQuietly(reader);
        }
    }
}
