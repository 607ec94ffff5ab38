/*
 * Runs Liquibase database migrations from the command line by starting a non-web Spring Boot
 * application. Option fields are first set to defaults, then args4j fills them from the arguments;
 * help and info requests print text and stop without starting Spring. Otherwise the schema is
 * published as a system property, and the options are turned into Spring property arguments placed
 * ahead of the original arguments. Failures reach main as exceptions, which it maps to distinct
 * process exit codes.
 */
package com.landetia.platform.db;

import com.landetia.platform.logging.Logger;
import com.landetia.platform.logging.LoggerFactory;
import com.landetia.platform.util.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.ParserProperties;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Launcher class for executing the command line liquibase based database migrator.
 */
@SpringBootApplication
public class Main {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    /**
     * Exit codes returned by main: 1 for any failure other than the two below, including errors
     * during the migration run, 2 for a bad command line and 3 when the default server cannot be
     * resolved.
     */
    protected static final int EXIT_CODE_ERROR_GENERAL = 1;
    protected static final int EXIT_CODE_ERROR_PARSE = 2;
    protected static final int EXIT_CODE_ERROR_UNKNOWN_HOST = 3;

    /**
     * These keys already carry the leading dashes, unlike the keys passed elsewhere to asArg.
     */
    private static final String PROPERTY_SPRING_DATASOURCE_URL = "--spring.datasource.url";
    private static final String PROPERTY_SPRING_DATASOURCE_USERNAME = "--spring.datasource.username";
    private static final String PROPERTY_SPRING_DATASOURCE_PASSWORD = "--spring.datasource.password";

    private static final int DEFAULT_PORT = 5432; // postgresql
    private static final String DEFAULT_SERVER = "localhost";
    private static final String DEFAULT_USER = "vsp_user";
    private static final String DEFAULT_DATABASE = "vsp_v1";
    private static final String DEFAULT_VENDOR = "postgresql";
    private static final String DEFAULT_CHANGELOG = "classpath:/db/changelog/db.changelog-master.yaml";
    private static final String DEFAULT_SCHEMA = "platform";

    @Option(name = "--server", usage = "The address of the database server. Defaults to localhost")
    private InetAddress server;
    @Option(name = "--port", usage = "The port of the database server. Defaults to 5432")
    private int port;
    @Option(name = "--user", usage = "The user name to use when connecting to the database. Defaults to vsp_user")
    private String user;
    @Option(name = "--password", usage = "The password to use when connection to the database.")
    private String password;
    @Option(name = "--database", usage = "The name of the database. Defaults to vsp_v1")
    private String database;
    @Option(name = "--vendor", usage = "The used database vendor. Defaults to postgresql")
    private String vendor;
    @Option(name = "--change-log", usage = "The root changelog file. Defaults to classpath:/db/changelog/db.changelog-master.yaml")
    private String changeLog;

    @Option(name = "--help", help = true, usage = "Prints this message")
    private boolean help;

    @Option(name = "--info", usage = "Show database initialiser information")
    private boolean info;

    // When given, the data source settings are not built from the other options
    @Option(name = PROPERTY_SPRING_DATASOURCE_URL, hidden = true)
    private String springDataSourceUrl;

    /**
     * Not a command line option, so it always keeps the value set in setDefaults.
     */
    private String schemaName;

    /**
     * Classes main method.
     * @param args the arguments given when executing the jar, see {@link Main#help} for possible arguments and their description.
     */
    public static void main(final String[] args) {
        // A normal return ends without calling System.exit; the order of the catch blocks keeps
        // the two specific exit codes from falling into the general one.
        try {
            new Main().doMain(args);
        } catch (UnknownHostException e) {
            System.exit(EXIT_CODE_ERROR_UNKNOWN_HOST);
        } catch (CmdLineException e) {
            System.exit(EXIT_CODE_ERROR_PARSE);
        } catch (Exception e) {
            System.exit(EXIT_CODE_ERROR_GENERAL);
        }
    }

    protected void doMain(final String[] args) throws UnknownHostException, CmdLineException {
        // Defaults must be set before parsing so that any option given on the command line
        // overwrites them.
        setDefaults();
        if (parseCommandLine(args)) {
            setMigrationProperties();
            bootstrapSpringApplication(args);
        }
    }

