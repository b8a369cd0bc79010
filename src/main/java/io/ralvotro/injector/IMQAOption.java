/*
 * Holds the project key and upload server from the option file. initOption copies both into the
 * static BuildOption fields that the rest of the build reads.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;

/**
 * The values of a module's service option file.
 */
public class IMQAOption {
    public String projectKey;
    public String uploadServer;

    public IMQAOption(String projectKey, String uploadServer) {
        this.projectKey = projectKey;
        this.uploadServer = uploadServer;
    }

    public static void initOption(IMQAOption option) {
        BuildOption.PROJECT_KEY = option.projectKey;
        BuildOption.uploadServer = option.uploadServer;
    }
}
