package io.ralvotro.injector.util;

import io.ralvotro.injector.format.Version;

/**
 * The plugin's options and build state, shared by the actions of one build.
 */
public class BuildOption {
    public enum BUILD_LOCATION_TYPE {
        kotlin, javacClasses, javacCompileClasses, classes
    }

    // Set from the module's service option file.
    public static String PROJECT_KEY = "";
    public static String uploadServer = "";

    // Switches read from the project properties "imqa.<name>".
    public static boolean imqaMpm = true;
    public static boolean imqaCrash = true;
    public static boolean imqaCore = true;
    public static boolean lifecycleInject = true;
    public static boolean networkInject = true;
    public static boolean fragmentInject = true;
    public static String buildLocation = "";
    public static String manifestLocation = "";

    // Build state.
    public static boolean stop = false;
    public static boolean instantRun = false;
    public static boolean isR8 = false;
    public static Version gradleVersion = new Version();
    public static Version buildToolVersion = new Version();
    public static String appVersion = "";

    /**
     * Resets what an earlier build in the same daemon left; PROJECT_KEY and uploadServer stay.
     */
    public static void init() {
        imqaMpm = true;
        imqaCrash = true;
        imqaCore = true;
        lifecycleInject = true;
        networkInject = true;
        fragmentInject = true;
        buildLocation = "";
        manifestLocation = "";
        stop = false;
        instantRun = false;
        isR8 = false;
        gradleVersion = new Version();
        buildToolVersion = new Version();
        appVersion = "";
    }
}
