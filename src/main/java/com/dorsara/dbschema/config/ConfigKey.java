/*
 * Names the environment keys that ConfigInfo reads, each with ConfigInfo's prefix placed in front.
 * Interface fields like these are implicitly public, static and final.
 */
package com.dorsara.dbschema.config;

public interface ConfigKey {

    /**
     * The constant names do not match their key strings. For example, DB_HOST reads RDS_ADDRESS
     * and DB_PASSWORD reads RDS_PASSWD.
     */
    public static final String DB_HOST = "RDS_ADDRESS";

    public static final String DB_PORT = "RDS_PORT";

    public static final String DB_USERNAME = "RDS_USER";

    public static final String DB_PASSWORD = "RDS_PASSWD";

    public static final String DB_NAME = "RDS_DB";

    public static final String JDBC_DRIVER = "JDBC_DRIVER";

    public static final String SQL_VERSION_HANDLER = "SQL_VERSION_HANDLER";

    public static final String SQL_DIR = "SQL_DIR";

    public static final String FILE_CHARSET = "FILE_CHARSET";

    public static final String DB_CONNECT_HEARTBEAT_SECONDS = "DB_CONNECT_HEARTBEAT_SECONDS";

    public static final String ILLEGAL_STATE_RETRY_NUM = "ILLEGAL_STATE_RETRY_NUM";

    public static final String CONFIG_DB_HOST = "CONFIG_DB_HOST";

    public static final String CONFIG_DB_PORT = "CONFIG_DB_PORT";

    public static final String CONFIG_DB_USERNAME = "CONFIG_DB_USERNAME";

    public static final String CONFIG_DB_PASSWORD = "CONFIG_DB_PASSWORD";

    public static final String CONFIG_DB_NAME = "CONFIG_DB_NAME";

    public static final String APP_ID = "APP_ID";

}
