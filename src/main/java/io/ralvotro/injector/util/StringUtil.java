package io.ralvotro.injector.util;

public class StringUtil {
    /**
     * Upper-cases the first character, e.g. "free" gives "Free"; "" stays "".
     */
    public static String toCapitalize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
