/*
 * Applies the plugin to in-memory Gradle projects made by ProjectBuilder and checks which SDK
 * dependencies it declares and how it reads the service properties. module makes a project named
 * app in a fresh folder and optionally writes imqa-service.properties. It then adds build script
 * classpath entries, creates the compile and implementation configurations, and applies the
 * plugin. The configuration the plugin fills depends on the Android plugin version on that
 * classpath, as the second test shows. resolvedDependencies resolves a configuration first and
 * then lists what is declared in it as group:name:version.
 */
package io.ralvotro;

import static org.junit.Assert.assertEquals;

import io.ralvotro.injector.util.BuildOption;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Applies the plugin through Gradle to a module with a stand-in "compile" configuration (the
 * Android plugin itself runs in the example build, see ExampleBuildTest).
 */
public class IMQAPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A module "app" with the given build script classpath, to which the plugin is applied. */
    private Project module(String serviceOption, Object... classpath) throws Exception {
        File dir = folder.newFolder();
        if (serviceOption != null) {
            Files.write(new File(dir, "imqa-service.properties").toPath(), serviceOption.getBytes());
        }
        Project project = ProjectBuilder.builder().withProjectDir(dir).withName("app").build();
        for (Object entry : classpath) {
            // A File entry becomes a file dependency through project.files; strings are taken as
            // module coordinates.
            project.getBuildscript().getDependencies().add("classpath", entry instanceof File ? project.files(entry) : entry);
        }
        // No Android plugin is applied, so both configurations are created here before the plugin
        // is applied.
        project.getConfigurations().create("compile");
        project.getConfigurations().create("implementation");
        project.getPluginManager().apply("io.ralvotro.imqa");
        return project;
    }

    /** Resolves the configuration, as the Android plugin does, and lists its declared dependencies. */
    private static String resolvedDependencies(Project project, String configuration) {
        Configuration conf = project.getConfigurations().getByName(configuration);
        // Lenient resolution does not throw for modules that cannot be fetched, so the coordinates
        // need not be reachable.
        conf.getResolvedConfiguration().getLenientConfiguration();
        List<String> dependencies = new ArrayList<>();
        for (Dependency dep : conf.getDependencies()) {
            // e.g. "io.ralvotro:imqa-core:2.0.0".
            dependencies.add(dep.getGroup() + ":" + dep.getName() + ":" + dep.getVersion());
        }
        return dependencies.toString();
    }

    @Test
    public void addsTheEnabledSdkDependenciesOnce() throws Exception {
        Project project = module(null);
        // With crash turned off, only the MPM client is added, and the core already declared keeps
        // its own version and appears once.
        project.getExtensions().getExtraProperties().set("imqa.imqaCrash", "false");
        project.getDependencies().add("compile", "io.ralvotro:imqa-core:2.0.0");
        assertEquals("[io.ralvotro:imqa-core:2.0.0, io.ralvotro:imqa-mpm-client:2.17.4]", resolvedDependencies(project, "compile"));
    }

    @Test
    public void androidPlugin3AndLaterUseImplementationBesideAFileClasspathEntry() throws Exception {
        for (String version : new String[]{"3.1.0", "4.0.0"}) {
            // A file entry comes first on the classpath; the Android plugin version is still taken
            // from the coordinate after it.
            Project project = module(null, new File("libs/extra.jar"), "com.android.tools.build:gradle:" + version);
            assertEquals("[io.ralvotro:imqa-mpm-client:2.17.4, io.ralvotro:imqa-crash-client:2.17.3, io.ralvotro:imqa-core:2.17.3]",
                    resolvedDependencies(project, "implementation"));
            // For these versions, nothing is added to compile.
            assertEquals("[]", resolvedDependencies(project, "compile"));
        }
    }

    @Test
    public void serviceOptionReachesBuildOption() throws Exception {
        module("projectKey=key-1\nuploadServer=http://127.0.0.1:9\n");
        assertEquals("key-1", BuildOption.PROJECT_KEY);
        assertEquals("http://127.0.0.1:9", BuildOption.uploadServer);

        // Without the properties file, the earlier values stay, because BuildOption keeps them in
        // static fields.
        module(null);
        assertEquals("key-1", BuildOption.PROJECT_KEY);
        assertEquals("http://127.0.0.1:9", BuildOption.uploadServer);
    }
}
