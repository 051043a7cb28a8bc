package com.dorsara.dbschema.handler;

import java.io.File;
import java.util.List;

/**
 * 用于处理sql增量文件执行顺序版本的排序逻辑
 */
public interface SqlVersionHandler {

    /**
     * 获取当前版本
     *
     * @return
     */
    String getCurrentVersion();

    /**
     * 获取在此版本后的sql文件
     *
     * @param version
     * @return 以版本号排序
     */
    List<File> getSortSqlFileAfter(String version);

    /**
     * 获取文件版本号
     *
     * @param file
     * @return
     */
    String getFileVersion(File file);

    /**
     * 依据版本号获取sql文件
     *
     * @param version
     * @return 对应版本的sql文件, 不存在时为null
     */
    File findSqlFileByVersion(String version);
}
