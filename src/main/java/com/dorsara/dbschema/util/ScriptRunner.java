package com.dorsara.dbschema.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the statements of an SQL script on one connection. A statement ends at a line ending with
 * ";"; lines starting with "--" are comments. The connection's auto-commit is set back as it was
 * found, because the version updates of DbVersionDao share the connection.
 */
public class ScriptRunner {
    private static final Logger LOG = LoggerFactory.getLogger(ScriptRunner.class);

    private final Connection connection;

    private final boolean autoCommit;

    private final boolean stopOnError;

    /**
     * The connection may be null, as when connecting failed; running a script then fails.
     */
    public ScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError) {
        this.connection = connection;
        this.autoCommit = autoCommit;
        this.stopOnError = stopOnError;
    }

    /**
     * Without auto-commit the script is committed at its end, or rolled back when a statement
     * fails and stopOnError throws it.
     */
    public void runScript(Reader reader) throws IOException, SQLException {
        boolean originalAutoCommit = connection.getAutoCommit();
        try {
            connection.setAutoCommit(autoCommit);
            BufferedReader lineReader = new BufferedReader(reader);
            StringBuilder command = new StringBuilder();
            String line;
            while ((line = lineReader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.startsWith("--")) {
                    continue;
                }
                if (trimmed.endsWith(";")) {
                    command.append(trimmed, 0, trimmed.length() - 1);
                    execute(command.toString());
                    command.setLength(0);
                } else {
                    command.append(line).append('\n');
                }
            }
            execute(command.toString());
            if (!autoCommit) {
                connection.commit();
            }
        } catch (SQLException e) {
            if (!autoCommit) {
                connection.rollback();
            }
            throw e;
        } finally {
            connection.setAutoCommit(originalAutoCommit);
        }
    }

    private void execute(String sql) throws SQLException {
        if (StringUtils.isBlank(sql)) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            if (stopOnError) {
                throw e;
            }
            LOG.error("execute sql error:{},{}", sql, e.getMessage());
        }
    }
}
