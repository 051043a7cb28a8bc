/*
 * Builds the SqlVersionHandler class named by configuration through its no-argument constructor
 * and keeps the first instance that succeeds in a static field for later calls.
 */
package com.dorsara.dbschema.handler;

import com.dorsara.dbschema.config.ConfigInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlVersionHandlerFactory {
    private static final Logger LOG = LoggerFactory.getLogger(SqlVersionHandlerFactory.class);

    private static SqlVersionHandler sqlVersionHandler;

    public static SqlVersionHandler getSqlVersionHandler() {
        if (sqlVersionHandler != null) {
            return sqlVersionHandler;
        }
        String handler = ConfigInfo.getSqlVersionHandler();
        try {
            // Any failure to load, build or cast is logged and yields null, leaving the field
            // unset so the next call tries again.
            return sqlVersionHandler = (SqlVersionHandler) Class.forName(handler).newInstance();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }
}
