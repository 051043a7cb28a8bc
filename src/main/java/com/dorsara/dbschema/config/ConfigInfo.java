/*
 * Holds the tool's settings in static fields. Each getter returns a value set in code if there is
 * one, and otherwise reads the environment key from ConfigKey with PREFIX placed in front, some
 * with a default. The test for "set" differs by field. The CONFIG_* fields and APP_ID check for
 * null, so an empty string that has been set is kept. The DB_* fields, SQL_DIR,
 * SQL_VERSION_HANDLER and FILE_CHARSET check for blank, so a blank value falls back. The numeric
 * fields treat 0 as unset.
 */
package com.dorsara.dbschema.config;

import com.dorsara.dbschema.handler.SqlVersionHandlerFactory;
import com.dorsara.dbschema.util.EnvConfigUtils;
import com.dorsara.dbschema.util.StringUtils;

import java.util.Objects;

public class ConfigInfo {

    private static String APP_ID;

    private static String FILE_CHARSET;

    private static String DB_HOST;

    private static String DB_PORT;

    private static String DB_NAME;

    private static String DB_USERNAME;

    private static String DB_PASSWORD;

    private static String JDBC_DRIVER;

    private static String SQL_DIR;

    private static String SQL_VERSION_HANDLER;

    private static String NEWEST_VERSION;

    /**
     * For example, the prefix "APP1_" makes the database host key "APP1_RDS_ADDRESS".
     */
    private static String PREFIX = "";

    /**
     * 0 means not set; the getter then reads the environment, with 60 as the default.
     */
    private static long DB_CONNECT_HEARTBEAT_SECONDS;

    /**
     * 0 means not set, with 10 as the default, so calling the setter with 0 cannot force zero
     * retries.
     */
    private static int ILLEGAL_STATE_RETRY_NUM;

    private static String CONFIG_DB_HOST;

    private static String CONFIG_DB_PORT;

    private static String CONFIG_DB_USERNAME;

    private static String CONFIG_DB_PASSWORD;

    private static String CONFIG_DB_NAME;

    public static String getConfigDbHost() {
        // The environment is read again on every call while the field is null; the result is not
        // stored.
        return CONFIG_DB_HOST == null ? EnvConfigUtils.getString(PREFIX + ConfigKey.CONFIG_DB_HOST) : CONFIG_DB_HOST;
    }

    public static void setConfigDbHost(String configDbHost) {
        CONFIG_DB_HOST = configDbHost;
    }

    public static String getConfigDbPort() {
        return CONFIG_DB_PORT == null ? EnvConfigUtils.getString(PREFIX + ConfigKey.CONFIG_DB_PORT) : CONFIG_DB_PORT;
    }

    public static void setConfigDbPort(String configDbPort) {
        CONFIG_DB_PORT = configDbPort;
    }

    public static String getConfigDbUsername() {
        return CONFIG_DB_USERNAME == null ? EnvConfigUtils.getString(PREFIX + ConfigKey.CONFIG_DB_USERNAME) : CONFIG_DB_USERNAME;
    }

    public static void setConfigDbUsername(String configDbUsername) {
        CONFIG_DB_USERNAME = configDbUsername;
    }

    public static String getConfigDbPassword() {
        return CONFIG_DB_PASSWORD == null ? EnvConfigUtils.getString(PREFIX + ConfigKey.CONFIG_DB_PASSWORD) : CONFIG_DB_PASSWORD;
    }

    public static void setConfigDbPassword(String configDbPassword) {
        CONFIG_DB_PASSWORD = configDbPassword;
    }

    public static String getConfigDbName() {
        return CONFIG_DB_NAME == null ? EnvConfigUtils.getString(PREFIX + ConfigKey.CONFIG_DB_NAME) : CONFIG_DB_NAME;
    }

    public static void setConfigDbName(String configDbName) {
        CONFIG_DB_NAME = configDbName;
    }

    /**
     * 默认expire 秒数
     */
    public static int getDefaultCacheExpireSeconds() {
        // A fixed 60 seconds. Cache uses it for entries whose loader returned null.
        return 60;
    }

    public static String getAppId() {
        return APP_ID == null ? EnvConfigUtils.getString(PREFIX + ConfigKey.APP_ID) : APP_ID;
    }

    public static void setAppId(String appId) {
        APP_ID = appId;
    }

    public static int getIllegalStateRetryNum() {
        // For example, with no setter call and no environment value, this returns 10.
        return ILLEGAL_STATE_RETRY_NUM != 0 ? ILLEGAL_STATE_RETRY_NUM : EnvConfigUtils.getInt(PREFIX + ConfigKey.ILLEGAL_STATE_RETRY_NUM, 10);
    }

