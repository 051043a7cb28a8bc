/*
 * Reads and updates a status row with id 1 in t_db_version, which holds a schema version, a status
 * code, the identity of the server acting on it, a description and an update time. Each method
 * builds its SQL by filling column names from DbColumn into a format string, gets a connection
 * from DBUtils.getConn(), runs one statement, and closes that statement in a finally block; the
 * connection itself is not closed here. Status changes (prepared, building, normal, error) are
 * UPDATEs on row 1 that return true only when exactly one row changed. forceExec wraps any of
 * these calls and, on a SQLSyntaxErrorException, creates the table, seeds row 1 and runs the call
 * once more.
 */
package com.dorsara.dbschema.dao;

import com.dorsara.dbschema.config.ConfigInfo;
import com.dorsara.dbschema.pojo.DbVersion;
import com.dorsara.dbschema.pojo.DbVersion.DbColumn;
import com.dorsara.dbschema.util.DBUtils;
import com.dorsara.dbschema.util.GlobalUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbVersionDao {
    private static final Logger LOG = LoggerFactory.getLogger(DbVersionDao.class);
    /**
     * Id of the single status row.
     */
    public static final int CURRENT_VERSION_ID = 1;

    private Connection getConn() {
        return DBUtils.getConn();
    }

    /**
     * Maps row 1 onto a new DbVersion, or returns null when no row has that id. The stored integer
     * status is turned back into the enum through Status.valueOf(int). The result set is not
     * closed explicitly; under JDBC, closing the statement in the finally block also closes it.
     */
    public DbVersion getDbVersion() throws SQLException {
        DbVersion dbVersion = null;
        String sql = String.format("SELECT * FROM t_db_version where `%1$s`=" + CURRENT_VERSION_ID, DbColumn.ID);
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConn().prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()){
                dbVersion = new DbVersion();
                dbVersion.setId(resultSet.getInt(DbColumn.ID));
                dbVersion.setVersion(resultSet.getString(DbColumn.VERSION));
                dbVersion.setStatus(DbVersion.Status.valueOf(resultSet.getInt(DbColumn.STATUS)));
                dbVersion.setBuildingServerMac(resultSet.getString(DbColumn.BUILDING_SERVER_MAC));
                dbVersion.setDesc(resultSet.getString(DbColumn.DESC));
                dbVersion.setUpdateTime(resultSet.getTimestamp(DbColumn.UPDATE_TIME));
            }

            return dbVersion;
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }


    /**
     * Makes the id column AUTO_INCREMENT so that insertLog, which omits the id, can add rows. The
     * returned value is execute()'s flag, which is true only when the first result is a result
     * set; for this ALTER it is false even on success.
     */
    public boolean modifyIncrementId() throws SQLException {
        String sql = "ALTER TABLE `t_db_version` MODIFY COLUMN `id`  int(11) AUTO_INCREMENT ";
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConn().prepareStatement(sql);
            return preparedStatement.execute();
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }

    /**
     * Creates the table with id as an AUTO_INCREMENT primary key and every other column nullable.
     * It returns true whenever no exception occurs; if the table already exists, the CREATE fails
     * and its SQLException reaches the caller. The PRIMARY KEY clause names `id` literally instead
     * of using DbColumn.ID.
     */
    public boolean createTable() throws SQLException {
        String createSql = String.format("CREATE TABLE t_db_version (  `%1$s` INT(11) AUTO_INCREMENT,  "
                + "`%2$s` VARCHAR(255) DEFAULT NULL,  `%3$s` INT(11) DEFAULT NULL,  "
                + "`%4$s` VARCHAR(255) DEFAULT NULL,  `%5$s` VARCHAR(255) DEFAULT NULL,  "
                + "`%6$s` DATETIME DEFAULT NULL,  PRIMARY KEY (`id`))",
                DbColumn.ID,
                DbColumn.VERSION,
                DbColumn.STATUS,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.DESC,
                DbColumn.UPDATE_TIME);
        PreparedStatement createStmt = null;
        try {
            createStmt = getConn().prepareStatement(createSql);
            createStmt.execute();
        } finally {
            if (createStmt != null) {
                createStmt.close();
            }
        }

        return true;
    }

    /**
     * Writes the status row with its id fixed to CURRENT_VERSION_ID and leaves desc NULL. Because
     * id is the primary key, calling this when row 1 already exists fails with a duplicate-key
     * SQLException. dbVersion and its status must be non-null, since getVal() is called on the
     * status.
     */
    public boolean insert(DbVersion dbVersion) throws SQLException {
        String sql = String.format("insert into t_db_version(`%1$s`,`%2$s`,`%3$s`,`%4$s`,`%5$s`)"
                        + " values(" + CURRENT_VERSION_ID + ",?,?,?,?)",
                DbColumn.ID,
                DbColumn.VERSION,
                DbColumn.STATUS,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.UPDATE_TIME);
        PreparedStatement insertStmt = null;
        try {
            insertStmt = getConn().prepareStatement(sql);
            insertStmt.setString(1, dbVersion.getVersion());
            insertStmt.setInt(2, dbVersion.getStatus().getVal());
            insertStmt.setString(3, dbVersion.getBuildingServerMac());
            // The update time comes from the clock at insert time; any time held in dbVersion is
            // ignored.
            insertStmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            insertStmt.execute();
        } finally {
            if (insertStmt != null) {
                insertStmt.close();
            }
        }

        return true;
    }

    /**
     * Adds a row with no id column, so the database assigns the next AUTO_INCREMENT id and these
     * rows build up next to row 1 without touching it. Unlike insert, it stores the argument's own
     * update time and desc, so getUpdateTime() must be non-null.
     */
    public boolean insertLog(DbVersion dbVersionLog) throws SQLException {
        String sql = String.format("insert into t_db_version(`%1$s`,`%2$s`,`%3$s`,`%4$s`,`%5$s`)"
                        + " values(?,?,?,?,?)",
                DbColumn.VERSION,
                DbColumn.STATUS,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.UPDATE_TIME,
                DbColumn.DESC);
        PreparedStatement insertStmt = null;
        try {
            insertStmt = getConn().prepareStatement(sql);
            insertStmt.setString(1, dbVersionLog.getVersion());
            insertStmt.setInt(2, dbVersionLog.getStatus().getVal());
            insertStmt.setString(3, dbVersionLog.getBuildingServerMac());
            insertStmt.setTimestamp(4, new Timestamp(dbVersionLog.getUpdateTime().getTime()));
            insertStmt.setString(5, dbVersionLog.getDesc());
            insertStmt.execute();
        } finally {
            if (insertStmt != null) {
                insertStmt.close();
            }
        }

        return true;
    }

    public boolean setPreparedStatus() throws SQLException {
        //将数据库版本的状态置为 准备中
        String sql = String.format("UPDATE t_db_version SET `%1$s`=" + DbVersion.Status.PREPARED.getVal() + ",`%2$s`=?,`%3$s`=?,`%4$s`=\"\" "
                        + "WHERE `%5$s`=" + CURRENT_VERSION_ID,
                DbColumn.STATUS,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.UPDATE_TIME,
                DbColumn.DESC,
                DbColumn.ID);
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConn().prepareStatement(sql);
            preparedStatement.setString(1, GlobalUtils.getServerIdentify());
            preparedStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

            // Returns false when row 1 does not exist, because zero rows are updated.
            return preparedStatement.executeUpdate() == 1;
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }

    /**
     * Moves row 1 from NORMAL to PREPARED. Because status is also tested in the WHERE clause, the
     * UPDATE matches only while the row is still NORMAL. For example, if the row is BUILDING, or
     * another call has already made it PREPARED, zero rows change and the method returns false.
     * desc is left as it was.
     */
    public boolean convertNormal2PreparedStatus() throws SQLException {
        // %1$s is used twice, once in SET and once in WHERE; both refer to the status column.
        String sql = String.format("UPDATE t_db_version SET `%1$s`=" + DbVersion.Status.PREPARED.getVal() + ",`%2$s`=?,`%3$s`=? "
                        + "WHERE `%4$s`=" + CURRENT_VERSION_ID + " AND `%1$s`="
                        + DbVersion.Status.NORMAL.getVal(),
                DbColumn.STATUS,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.UPDATE_TIME,
                DbColumn.ID);
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConn().prepareStatement(sql);
            preparedStatement.setString(1, GlobalUtils.getServerIdentify());
            preparedStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

            return preparedStatement.executeUpdate() == 1;
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }

    /**
     * Same guarded step as convertNormal2PreparedStatus, but the row moves to PREPARED only from
     * ERROR, so a later call in any other state returns false.
     */
    public boolean convertError2PreparedStatus() throws SQLException {
        String sql = String.format("UPDATE t_db_version SET `%1$s`=" + DbVersion.Status.PREPARED.getVal() + ",`%2$s`=?,`%3$s`=? "
                        + "WHERE `%4$s`=" + CURRENT_VERSION_ID + " AND `%1$s`="
                        + DbVersion.Status.ERROR.getVal(),
                DbColumn.STATUS,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.UPDATE_TIME,
                DbColumn.ID);
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConn().prepareStatement(sql);
            preparedStatement.setString(1, GlobalUtils.getServerIdentify());
            preparedStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

            return preparedStatement.executeUpdate() == 1;
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }

    /**
     * Sets row 1 to BUILDING from any state and stores the given version and this server's
     * identity. It does not clear desc.
     */
    public boolean updateBuildingStatus(String version) throws SQLException {
        String sql = String.format("UPDATE t_db_version SET `%1$s`=" + DbVersion.Status.BUILDING.getVal() + ",`%2$s`=?,`%3$s`=?,`%4$s`=? "
                        + "WHERE " + " `%5$s`=" + CURRENT_VERSION_ID,
                DbColumn.STATUS,
                DbColumn.VERSION,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.UPDATE_TIME,
                DbColumn.ID);
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConn().prepareStatement(sql);
            preparedStatement.setString(1, version);
            preparedStatement.setString(2, GlobalUtils.getServerIdentify());
            preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            return 1 == preparedStatement.executeUpdate();
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }

    /**
     * Sets row 1 to NORMAL and copies in ConfigInfo.getNewestVersion(). The WHERE clause tests
     * only the id, so this change is made from any current status, not only from BUILDING.
     */
    public boolean convertBuilding2NormalStatus() throws SQLException {
        String sql = String.format("UPDATE t_db_version SET `%1$s`=" + DbVersion.Status.NORMAL.getVal() + ",`%2$s`=?,`%3$s`=?,`%4$s`=? "
                        + "WHERE `%5$s`=" + CURRENT_VERSION_ID,
                DbColumn.STATUS,
                DbColumn.VERSION,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.UPDATE_TIME,
                DbColumn.ID);
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConn().prepareStatement(sql);
            preparedStatement.setString(1, ConfigInfo.getNewestVersion());
            preparedStatement.setString(2, GlobalUtils.getServerIdentify());
            preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            return 1 == preparedStatement.executeUpdate();
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }

    /**
     * Sets row 1 to ERROR and stores desc with this server's identity and the current time. The
     * status column name is written directly in the SQL rather than taken from DbColumn.
     */
    public boolean setErrorStatus(String desc) throws SQLException {
        String sql = String.format("UPDATE t_db_version SET  `status`=" + DbVersion.Status.ERROR.getVal()
                        + ",`%1$s`=?,`%2$s`=?,`%3$s`=? "
                        + " WHERE `%4$s`=" + CURRENT_VERSION_ID,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.DESC,
                DbColumn.UPDATE_TIME,
                DbColumn.ID);
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConn().prepareStatement(sql);
            preparedStatement.setString(1, GlobalUtils.getServerIdentify());
            preparedStatement.setString(2, desc);
            preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            return 1 == preparedStatement.executeUpdate();
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }


    /**
     * Refreshes the update time and server identity on row 1 and leaves the status unchanged. It
     * returns false only when row 1 is missing.
     */
    public boolean setUpdateTime() throws SQLException {
        String sql = String.format("UPDATE t_db_version SET `%1$s`=?,`%2$s`=? where `%3$s`=" + CURRENT_VERSION_ID,
                DbColumn.UPDATE_TIME,
                DbColumn.BUILDING_SERVER_MAC,
                DbColumn.ID);
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConn().prepareStatement(sql);
            preparedStatement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            preparedStatement.setString(2, GlobalUtils.getServerIdentify());
            return 1 == preparedStatement.executeUpdate();
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }

    /**
     * Lets forceExec accept a lambda that calls the DAO methods above, all of which throw the
     * checked SQLException.
     */
    @FunctionalInterface
    public interface SqlRunner<T> {
        T run() throws SQLException;
    }

    /**
     * Runs fn and returns its result. Every exception on the first attempt is caught and logged.
     * Only a SQLSyntaxErrorException leads to the create, seed and retry path; any other failure
     * returns null. A null result therefore cannot be told apart from a call that really returned
     * null. Example: forceExec(dao::getDbVersion) on a missing table gets a syntax error, creates
     * the table, inserts the initial row, and the retry returns that new row.
     */
    public <T> T forceExec(SqlRunner<T> fn) {
        try {
            return fn.run();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            // a syntax error means the version table is missing: create it, seed it and retry once
            if (e instanceof SQLSyntaxErrorException) {
                try {
                    // A failure here, such as the table already existing, is only logged, so the
                    // seed insert and the retry still run.
                    createTable();
                } catch (SQLException e1) {
                    LOG.warn(e1.getMessage(), e1);
                }

                try {
                    // If row 1 is already present, this fails on the duplicate primary key and is
                    // only logged.
                    insert(DbVersion.getInitDbVersion());
                } catch (SQLException e1) {
                    LOG.warn(e1.getMessage(), e1);
                }

                try {
                    // The retry catches only SQLException, so a RuntimeException thrown on the
                    // second attempt reaches the caller, whereas the first attempt catches every
                    // Exception.
                    return fn.run();
                } catch (SQLException e1) {
                    LOG.error(e1.getMessage(), e1);
                }
            }
        }

        // Reached after any exception other than a syntax error, and after a retry that also
        // failed.
        return null;
    }
}
