/*
 * The DAO runs in the test's own loader against an emptied database. forceExec is expected to
 * create and seed t_db_version, then rerun getDbVersion, giving an empty version in NORMAL. The
 * shared connection is closed afterwards.
 */
package com.dorsara.dbschema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorsara.dbschema.dao.DbVersionDao;
import com.dorsara.dbschema.pojo.DbVersion;
import com.dorsara.dbschema.util.DBUtils;

import org.junit.jupiter.api.Test;

class DbVersionDaoTest {

    @Test
    void forceExecCreatesAndSeedsAMissingVersionTableThenRunsTheCallAgain() throws Exception {
        TestDb.reset();
        DbVersionDao dao = new DbVersionDao();
        try {
            DbVersion version = dao.forceExec(dao::getDbVersion);
            assertEquals("," + DbVersion.Status.NORMAL, version.getVersion() + "," + version.getStatus());
        } finally {
            DBUtils.closeConnection();
        }
    }
}