    public static void setIllegalStateRetryNum(int illegalStateRetryNum) {
        ILLEGAL_STATE_RETRY_NUM = illegalStateRetryNum;
    }

    public static long getDbConnectHeartbeatSeconds() {
        return DB_CONNECT_HEARTBEAT_SECONDS != 0 ? DB_CONNECT_HEARTBEAT_SECONDS : EnvConfigUtils.getLong(PREFIX + ConfigKey.DB_CONNECT_HEARTBEAT_SECONDS, 60L);
    }

    public static void setDbConnectHeartbeatSeconds(long dbConnectHeartbeatSeconds) {
        DB_CONNECT_HEARTBEAT_SECONDS = dbConnectHeartbeatSeconds;
    }

    public static String getFileCharset() {
        // Falls back to UTF-8 when neither a set value nor an environment value exists.
        return StringUtils.isNotBlank(FILE_CHARSET) ? FILE_CHARSET : EnvConfigUtils.getString(PREFIX + ConfigKey.FILE_CHARSET, "UTF-8");
    }

    public static void setFileCharset(String fileCharset) {
        FILE_CHARSET = fileCharset;
    }

    public static String getNewestVersion() {
        // The first call asks the SQL version handler and stores the answer, which then stays
        // fixed because there is no setter. A null answer leads to another query on the next call.
        return NEWEST_VERSION == null ? (NEWEST_VERSION = SqlVersionHandlerFactory.getSqlVersionHandler().getCurrentVersion()) : NEWEST_VERSION;
    }

    public static String getPREFIX() {
        return PREFIX;
    }

    public static void setPREFIX(String PREFIX) {
        // A null prefix is stored as "", so keys are then used without a prefix.
        ConfigInfo.PREFIX = Objects.toString(PREFIX, "");
    }

    public static String getDbHost() {
        // A value that is empty or only whitespace counts as not set, so the environment key is
        // read instead.
        return StringUtils.isBlank(DB_HOST) ? EnvConfigUtils.getString(PREFIX + ConfigKey.DB_HOST) : DB_HOST;
    }

    public static void setDbHost(String dbHost) {
        DB_HOST = dbHost;
    }

    public static String getDbPort() {
        return StringUtils.isBlank(DB_PORT) ? EnvConfigUtils.getString(PREFIX + ConfigKey.DB_PORT) : DB_PORT;
    }

    public static void setDbPort(String dbPort) {
        DB_PORT = dbPort;
    }

    public static String getDbName() {
        return StringUtils.isBlank(DB_NAME) ? EnvConfigUtils.getString(PREFIX + ConfigKey.DB_NAME) : DB_NAME;
    }

    public static void setDbName(String dbName) {
        DB_NAME = dbName;
    }

    public static String getDbUsername() {
        return StringUtils.isBlank(DB_USERNAME) ? EnvConfigUtils.getString(PREFIX + ConfigKey.DB_USERNAME) : DB_USERNAME;
    }

    public static void setDbUsername(String dbUsername) {
        DB_USERNAME = dbUsername;
    }

    public static String getDbPassword() {
        return StringUtils.isBlank(DB_PASSWORD) ? EnvConfigUtils.getString(PREFIX + ConfigKey.DB_PASSWORD) : DB_PASSWORD;
    }

    public static void setDbPassword(String dbPassword) {
        DB_PASSWORD = dbPassword;
    }

    public static String getJdbcDriver() {
        // Defaults to the MySQL driver class name when neither source supplies one.
        return StringUtils.isBlank(JDBC_DRIVER) ? EnvConfigUtils.getString(PREFIX + ConfigKey.JDBC_DRIVER, "com.mysql.jdbc.Driver") : JDBC_DRIVER;
    }

    public static void setJdbcDriver(String jdbcDriver) {
        JDBC_DRIVER = jdbcDriver;
    }

    public static String getSqlDir() {
        // Defaults to the directory name "sqls".
        return StringUtils.isBlank(SQL_DIR) ? EnvConfigUtils.getString(PREFIX + ConfigKey.SQL_DIR, "sqls") : SQL_DIR;
    }

    public static void setSqlDir(String sqlDir) {
        SQL_DIR = sqlDir;
    }

    public static String getSqlVersionHandler() {
        // Defaults to the class name of the built-in handler, which SqlVersionHandlerFactory
        // resolves.
        return StringUtils.isBlank(SQL_VERSION_HANDLER) ? EnvConfigUtils
                .getString(PREFIX + ConfigKey.SQL_VERSION_HANDLER,
                        "com.dorsara.dbschema.handler.DefaultSqlVersionHandlerImpl") : SQL_VERSION_HANDLER;
    }

    public static void setSqlVersionHandler(String sqlVersionHandler) {
        SQL_VERSION_HANDLER = sqlVersionHandler;
    }

}
