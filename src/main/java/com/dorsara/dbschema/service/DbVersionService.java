/*
 * Drives one migration run against the shared version row. check reads or creates the row and
 * refuses to go on while another server's build is in progress with a fresh heartbeat.
 * buildSqlFilesAfter moves the row to PREPARED, starts the heartbeat and runs the pending SQL
 * files in version order. end, errorEnd and dbLog then write the outcome, dbLog using the row that
 * check first read and kept in GlobalUtils.
 */
package com.dorsara.dbschema.service;

import com.dorsara.dbschema.dao.DbVersionDao;
import com.dorsara.dbschema.exception.DbVersionCheckUpdateException;
import com.dorsara.dbschema.exception.DbVersionExecuteException;
import com.dorsara.dbschema.exception.DbVersionIllegalStateException;
import com.dorsara.dbschema.handler.SqlVersionHandler;
import com.dorsara.dbschema.handler.SqlVersionHandlerFactory;
import com.dorsara.dbschema.pojo.DbVersion;
import com.dorsara.dbschema.util.ClassInfoCache;
import com.dorsara.dbschema.util.DBUtils;
import com.dorsara.dbschema.util.GlobalUtils;

import java.io.File;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbVersionService {
    private static final Logger LOG = LoggerFactory.getLogger(DbVersionService.class);
    private DbVersionDao dbVersionDao = ClassInfoCache.getSingleton(DbVersionDao.class);

    public DbVersion check() throws DbVersionCheckUpdateException, DbVersionIllegalStateException {
        DbVersion dbVersion = null;
        try {
            try {
                dbVersion = dbVersionDao.getDbVersion();
                // One retry after three seconds before the row is treated as absent and inserted
                // here.
                if (dbVersion == null) {
                    LOG.warn("no version data,3 seconds retry");
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        LOG.error(e.getMessage(), e);
                    }
                    dbVersion = dbVersionDao.getDbVersion();
                }
                // Stored before any insert below, so on a first run it stays null and dbLog writes
                // nothing.
                GlobalUtils.setOriginalDbVersion(dbVersion);
                if (dbVersion == null) {
                    //之前没有插入,插入初始化数据
                    try {
                        dbVersionDao.insert(dbVersion = DbVersion.getInitDbVersion());
                    } catch (SQLSyntaxErrorException e) {
                        throw new DbVersionCheckUpdateException("init insert version data fail");
                    }
                }
                //DbVersion 状态非正常 抛出异常(已经有服务器在构建)
                if ((DbVersion.Status.BUILDING.equals(dbVersion.getStatus())
                        || DbVersion.Status.PREPARED.equals(dbVersion.getStatus()))
                        && DbVersionHeartBeatService.isConnecting()) {
                    // Reached only when the row is PREPARED or BUILDING and its heartbeat is still
                    // fresh; with a stale heartbeat this server goes on and takes over the build.
                    throw new DbVersionIllegalStateException("wrong status,may be other server is building，version status:{}" + dbVersion.getStatus().name());
                }
                // ERROR does not stop the run; buildSqlFilesAfter puts the file of the recorded
                // version first again.
                if (DbVersion.Status.ERROR.equals(dbVersion.getStatus())) {
                    LOG.warn("last run db-schema error,version:{},cause by:{},last exec error time:{}",
                            dbVersion.getVersion(),
                            dbVersion.getDesc(),
                            dbVersion.getUpdateTime());
                }
                //正常状态
            } catch (SQLSyntaxErrorException e) {
                //表不存在,建表,插入初始化数据
                LOG.warn("may be no table t_db_version,create table and init data...:{}", e.getMessage());
                // A syntax error on reading is taken as a missing table: the table is created, a
                // syntax error from that is logged as the table already existing, and the initial
                // row is inserted.
                try {
                    try {
                        dbVersionDao.createTable();
                    } catch (SQLSyntaxErrorException e1) {
                        //表存在
                        LOG.warn("create version table error:{}", e1.getMessage());
                    }
                    // A syntax error from this insert ends the check with
                    // DbVersionCheckUpdateException instead of going on without a row.
                    dbVersionDao.insert(dbVersion = DbVersion.getInitDbVersion());
                } catch (SQLSyntaxErrorException e1) {
                    //可能有其他服务器正在执行初始化sql
                    throw new DbVersionCheckUpdateException("init version db error, may be other server is building...：" + e1.getMessage());
                }
            }
            return dbVersion;
        } catch (SQLException e) {
            LOG.warn(e.getMessage(), e);
            // Any other SQL failure, including one from isConnecting, is wrapped as
            // DbVersionCheckUpdateException.
            throw new DbVersionCheckUpdateException(e.getMessage(), e);
        }
    }

    public boolean buildSqlFilesAfter(DbVersion startVersion) throws DbVersionExecuteException {
        // Asked for here, not when this service is built, so that startup(prefix) has set the prefix.
        SqlVersionHandler sqlVersionHandler = SqlVersionHandlerFactory.getSqlVersionHandler();
        String version = startVersion.getVersion();
        List<File> sortSqlFiles = sqlVersionHandler.getSortSqlFileAfter(version);
        //对于构建以及异常的状态, 包括versionA对应的修改已经执行过,但是代码又改过
        if (!DbVersion.Status.NORMAL.equals(startVersion.getStatus())) {
            LOG.info("add unmormal status sql file, version:{}", version);

            // For any status but NORMAL the recorded version's own file goes at the head, since
            // getSortSqlFileAfter returns only later versions: a row left BUILDING at 4, with
            // files 4 and 5, runs 4 then 5.
            File currentVersionSqlFile = sqlVersionHandler.findSqlFileByVersion(version);
            if (currentVersionSqlFile == null) {
                //数据库版本文件已经不在项目中
                LOG.info("last non-normal version sql file not exist,version:{}", version);
            } else {
                LinkedList<File> linkedSqlFiles;
                // addFirst needs a LinkedList, so any other list is copied into one.
                if (sortSqlFiles instanceof LinkedList) {
                    linkedSqlFiles = (LinkedList<File>) sortSqlFiles;
                } else {
                    linkedSqlFiles = new LinkedList<>(sortSqlFiles);
                }
                linkedSqlFiles.addFirst(currentVersionSqlFile);
                sortSqlFiles = linkedSqlFiles;
            }
        }
        LOG.info("execute sql file size:{}", sortSqlFiles != null ? sortSqlFiles.size() : 0);

        // No file to run, or a failed move to PREPARED, ends the build early without starting the
        // heartbeat; the method still returns true.
        if (sortSqlFiles.size() == 0
                //将数据库全局version状态置为准备中
                || !dbVersionDao.forceExec(dbVersionDao::setPreparedStatus)) {
            //状态转换失败
            //TODO 是否需要检查状态是正常状态
            LOG.info("no execute sql file or convert status to PREPARED status error!!!");
            return true;
        }
        //service起一子线程更新属于自己的update_time,作为心跳
        DbVersionHeartBeatService.start();
        //执行sql ddl语句
        Iterator<File> iterator = sortSqlFiles.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            LOG.info("execute sql file:{}", file.getName());
            //更新数据库版本及相关信息
            dbVersionDao.forceExec(() -> dbVersionDao.updateBuildingStatus(sqlVersionHandler.getFileVersion(file)));
            try {
                DBUtils.executeSqlFile(file);
            } catch (Exception e) {
                // The first failing file stops the loop, and later files are not run.
                throw new DbVersionExecuteException(String.format("execute sql file[%1$s] error:{%2$s}", file.getName(), e.getMessage()));
            }
        }
        return true;
    }

    /**
     * 因为什么原因,导致这次db_schema错误退出
     *
     * @param msg
     */
    public void errorEnd(String msg) {
        // Writes msg through setErrorStatus; check later logs the row's desc as the cause of an
        // ERROR status.
        dbVersionDao.forceExec(() -> dbVersionDao.setErrorStatus(msg));
    }

    public void end() {
        // Moves the row from its building state back to normal once all files have run.
        dbVersionDao.forceExec(() -> dbVersionDao.convertBuilding2NormalStatus());
    }

    public void dbLog() {
        DbVersion originalDbVersion = GlobalUtils.getOriginalDbVersion();
        if (originalDbVersion == null) {
            return;
        }
        // Logs the row as it stood when check first read it, before this run changed it.
        dbVersionDao.forceExec(() -> dbVersionDao.insertLog(originalDbVersion));
    }

    public DbVersion getDbVersion() throws SQLException {
        return dbVersionDao.getDbVersion();
    }
}
