package io.ralvotro.injector;

import com.android.build.gradle.BaseExtension;

import io.ralvotro.injector.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.gradle.api.GradleException;
import org.gradle.api.Project;

/**
 * Reads the module's service option file, imqa-service.properties beside its build.gradle, and
 * hands its project key to the app as a string resource.
 */
public class ResourceManager {
    public static final String SERVICE_OPTION_FILE = "imqa-service.properties";

    public IMQAOption getServiceOption(Project project) {
        File file = new File(project.getProjectDir(), SERVICE_OPTION_FILE);
        // A missing file is not an error: callers get null and must check for it before calling
        // setResValue.
        if (!file.exists()) {
            Logger.d("Service Option", "No " + SERVICE_OPTION_FILE + " in " + project.getProjectDir());
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // A file that exists but can't be read fails the build, unlike a file that is absent.
            throw new GradleException("Cannot read " + file, e);
        }
        // Missing keys become an empty string rather than null, so an incomplete file still yields
        // an option.
        return new IMQAOption(properties.getProperty("projectKey", ""), properties.getProperty("uploadServer", ""));
    }

    public void setResValue(Project project, IMQAOption option) {
        BaseExtension android = project.getExtensions().findByType(BaseExtension.class);
        // Modules without the Android plugin are skipped with a log line, not an error.
        if (android == null) {
            Logger.d("Service Option", "No android extension in " + project.getName());
            return;
        }
        // Generates the string resource imqa_project_key in the app, readable at runtime.
        android.getDefaultConfig().resValue("string", "imqa_project_key", option.projectKey);
    }
}
