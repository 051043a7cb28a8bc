/*
 * Each test writes numbered .sql files into a temporary folder and starts DbSchema in a fresh App
 * whose SQL_DIR names that folder. It then checks the outcome through TestDb: the version row with
 * id 1, any other rows of t_db_version, and the tables the files made. The database is dropped and
 * made again before each test, so nothing carries over.
 */
package com.dorsara.dbschema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DbSchema.startup() against the test database, each start in an App of its own, as each start of
 * an application is a process of its own.
 */
class DbSchemaTest {

    @TempDir
    Path dir;

    @BeforeEach
    void emptyDatabase() throws Exception {
        TestDb.reset();
    }

    private void write(String name, String sql) throws Exception {
        Files.writeString(dir.resolve(name), sql);
    }

    private void start() throws Throwable {
        new App(Map.of("SQL_DIR", dir.toString())).call("DbSchema", "startup");
    }

    /**
     * An empty desc ends the row in a comma, as in "2,0,", and an empty version starts the row
     * with one.
     */
    private static List<String> versionRow() throws Exception {
        return TestDb.sql("SELECT version, status, `desc` FROM t_db_version WHERE id = 1");
    }

    @Test
    void runsTheNewerFilesInVersionOrderAndLogsTheStateFoundByEachStart() throws Throwable {
        write("create_user_1.sql", "CREATE TABLE t_user (id INT PRIMARY KEY);");
        // The first line begins with "--", so ScriptRunner skips it despite its ";", and the ALTER
        // over the next two lines runs as one statement.
        write("add_email_2.sql", "-- a comment; not a statement\nALTER TABLE t_user\n  ADD COLUMN email VARCHAR(64);");
        start();
        assertEquals(List.of("2,0,"), versionRow());
        assertEquals(List.of(), TestDb.sql("SELECT id FROM t_db_version WHERE id <> 1"));

        // run again, version 1 or 2 would fail on what they made
        write("add_age_3.sql", "ALTER TABLE t_user ADD COLUMN age INT;");
        start();
        assertEquals(List.of("3,0,"), versionRow());
        assertEquals(List.of("id,email,age"), TestDb.sql("SELECT GROUP_CONCAT(column_name ORDER BY ordinal_position)"
                + " FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = 't_user'"));
        // The second start added one row, holding the version 2 and status 0 that it found before
        // running add_age_3.
        assertEquals(List.of("2,0"), TestDb.sql("SELECT version, status FROM t_db_version WHERE id <> 1"));
    }

    @Test
    void aFailingFileStopsTheRunAndRunsFirstOnceMended() throws Throwable {
        write("a_1.sql", "CREATE TABLE a (id INT);");
        write("b_2.sql", "INSERT INTO missing VALUES (1);");
        write("c_3.sql", "CREATE TABLE c (id INT);");
        Throwable e = assertThrows(Throwable.class, this::start);
        // The exception is matched by simple name because App loads the library's classes anew, so
        // its exception class differs from any class this test could name.
        assertEquals("DbVersionExecuteException", e.getClass().getSimpleName());
        assertTrue(e.getMessage().contains("b_2.sql"), e.getMessage());
        String row = versionRow().get(0);
        // The failing file's version 2 is kept with status -1, and desc names the file and carries
        // the error about the table missing.
        assertTrue(row.startsWith("2,-1,execute sql file[b_2.sql]") && row.contains("missing"), row);
        // '_' matches one-character names only, which leaves out t_db_version; only a exists,
        // because c_3 never ran.
        assertEquals(List.of("a"), TestDb.sql("SHOW TABLES LIKE '_'"));

        write("b_2.sql", "CREATE TABLE b (id INT);");
        start();
        assertEquals("3,0", versionRow().get(0).substring(0, 3));
        assertEquals(List.of("a", "b", "c"), TestDb.sql("SHOW TABLES LIKE '_'"));
    }

    @Test
    void waitsForALiveBuilderAndTakesOverAStaleOne() throws Throwable {
        write("a_1.sql", "CREATE TABLE IF NOT EXISTS a (id INT);");
        start();
        // showLog shows status 2 as BUILDING. With another builder's mac and a fresh update_time,
        // the row stands for a live build elsewhere.
        String building = "UPDATE t_db_version SET status = 2, building_server_mac = 'other', update_time = ? WHERE id = 1";
        TestDb.sql(building, new Timestamp(System.currentTimeMillis()));
        // One retry and a 2-second heartbeat keep the failing start short.
        App app = new App(Map.of("SQL_DIR", dir.toString(), "ILLEGAL_STATE_RETRY_NUM", "1",
                "DB_CONNECT_HEARTBEAT_SECONDS", "2"));
        long begin = System.currentTimeMillis();
        Throwable e = assertThrows(Throwable.class, () -> app.call("DbSchema", "startup"));
        long took = System.currentTimeMillis() - begin;
        assertEquals("retry max times:1,dbVersion", e.getMessage());
        assertTrue(took >= 2000 && took < 10000, "two tries 2 s apart, took " + took + " ms");
        // Giving up writes status -1 and the same message while leaving version 1.
        assertEquals(List.of("1,-1,retry max times:1,dbVersion"), versionRow());

        write("b_2.sql", "CREATE TABLE b (id INT);");
        // The same row is written again, now with an update_time (2 + 180 + 10) = 192 s old, and
        // this start takes it over to run b_2.
        TestDb.sql(building, new Timestamp(System.currentTimeMillis() - (2 + 180 + 10) * 1000));
        new App(Map.of("SQL_DIR", dir.toString(), "DB_CONNECT_HEARTBEAT_SECONDS", "2")).call("DbSchema", "startup");
        assertEquals("2,0", versionRow().get(0).substring(0, 3));
    }

