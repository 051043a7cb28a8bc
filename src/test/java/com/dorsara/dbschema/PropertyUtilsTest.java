/*
 * Empties the database, loads the tb_config schema into the config database and inserts rows for
 * shop and for another app. It then reads keys through PropertyUtils in the test's own loader:
 * table rows first, then the environment, then the default. Last, it changes a row and waits for
 * the reload to show the change.
 */
package com.dorsara.dbschema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorsara.dbschema.util.DbConfigUtils;
import com.dorsara.dbschema.util.PropertyUtils;
import com.dorsara.dbschema.util.ScriptRunner;
import com.mysql.cj.jdbc.JdbcConnection;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * PropertyUtils over the shipped tb_config schema, in the config database that the CONFIG_DB_*
 * keys of the tests' dbschema.properties name, for APP_ID shop.
 */
class PropertyUtilsTest {

    @Test
    void readsTheAppsRowsThenTheEnvironmentAndReloadsExpiredRows() throws Exception {
        TestDb.reset();
        try (Connection conn = TestDb.connect(TestDb.SETTINGS.getProperty("CONFIG_DB_NAME"))) {
            // Auto-commit and stop-on-error are both on, so each statement is kept and a bad one
            // fails the test.
            new ScriptRunner(conn, true, true).runScript(new InputStreamReader(getClass().getResourceAsStream("/tb_config.sql")));
        }
        // The other app's POOL_SIZE of 99 must never be seen; shop's POOL_SIZE row, with 1 in its
        // last column, is the one changed later.
        for (Object[] row : new Object[][]{{"shop", "POOL_SIZE", "16", 1}, {"shop", "GREETING", "hello", 0},
                {"other", "POOL_SIZE", "99", 30}, {"shop", "BAD_INT", "x1", 0}}) {
            TestDb.sql("INSERT INTO tb_config VALUES (?, ?, ?, ?)", row);
        }
        assertEquals(16, PropertyUtils.getInt("POOL_SIZE"));
        assertEquals("hello", PropertyUtils.getString("GREETING"));
        assertEquals("from-env", PropertyUtils.getString("ENV_ONLY", "dflt"));
        assertEquals("dflt", PropertyUtils.getString("NOWHERE", "dflt"));
        // x1 is not a number, so the default 7 comes back.
        assertEquals(7, PropertyUtils.getInt("BAD_INT", 7));
        // NUM_A has no row, so the environment's 2 stands, and each lookup closed its statement
        assertEquals(2, PropertyUtils.getInt("NUM_A"));
        assertEquals(Map.of("NUM_A", 2), PropertyUtils.getIntByRegex("NUM_A"));
        Field connection = DbConfigUtils.class.getDeclaredField("connection");
        connection.setAccessible(true);
        // The count is read through the MySQL driver's own connection type, since Connection has
        // no such count.
        assertEquals(0, ((Connection) connection.get(null)).unwrap(JdbcConnection.class).getActiveStatementCount());

        TestDb.sql("UPDATE tb_config SET c_value = '20' WHERE c_appid = 'shop' AND c_key = 'POOL_SIZE'");
        TimeUnit.MILLISECONDS.sleep(2100);
        // The first read after expiry may still give 16, so the loop waits up to 5 s for 20.
        PropertyUtils.getInt("POOL_SIZE");
        long deadline = System.currentTimeMillis() + 5000;
        while (PropertyUtils.getInt("POOL_SIZE") != 20 && System.currentTimeMillis() < deadline) {
            TimeUnit.MILLISECONDS.sleep(50);
        }
        assertEquals(20, PropertyUtils.getInt("POOL_SIZE"));
    }
}
