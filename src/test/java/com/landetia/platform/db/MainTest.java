/*
 * Runs Main.doMain end to end against live PostgreSQL and MariaDB databases. Console output is
 * checked through OutputCaptureExtension and database state through plain JDBC. Tests that assert
 * on a database first reset it by dropping the platform schema and the change-log tables, so test
 * order does not matter.
 */
package com.landetia.platform.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.args4j.CmdLineException;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Runs Main as its main method does, against the servers and users that .ci/run sets up.
 */
@ExtendWith(OutputCaptureExtension.class)
class MainTest {
    /**
     * Connection details plus the change-log table name in the case each test expects. reset and
     * changeSets splice that name into SQL unquoted.
     */
    private record Database(String url, String user, String password, String changeLogTable) {
    }

    private static final Database POSTGRESQL = new Database("jdbc:postgresql://localhost:5432/vsp_v1", "vsp_user", "vsp_password", "databasechangelog");
    /**
     * This is the same server as POSTGRESQL but with another database and user, so a test can
     * prove that a run touched one database and not the other.
     */
    private static final Database POSTGRESQL_TEST = new Database("jdbc:postgresql://localhost:5432/vsp_test", "vsp_test_user", "vsp_test_password", "databasechangelog");
    private static final Database MARIADB = new Database("jdbc:mariadb://localhost:3306/vsp_v1", "vsp_user", "vsp_password", "DATABASECHANGELOG");

    @Test
    void helpPrintsUsage(CapturedOutput output) throws Exception {
        new Main().doMain(new String[] {"--help"});
        assertThat(output.getOut()).contains("--vendor VAL", "Prints this message");
    }

    @Test
    void infoListsVendorsAndMigratesNothing(CapturedOutput output) throws Exception {
        new Main().doMain(new String[] {"--info"});
        // --info must stop after listing vendors, and the missing start message shows that no
        // migration began.
        assertThat(output.getOut()).contains("VSP platform database initialiser.", "Supported database vendors:", "postgresql", "mariadb")
                .doesNotContain("Starting migration process");
    }

    @Test
    void badOptionsFailToParse(CapturedOutput output) {
        // An unknown option, a non-numeric port and an unresolvable host must each fail as a
        // CmdLineException, so the host is checked during parsing, before any connection.
        for (String[] args : new String[][] {{"--bogus"}, {"--port", "abc"}, {"--server", "no.such.host.invalid"}}) {
            assertThrows(CmdLineException.class, () -> new Main().doMain(args));
        }
        // After a parse failure the usage goes to standard error, and the launch line appears on
        // one of the two streams.
        assertThat(output.getErr()).contains("--vendor VAL");
        assertThat(output).contains("java -jar platform-database-initialiser.jar [options...]");
    }

    @Test
    void defaultsMigratePostgresqlOnce(CapturedOutput output) throws Exception {
        reset(POSTGRESQL);
        // A second identical run still leaves one change-set row, so an applied change set is not
        // applied again.
        new Main().doMain(new String[] {"--password", POSTGRESQL.password()});
        new Main().doMain(new String[] {"--password", POSTGRESQL.password()});
        assertThat(output).contains("Starting migration process", "Migration completed");
        assertThat(schemaExists(POSTGRESQL)).isTrue();
        assertThat(changeSets(POSTGRESQL)).containsExactly("create-schema");
    }

    @Test
    void connectionOptionsChooseTheDatabase() throws Exception {
        reset(POSTGRESQL);
        reset(POSTGRESQL_TEST);
        // Explicit server, port, user and database send the migration to vsp_test only.
        new Main().doMain(new String[] {"--server", "127.0.0.1", "--port", "5432", "--user", POSTGRESQL_TEST.user(),
                "--password", POSTGRESQL_TEST.password(), "--database", "vsp_test"});
        assertThat(schemaExists(POSTGRESQL_TEST)).isTrue();
        assertThat(changeSets(POSTGRESQL_TEST)).containsExactly("create-schema");
        assertThat(schemaExists(POSTGRESQL)).isFalse();
    }