    private boolean parseCommandLine(final String[] args) throws CmdLineException {
        boolean launch = false;
        final ParserProperties properties = ParserProperties.defaults().withShowDefaults(false).withUsageWidth(100);
        CmdLineParser parser = new CmdLineParser(this, properties);
        try {
            parser.parseArgument(args);
            // Help wins over info when both are given; either one leaves launch false so no
            // migration runs.
            if (help) {
                parser.printUsage(System.out);
            } else if (info) {
                printInfo();
            } else {
                launch = true;
            }

            return launch;
        } catch (CmdLineException e) {
            logger.error(e.getMessage());
            logger.error("java -jar platform-database-initialiser.jar [options...]");
            parser.printUsage(System.err);
            // Rethrown after printing usage so that main exits with the parse error code.
            throw e;
        }
    }

    private void setDefaults() throws UnknownHostException {
        port = DEFAULT_PORT;
        user = DEFAULT_USER;
        database = DEFAULT_DATABASE;
        vendor = DEFAULT_VENDOR;
        changeLog = DEFAULT_CHANGELOG;
        schemaName = DEFAULT_SCHEMA;
        try {
            // Resolved eagerly because the server field is an InetAddress; a failure here ends the
            // run with exit code 3.
            server = InetAddress.getByName(DEFAULT_SERVER);
        } catch (UnknownHostException ex) {
            logger.error("No InetAddress for server {} {}", DEFAULT_SERVER, ex.getMessage());
            throw ex;
        }
    }

    private void setMigrationProperties() {
        // Set before the Spring application is built so the value is already visible while the
        // context starts.
        System.setProperty("platform.database.schema", schemaName);
    }

    private void bootstrapSpringApplication(final String[] args) {
        final SpringApplication app = new SpringApplicationBuilder(Main.class)
                .web(WebApplicationType.NONE)
                .bannerMode(Banner.Mode.OFF)
                .logStartupInfo(false)
                .build();
        try {
            logger.info("Starting migration process");
            // The generated arguments come before the caller's own, so options such as --server
            // also reach Spring as properties.
            app.run(mapArgs(args));
            logger.info("Migration completed");
        } catch (Exception e) {
            logger.error("Error running application", e);
            // Rethrown after logging so that main exits with the general error code.
            throw e;
        }
    }

    private String[] mapArgs(final String[] args) {
        final List<String> ret = new ArrayList<>();
        ret.add(asArg("spring.liquibase.enabled", "true"));
        ret.add(asArg("spring.liquibase.user", user));
        ret.add(asArg("spring.liquibase.password", password));
        ret.add(asArg("spring.liquibase.change-log", changeLog));
        // A user-supplied data source URL arrives through the original arguments, so no URL or
        // data source credentials are built from the other options.
        if (StringUtils.isBlank(springDataSourceUrl)) {
            final DatabaseVendor databaseVendor = DatabaseVendor.getWithName(vendor);
            String url = String.format(databaseVendor.getUrlTemplate(), server.getHostAddress(), port, database);
            ret.add(asArg("spring.liquibase.url", url));
            ret.add(asArg(PROPERTY_SPRING_DATASOURCE_URL, url));
            ret.add(asArg(PROPERTY_SPRING_DATASOURCE_USERNAME, user));
            ret.add(asArg(PROPERTY_SPRING_DATASOURCE_PASSWORD, password));
        }
        ret.addAll(Arrays.asList(args));
        return ret.toArray(new String[ret.size()]);
    }

    private String asArg(String key, String value) {
        // For example, asArg("spring.liquibase.enabled", "true") yields
        // "--spring.liquibase.enabled=true", the form Spring Boot reads as a command line
        // property.
        return "--" + key + '=' + value;
    }

    private void printInfo() {
        logger.info("VSP platform database initialiser.");
        logger.info("Supported database vendors:");
        // Lowercasing with a fixed English locale keeps the vendor names the same under locales
        // with different case rules, such as Turkish.
        Arrays.stream(DatabaseVendor.values()).forEach(databaseVendor -> { logger.info(databaseVendor.toString().toLowerCase(Locale.ENGLISH)); });
    }

}
