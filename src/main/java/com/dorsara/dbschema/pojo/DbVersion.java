/*
 * Holds one row of the database version table and the codes for its build states. DbColumn names
 * the table's columns, and Status maps each state to the integer stored for it and back. The two
 * factory methods build the row values written when the table is first filled and when a build
 * ends. Both use the same id, DbVersionDao.CURRENT_VERSION_ID, and stamp the row with this
 * server's identity.
 */
package com.dorsara.dbschema.pojo;

import com.dorsara.dbschema.config.ConfigInfo;
import com.dorsara.dbschema.dao.DbVersionDao;
import com.dorsara.dbschema.util.GlobalUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * 数据库版本信息实体
 */
public class DbVersion {
    /**
     * Column names as written in the table, one for each field below.
     */
    public interface DbColumn {
        String ID = "id";
        String VERSION = "version";
        String STATUS = "status";
        String BUILDING_SERVER_MAC = "building_server_mac";
        String DESC = "desc";
        String UPDATE_TIME = "update_time";
    }

    private int id;
    private String version;
    private Status status;
    private String buildingServerMac;
    private String desc;
    private Date updateTime;

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBuildingServerMac() {
        return buildingServerMac;
    }

    public void setBuildingServerMac(String buildingServerMac) {
        this.buildingServerMac = buildingServerMac;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "DbVersion{" +
                "version='" + version + '\'' +
                ", status=" + status +
                ", buildingServerMac='" + buildingServerMac + '\'' +
                ", desc='" + desc + '\'' +
                ", updateTime=" + updateTime +
                ", id=" + id +
                '}';
    }

    /**
     * Each constant carries the integer stored in the status column; ERROR uses -1.
     */
    public enum Status {
        NORMAL(0),
        PREPARED(1),
        BUILDING(2),
        ERROR(-1);
        int val;

        Status(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        /**
         * Filled once in the static block from values(), so every constant can be found by its
         * code.
         */
        private static final Map<Integer, Status> valMap;

        static {
            valMap = new HashMap<>();
            Stream.of(Status.values()).forEach(e -> valMap.put(e.val, e));
        }

        /**
         * Overloads the enum's own valueOf(String) and looks up by stored code; a code with no
         * constant, such as 5, returns null.
         */
        public static Status valueOf(int val) {
            return valMap.get(val);
        }
    }

    /**
     * 获取初始化db version 信息对象
     *
     * @return 初始化db version 信息对象
     */
    public static DbVersion getInitDbVersion() {
        DbVersion initDbVersion = new DbVersion();
        initDbVersion.setId(DbVersionDao.CURRENT_VERSION_ID);
        // The default handler's getSortSqlFileAfter returns every file for an empty version, so a
        // row built from here runs all SQL files; no updateTime is set, unlike
        // getBuildEndDbVersion.
        initDbVersion.setVersion("");
        initDbVersion.setBuildingServerMac(GlobalUtils.getServerIdentify());
        initDbVersion.setStatus(DbVersion.Status.NORMAL);
        return initDbVersion;
    }

    /**
     * 获取版本构建结束对象
     *
     * @return 版本构建结束对象
     */
    public static DbVersion getBuildEndDbVersion() {
        DbVersion buildEndDbVersion = new DbVersion();
        buildEndDbVersion.setId(DbVersionDao.CURRENT_VERSION_ID);
        // Records the newest version from configuration as built and stamps the moment the build
        // ended.
        buildEndDbVersion.setVersion(ConfigInfo.getNewestVersion());
        buildEndDbVersion.setBuildingServerMac(GlobalUtils.getServerIdentify());
        buildEndDbVersion.setStatus(DbVersion.Status.NORMAL);
        buildEndDbVersion.setUpdateTime(new Date());
        return buildEndDbVersion;
    }
}