    @Test
    void mariadbVendorMigratesMariadb() throws Exception {
        reset(MARIADB);
        // A mixed-case vendor name is accepted and selects MariaDB on port 3306.
        new Main().doMain(new String[] {"--vendor", "MariaDB", "--port", "3306", "--password", MARIADB.password()});
        assertThat(schemaExists(MARIADB)).isTrue();
        assertThat(changeSets(MARIADB)).containsExactly("create-schema");
    }

    @Test
    void changeLogOptionReplacesTheDefault(@TempDir Path dir) throws Exception {
        final Path changeLog = Files.writeString(dir.resolve("own.yaml"), """
                databaseChangeLog:
                  - changeSet:
                      id: own
                      author: test
                      changes:
                        - sql:
                            sql: SELECT 1
                """);
        reset(POSTGRESQL);
        // The file is passed as a file: URI. Its change set is the only one recorded, and
        // create-schema never runs.
        new Main().doMain(new String[] {"--password", POSTGRESQL.password(), "--change-log", changeLog.toUri().toString()});
        assertThat(changeSets(POSTGRESQL)).containsExactly("own");
        assertThat(schemaExists(POSTGRESQL)).isFalse();
    }

    @Test
    void dataSourceUrlOverridesServerPortDatabaseAndVendor() throws Exception {
        reset(POSTGRESQL);
        reset(POSTGRESQL_TEST);
        // Port 1, database vsp_v1 and vendor nope would each fail or hit the wrong database, so
        // success on vsp_test shows that the URL overrides all three.
        new Main().doMain(new String[] {"--spring.datasource.url=" + POSTGRESQL_TEST.url(), "--user", POSTGRESQL_TEST.user(),
                "--password", POSTGRESQL_TEST.password(), "--port", "1", "--database", "vsp_v1", "--vendor", "nope"});
        assertThat(changeSets(POSTGRESQL_TEST)).containsExactly("create-schema");
        assertThat(schemaExists(POSTGRESQL)).isFalse();
    }

    @Test
    void failedRunsThrow(CapturedOutput output) {
        // A wrong password, a port with no server and an unsupported vendor each make doMain throw
        // and log the message asserted below.
        for (String[] args : new String[][] {{"--password", "wrong"}, {"--password", POSTGRESQL.password(), "--port", "1"},
                {"--password", POSTGRESQL.password(), "--vendor", "oracle"}}) {
            assertThrows(Exception.class, () -> new Main().doMain(args));
        }
        assertThat(output).contains("Error running application");
    }

    private static void reset(final Database database) throws SQLException {
        run(database, "DROP SCHEMA IF EXISTS platform");
        // For MariaDB this names DATABASECHANGELOG and DATABASECHANGELOGLOCK, and IF EXISTS lets a
        // fresh database pass.
        run(database, "DROP TABLE IF EXISTS " + database.changeLogTable() + ", " + database.changeLogTable() + "LOCK");
    }

    private static boolean schemaExists(final Database database) throws SQLException {
        // The schema name is bound as a parameter, and any returned row means the schema exists.
        return !run(database, "SELECT schema_name FROM information_schema.schemata WHERE schema_name = ?", "platform").isEmpty();
    }

    private static List<String> changeSets(final Database database) throws SQLException {
        return run(database, "SELECT id FROM " + database.changeLogTable());
    }

    /**
     * @return the first column of the rows that the statement gives, if any.
     */
    private static List<String> run(final Database database, final String sql, final String... parameters) throws SQLException {
        final List<String> rows = new ArrayList<>();
        // Each call opens its own connection with JDBC's default auto-commit, so each change is
        // committed without an explicit commit.
        try (Connection connection = DriverManager.getConnection(database.url(), database.user(), database.password());
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setString(i + 1, parameters[i]);
            }
            // execute returns false for DROP statements, which then yield an empty list.
            if (statement.execute()) {
                try (ResultSet result = statement.getResultSet()) {
                    while (result.next()) {
                        rows.add(result.getString(1));
                    }
                }
            }
        }
        return rows;
    }
}
