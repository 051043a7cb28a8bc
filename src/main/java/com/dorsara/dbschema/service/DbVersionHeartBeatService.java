/*
 * Keeps this server's heartbeat in the version row and tells whether the row's last heartbeat is
 * still fresh. start schedules a task on a shared static pool that calls
 * DbVersionDao.setUpdateTime at once and then every configured number of seconds. isConnecting
 * compares the row's update time against that interval plus a fixed slack. shutdown, or the JVM
 * shutdown hook, stops the pool.
 */
package com.dorsara.dbschema.service;

import com.dorsara.dbschema.config.ConfigInfo;
import com.dorsara.dbschema.dao.DbVersionDao;
import com.dorsara.dbschema.pojo.DbVersion;
import com.dorsara.dbschema.util.ClassInfoCache;

import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库版本信息心跳服务类
 */
public class DbVersionHeartBeatService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbVersionHeartBeatService.class);
    private static ScheduledExecutorService scheduledExecutorService;
    private static DbVersionDao dbVersionDao = ClassInfoCache.getSingleton(DbVersionDao.class);

    static {
        //进程退出时关闭调度线程池
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
                scheduledExecutorService.shutdown();
            }
        }));
    }

    /**
     * 单例获取调度线程池
     *
     * @return 调度线程池
     */
    private static ScheduledExecutorService getScheduledExecutorService() {
        // Builds a new pool after a shutdown, so start still works once the old pool is stopped.
        if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {
            scheduledExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
        }
        return scheduledExecutorService;
    }

    public static void start() {
        getScheduledExecutorService().scheduleAtFixedRate(() -> {
                    try {
                        // Exceptions are caught because scheduleAtFixedRate cancels all later runs
                        // of a task that throws.
                        dbVersionDao.setUpdateTime();
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }, 0,
                ConfigInfo.getDbConnectHeartbeatSeconds(),
                TimeUnit.SECONDS);
    }

    public static void shutdown() {
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
    }

    //根据计划时间是否已过
    public static boolean isConnecting() throws SQLException {
        DbVersion dbVersion = dbVersionDao.getDbVersion();
        // Fresh while updateTime + interval + HEARTBEAT_OFFSET lies in the future: with a
        // 30-second interval, a row updated at time t counts as live until t + 210 seconds.
        if (dbVersion.getUpdateTime().toInstant().plus(ConfigInfo.getDbConnectHeartbeatSeconds() + HEARTBEAT_OFFSET, ChronoUnit.SECONDS).isAfter(Instant.now())) {
            return true;
        }
        return false;
    }

    private static final long HEARTBEAT_OFFSET = 180L;
}
