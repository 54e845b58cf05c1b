/*
 * Sorts the running operating system into four kinds by testing the lowercased os.name system
 * property for substrings.
 */
package de.pelvarex.cutter.util;

import java.util.Locale;

public class OsCheck {

    public enum OSType {
        Windows, MacOS, Linux, Other
    }

    private OsCheck() {
    }

    public static OSType getOperatingSystemType() {
        // A missing property becomes "generic", which matches no test and gives Other;
        // Locale.ENGLISH makes the lowercasing independent of the default locale.
        String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
        if (os.contains("win")) {
            return OSType.Windows;
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return OSType.MacOS;
        }
        if (os.contains("nux")) {
            return OSType.Linux;
        }
        return OSType.Other;
    }
}
