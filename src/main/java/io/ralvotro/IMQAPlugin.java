/*
 * Sets up the Gradle plugin. apply first reads the service option through ResourceManager, writes
 * it into resource values and stores it in IMQAOption. It then initializes BuildOption, registers
 * DependencyInjector on the project, and schedules GJavacAction to run after evaluation.
 * getGradleVersion is a static helper that scans the root project's buildscript dependencies for
 * the Android build tools "gradle" artifact and parses its version.
 */
package io.ralvotro;

import io.ralvotro.injector.DependencyInjector;
import io.ralvotro.injector.GJavacAction;
import io.ralvotro.injector.IMQAOption;
import io.ralvotro.injector.ResourceManager;
import io.ralvotro.injector.format.Version;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;

import java.util.Iterator;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;

public class IMQAPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        // init runs first so the option and build flags are in place before the injector registers
        // and before the deferred action runs.
        init(project);
        new DependencyInjector().register(project);
        // afterEvaluate defers the action until the project's build script has been evaluated.
        project.afterEvaluate(new GJavacAction(project.getName()));
        Logger.d("IMQAPlugin Applied");
    }

    public void init(Project project){
        Set<Project> allProject = project.getAllprojects();
        Logger.d("All Project: " + allProject.toString());
        Logger.d("All Project: " + project.getName());

        ResourceManager rm = new ResourceManager();
        IMQAOption option = rm.getServiceOption(project);
        // When no option is found, resource values and IMQAOption are left untouched, but
        // BuildOption.init still runs.
        if(option!=null) {
            rm.setResValue(project, option);
            IMQAOption.initOption(option);
        }
        BuildOption.init();
    }

    public static Version getGradleVersion(Project project) {
        Version gradleVersion = new Version();
        // Only the root project's buildscript configurations are searched, not those of
        // subprojects.
        Iterator<Configuration> projIt = project.getRootProject().getBuildscript().getConfigurations().iterator();
        while (projIt.hasNext()) {
            Configuration conf = projIt.next();
            Iterator<Dependency> depIt = conf.getAllDependencies().iterator();
            while (depIt.hasNext()) {
                Dependency dep = depIt.next();
                // If several configurations declare the plugin, each match is parsed in turn into the
                // same Version.
                if ("com.android.tools.build".equals(dep.getGroup()) && dep.getName().equals("gradle") && dep.getVersion() != null) {
                    String version = dep.getVersion();
                    Logger.d("Gradle Version", version);
                    gradleVersion.parse(version);
                }
            }
        }
        // Returns an unparsed Version when no matching dependency with a version is found.
        return gradleVersion;
    }
}
