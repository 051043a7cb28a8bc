/*
 * Checks the database settings held by ConfigInfo, sets up the database utilities and the SQL
 * version handler, and then asks DbVersionService to check the schema version and apply the SQL
 * files that come after it. If the version is in an illegal state, it waits one heartbeat interval
 * and tries again, up to a configured limit. Any other failure is recorded through errorEnd and
 * rethrown as DbVersionExecuteException. The finally block logs the version, stops the heartbeat
 * and closes the connection on both success and failure. showLog reports the version record and
 * keeps it in endVersion once the run has finished.
 */
package com.dorsara.dbschema;

import com.dorsara.dbschema.config.ConfigInfo;
import com.dorsara.dbschema.dao.DbVersionDao;
import com.dorsara.dbschema.exception.DbVersionExecuteException;
import com.dorsara.dbschema.exception.DbVersionIllegalStateException;
import com.dorsara.dbschema.handler.SqlVersionHandlerFactory;
import com.dorsara.dbschema.pojo.DbVersion;
import com.dorsara.dbschema.service.DbVersionHeartBeatService;
import com.dorsara.dbschema.service.DbVersionService;
import com.dorsara.dbschema.util.ClassInfoCache;
import com.dorsara.dbschema.util.DBUtils;
import com.dorsara.dbschema.util.StringUtils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运行时入口
 *
 */
public class DbSchema {


    private static final Logger LOG = LoggerFactory.getLogger(DbSchema.class);

    /**
     * A shared singleton, fetched when the class loads; both startup and showLog use it.
     */
    private static DbVersionService dbVersionService = ClassInfoCache.getSingleton(DbVersionService.class);

    /**
     * Holds the last version record seen in NORMAL or ERROR status; once it is set, showLog stops
     * querying the database.
     */
    private static DbVersion endVersion;

    /**
     * 启动 使用前缀
     */
    public static void startup(String configPrefix) throws DbVersionExecuteException {
        // The prefix has to be set before startup runs, because every ConfigInfo getter puts it in
        // front of its key; a null prefix becomes "".
        ConfigInfo.setPREFIX(configPrefix);
        startup();
    }

    /**
     * 启动
     */
    public static void startup() throws DbVersionExecuteException {
        // validateConfig and initConfig run outside the try, so a configuration error escapes
        // directly and skips errorEnd and the cleanup in finally.
        validateConfig();
        initConfig();
        try {
            // 修改自增长 ID
            try {
                DbVersionDao dbVersionDao = ClassInfoCache.getSingleton(DbVersionDao.class);
                // A failure here is only logged, and startup goes on to the version check.
                dbVersionDao.modifyIncrementId();
            } catch (SQLException e) {
                LOG.error(e.getMessage(), e);
            }

            // Counts failed attempts. With the default limit of 10, the eleventh failure finds i
            // == 10 and throws, so there are 11 attempts with 10 sleeps between them.
            int i = 0;
            while (true) {
                try {
                    DbVersion dbVersion = dbVersionService.check();
                    LOG.info("current db version :{}", dbVersion.getVersion());
                    boolean success = dbVersionService.buildSqlFilesAfter(dbVersion);
                    LOG.info("db schema execute result:{}", success);
                    dbVersionService.end();
                    break;
                } catch (DbVersionIllegalStateException e) {
                    LOG.info(e.getMessage() + ",retry");
                    if (i == ConfigInfo.getIllegalStateRetryNum()) {
                        // This exception is caught by the outer catch below, which calls errorEnd
                        // and rethrows it unchanged.
                        throw new DbVersionExecuteException("retry max times:" + ConfigInfo.getIllegalStateRetryNum() + ",dbVersion");
                    }
                    try {
                        // Converts seconds to milliseconds; the default of 60 seconds gives a
                        // 60000 ms pause. If the sleep is interrupted, the interruption is logged
                        // and the loop carries on.
                        Thread.sleep(ConfigInfo.getDbConnectHeartbeatSeconds() * 1000);
                    } catch (InterruptedException e1) {
                        LOG.error(e1.getMessage(), e1);
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            // Runs for every failure, including a run that used up all its retries, before the
            // exception is rethrown.
            dbVersionService.errorEnd(e.getMessage());
            if (e instanceof DbVersionExecuteException) {
                throw (DbVersionExecuteException) e;
            } else {
                throw new DbVersionExecuteException(e.getMessage(), e);
            }
        } finally {
            dbVersionService.dbLog();
            DbVersionHeartBeatService.shutdown();
            DBUtils.closeConnection();
        }
    }

    /**
     * 查看版本状态
     */
    public static String showLog() {
        try {
            DbVersion dbVersion = null;
            if (endVersion != null) {
                dbVersion = endVersion;
            } else {
                dbVersion = dbVersionService.getDbVersion();
                // Only finished statuses are cached. Any other status is queried again on every
                // call.
                if (DbVersion.Status.NORMAL.equals(dbVersion.getStatus()) || DbVersion.Status.ERROR.equals(dbVersion.getStatus())) {
                    endVersion = dbVersion;
                }
            }
            return "current db version msg:" + dbVersion;
        } catch (SQLException e) {
            // A query failure is returned as text instead of being thrown.
            return "query db exeception:" + e.getMessage();
        }

    }

    private static void initConfig() {
        DBUtils.init();
        SqlVersionHandlerFactory.getSqlVersionHandler();
    }

    private static void validateConfig() {
        if (StringUtils.isBlank(ConfigInfo.getDbHost())) {
            throw new IllegalArgumentException("配置错误:数据库地址不能为空");
        }
        if (StringUtils.isBlank(ConfigInfo.getDbPort())) {
            throw new IllegalArgumentException("配置错误:数据库端口不能为空");
        }
        if (StringUtils.isBlank(ConfigInfo.getDbName())) {
            throw new IllegalArgumentException("配置错误:数据库名称不能为空");
        }
        if (StringUtils.isBlank(ConfigInfo.getDbUsername())) {
            throw new IllegalArgumentException("配置错误:数据库用户名不能为空");
        }
        if (StringUtils.isBlank(ConfigInfo.getJdbcDriver())) {
            throw new IllegalArgumentException("配置错误:数据库JDBC驱动不能为空");
        }
        if (StringUtils.isBlank(ConfigInfo.getSqlDir())) {
            throw new IllegalArgumentException("配置错误:数据库sql文件目录不能为空");
        }
        // A port that is not numeric throws NumberFormatException here. Numbers from 0 to 65535
        // are accepted.
        int port = Integer.parseInt(ConfigInfo.getDbPort());
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException();
        }
    }


}