    @Test
    void aPrefixedStartupUsesTheHandlerThatItsPrefixedSettingNames() throws Throwable {
        write("keep_1.sql", "CREATE TABLE kept (id INT);");
        write("skip_2.sql", "CREATE TABLE skipped (id INT);");
        // The prefix passed to startup makes it read APP1_SQL_DIR and APP1_SQL_VERSION_HANDLER, so
        // KeepFilesHandler drops skip_2.sql and the table skipped is never made.
        new App(Map.of("APP1_SQL_DIR", dir.toString(), "APP1_SQL_VERSION_HANDLER", KeepFilesHandler.class.getName()))
                .call("DbSchema", "startup", "APP1_");
        assertEquals(List.of("kept", "t_db_version"), TestDb.sql("SHOW TABLES"));
    }

    @Test
    void findsTheFilesInAClasspathFolderAndInAJarInNumericOrder() throws Throwable {
        // the settings, APP1_SQL_DIR=cpsqls among them, come from dbschema.properties
        new App(Map.of()).call("DbSchema", "startup", "APP1_");
        // 1, 9, 10 is numeric order; sorted as text, 10 would come before 9.
        assertEquals(List.of("1", "9", "10"), TestDb.sql("SELECT v FROM runs ORDER BY id"));

        // a folder of two names, under the jar's classes folder, beside a file that is not numbered
        TestDb.reset();
        Path jar = dir.resolve("sqls.jar");
        String sqlDir = "db/" + dir.getFileName();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("BOOT-INF/classes/" + sqlDir + "/"));
            out.putNextEntry(new JarEntry("BOOT-INF/classes/" + sqlDir + "/README.md"));
            // The files are written as 10, 1, 9, so the run order can't come from their order in
            // the jar.
            for (String name : List.of("r_10.sql", "r_1.sql", "r_9.sql")) {
                out.putNextEntry(new JarEntry("BOOT-INF/classes/" + sqlDir + "/" + name));
                out.write(Files.readAllBytes(Paths.get(getClass().getResource("/cpsqls/" + name).toURI())));
            }
        }
        // This URL is an extra class path entry for App, so sqlDir resolves inside the jar.
        URL classes = new URL("jar:" + jar.toUri() + "!/BOOT-INF/classes/");
        new App(Map.of("SQL_DIR", sqlDir), classes).call("DbSchema", "startup");
        assertEquals(List.of("1", "9", "10"), TestDb.sql("SELECT v FROM runs ORDER BY id"));
        assertEquals("10,0", versionRow().get(0).substring(0, 4));

        // a file that can't be copied out of the jar ends the start in ERROR, and none is run
        TestDb.reset();
        // The previous start left its copies of the jar's files under java.io.tmpdir, at their
        // path in the jar. Here r_9.sql becomes a folder holding another folder, which a copy that
        // replaces existing files can't overwrite.
        Path copy = Paths.get(System.getProperty("java.io.tmpdir"), "BOOT-INF/classes", sqlDir, "r_9.sql");
        Files.delete(copy);
        Files.createDirectories(copy.resolve("in-the-way"));
        try {
            Throwable e = assertThrows(Throwable.class,
                    () -> new App(Map.of("SQL_DIR", sqlDir), classes).call("DbSchema", "startup"));
            assertEquals("DbVersionExecuteException", e.getClass().getSimpleName());
            assertEquals(List.of(",-1," + e.getMessage()), versionRow());
            assertEquals(List.of("t_db_version"), TestDb.sql("SHOW TABLES"));
        } finally {
            Files.delete(copy.resolve("in-the-way"));
        }
    }

    @Test
    void refusesBlankOrBadSettingsBeforeConnecting() throws Throwable {
        Map<String, String> messages = Map.of("RDS_ADDRESS", "配置错误:数据库地址不能为空",
                "RDS_PORT", "配置错误:数据库端口不能为空",
                "RDS_DB", "配置错误:数据库名称不能为空",
                "RDS_USER", "配置错误:数据库用户名不能为空",
                "JDBC_DRIVER", "配置错误:数据库JDBC驱动不能为空",
                "SQL_DIR", "配置错误:数据库sql文件目录不能为空");
        for (Map.Entry<String, String> blank : messages.entrySet()) {
            // IllegalArgumentException is a JDK class shared by every loader, so matching it by
            // class works here, unlike the library's own exception above.
            Throwable e = assertThrows(IllegalArgumentException.class,
                    () -> new App(Map.of(blank.getKey(), " ")).call("DbSchema", "startup"));
            assertEquals(blank.getValue(), e.getMessage());
        }
        // The letter o in 33o6 makes the port fail to parse as a number.
        assertThrows(NumberFormatException.class, () -> new App(Map.of("RDS_PORT", "33o6")).call("DbSchema", "startup"));
        assertEquals(List.of(), TestDb.sql("SHOW TABLES"));
    }

    @Test
    void showLogKeepsTheStateOnceItIsFinal() throws Throwable {
        start();
        App app = new App(Map.of());
        TestDb.sql("UPDATE t_db_version SET status = 2 WHERE id = 1");
        assertTrue(((String) app.call("DbSchema", "showLog")).startsWith("current db version msg:DbVersion{version='', status=BUILDING,"));
        TestDb.sql("UPDATE t_db_version SET status = -1 WHERE id = 1");
        assertTrue(((String) app.call("DbSchema", "showLog")).contains("status=ERROR"));
        TestDb.sql("UPDATE t_db_version SET status = 0 WHERE id = 1");
        // The App keeps its classes' statics between calls, so once showLog has given ERROR, a
        // later status 0 in the table still shows as ERROR.
        assertTrue(((String) app.call("DbSchema", "showLog")).contains("status=ERROR"));
    }
}
