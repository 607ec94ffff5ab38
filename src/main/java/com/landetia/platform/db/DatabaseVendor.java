/*
 * Maps a vendor name, given in any case, to its JDBC URL template, whose three placeholders take
 * the server address, the port and the database name in that order.
 */
package com.landetia.platform.db;

import java.util.Locale;

/**
 * The supported database vendors, each with the JDBC URL template of its driver, formatted with
 * the server address, the port and the database name.
 */
public enum DatabaseVendor {
    POSTGRESQL("jdbc:postgresql://%s:%d/%s"),
    MARIADB("jdbc:mariadb://%s:%d/%s");

    private final String urlTemplate;

    DatabaseVendor(final String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    /**
     * @throws IllegalArgumentException when no vendor has that name, in any case.
     */
    public static DatabaseVendor getWithName(final String name) {
        // Upper-casing in the English locale lets "MariaDB" match MARIADB whatever the default
        // locale is; a null name throws NullPointerException.
        return valueOf(name.toUpperCase(Locale.ENGLISH));
    }
}
