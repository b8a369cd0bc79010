/*
 * Parses versions and compares them by major and minor only; the rest is kept as text.
 */
package io.ralvotro.injector.format;

/**
 * A dotted version such as "2.2.2". An unparsed Version is 0.0.
 */
public class Version {
    public int majorVersion = 0;
    public int minorVersion = 0;
    public String microVersion = "";

    public void parse(String version) {
        // The limit of 3 keeps the tail whole: "3.4.0-beta1" gives 3, 4 and "0-beta1". A
        // non-numeric major or minor throws NumberFormatException.
        String[] parts = version.split("\\.", 3);
        majorVersion = Integer.parseInt(parts[0]);
        minorVersion = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        microVersion = parts.length > 2 ? parts[2] : "";
    }

    public boolean isAtLeast(int major, int minor) {
        // isAtLeast(3, 4) is true for 3.4 and 4.0 and false for 3.3.
        return majorVersion > major || (majorVersion == major && minorVersion >= minor);
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion + (microVersion.isEmpty() ? "" : "." + microVersion);
    }
}
