package com.dorsara.dbschema.cache;

/**
 * 缓存状态
 *
 */
enum Status {

    /**
     * 默认值
     */
    NORMAL,

    /**
     * 更新中
     */
    UPDATING;

}
