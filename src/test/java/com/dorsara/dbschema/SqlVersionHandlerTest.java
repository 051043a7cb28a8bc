/*
 * Points ConfigInfo's static SQL_DIR at a temporary folder of five files and checks how
 * DefaultSqlVersionHandlerImpl lists, filters and looks up versions there. The setting is cleared
 * at the end because it outlives the test.
 */
package com.dorsara.dbschema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorsara.dbschema.config.ConfigInfo;
import com.dorsara.dbschema.handler.DefaultSqlVersionHandlerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlVersionHandlerTest {

    private static List<String> names(List<File> files) {
        return files.stream().map(File::getName).collect(Collectors.toList());
    }

    @Test
    void aFolderOnDiskSortsNumericallyKeepsNewerVersionsAndFindsExactOnes(@TempDir Path dir) throws Exception {
        for (String name : List.of("a_10.sql", "a_9.sql", "b_1.sql", "v2_3.sql", "notes_4.txt")) {
            Files.writeString(dir.resolve(name), "");
        }
        ConfigInfo.setSqlDir(dir.toString());
        DefaultSqlVersionHandlerImpl handler = new DefaultSqlVersionHandlerImpl();
        // Three of the five names are listed, ordered by their numbers 1, 9, 10 rather than as
        // text, where a_10 would come before a_9.
        assertEquals(List.of("b_1.sql", "a_9.sql", "a_10.sql"), names(handler.getSortSqlFileAfter("")));
        assertEquals(List.of("a_10.sql"), names(handler.getSortSqlFileAfter("9")));
        assertEquals("10", handler.getCurrentVersion());
        assertEquals("a_9.sql", handler.findSqlFileByVersion("9").getName());
        // "09" finds no file, though it equals 9 as a number.
        assertNull(handler.findSqlFileByVersion("09"));
        ConfigInfo.setSqlDir(null);
    }
}
