package io.ralvotro.injector.util;

/**
 * Prints the plugin's messages to the build's output.
 */
public class Logger {
    private static final String TAG = "[IMQA]";

    public static void d(String msg) {
        System.out.println(TAG + " " + msg);
    }

    public static void d(String tag, String msg) {
        System.out.println(TAG + " " + tag + " : " + msg);
    }
}
