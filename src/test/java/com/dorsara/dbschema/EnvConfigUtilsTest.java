/*
 * Asks one App's EnvConfigUtils for keys whose names tell which layers set them, with
 * FILE_ENV_AND_D as the only -D setting, so each expected value names the layer that wins. The
 * other checks cover typed reads.
 */
package com.dorsara.dbschema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Settings as EnvConfigUtils reads them when a process starts: dbschema.properties, then the
 * environment (set by the pom), then -D system properties.
 */
class EnvConfigUtilsTest {

    private final App app = new App(Map.of("FILE_ENV_AND_D", "d"));

    private Object env(String method, Object... args) throws Throwable {
        return app.call("util.EnvConfigUtils", method, args);
    }

    @Test
    void laterLayersWinAndValuesAreEvaluated() throws Throwable {
        assertEquals("file", env("getString", "FILE_ONLY"));
        assertEquals("env", env("getString", "FILE_AND_ENV"));
        assertEquals("d", env("getString", "FILE_ENV_AND_D"));
        assertEquals(3600L, env("getLong", "HOUR", 0L));
        assertEquals(true, env("getBoolean", "FLAG"));
        // FILE_ONLY holds "file", which getBoolean reads as false.
        assertEquals(false, env("getBoolean", "FILE_ONLY"));
        // Only NUM_A and NUM_B match the pattern, and their values come back as ints.
        assertEquals(Map.of("NUM_A", 2, "NUM_B", 6), env("getIntByRegex", "NUM_.*"));
    }

    @Test
    void aNumberReadTwiceIsTheSame() throws Throwable {
        assertEquals(8, env("getInt", "COUNT", 5));
        assertEquals(8, env("getInt", "COUNT", 5));
        assertEquals(3600L, env("getLong", "HOUR", 0L));
        assertEquals(3600L, env("getLong", "HOUR", 0L));
    }
}
