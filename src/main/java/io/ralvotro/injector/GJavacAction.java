package io.ralvotro.injector;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.ralvotro.IMQAPlugin;
import io.ralvotro.injector.format.Version;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;

import org.gradle.api.Project;
import org.gradle.api.Task;

/**
 * Runs after the module is evaluated: reads the switches and registers the actions of each
 * application variant on the module's tasks.
 */
public class GJavacAction implements org.gradle.api.Action<Project> {
    private static final String PROPERTY_PREFIX = "imqa.";
    private String projectName;

    public GJavacAction(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Reads the switches from the project properties "imqa.<BuildOption field>" (gradle.properties or
     * -P); the booleans default to true, the locations to "".
     */
    public static void initProperty(Project project) {
        BuildOption.imqaMpm = booleanProperty(project, "imqaMpm");
        BuildOption.imqaCrash = booleanProperty(project, "imqaCrash");
        BuildOption.imqaCore = booleanProperty(project, "imqaCore");
        BuildOption.lifecycleInject = booleanProperty(project, "lifecycleInject");
        BuildOption.networkInject = booleanProperty(project, "networkInject");
        BuildOption.fragmentInject = booleanProperty(project, "fragmentInject");
        BuildOption.buildLocation = stringProperty(project, PROPERTY_PREFIX + "buildLocation");
        BuildOption.manifestLocation = stringProperty(project, PROPERTY_PREFIX + "manifestLocation");
        BuildOption.instantRun = stringProperty(project, "android.optional.compilation").contains("INSTANT_DEV");
        BuildOption.isR8 = Boolean.parseBoolean(stringProperty(project, "android.enableR8"));
    }

    private static boolean booleanProperty(Project project, String name) {
        String value = stringProperty(project, PROPERTY_PREFIX + name);
        return value.equals("") || Boolean.parseBoolean(value);
    }

    private static String stringProperty(Project project, String name) {
        Object value = project.findProperty(name);
        return value == null ? "" : value.toString().trim();
    }

    @Override
    public void execute(Project project) {
        Logger.d("IMQA Task", "Project " + projectName + " evaluated");
        initProperty(project);
        BuildOption.gradleVersion = IMQAPlugin.getGradleVersion(project);

        // A module without the Android application plugin has no variants to rewrite.
        AppExtension android = project.getExtensions().findByType(AppExtension.class);
        if (android == null) {
            return;
        }
        BuildOption.buildToolVersion.parse(android.getBuildToolsVersion());
        BuildOption.appVersion = android.getDefaultConfig().getVersionName();
        android.getApplicationVariants().all(variant -> registerActions(project, variant));
    }

    private void registerActions(Project project, ApplicationVariant variant) {
        BuildType buildType = new BuildType(variant);
        Flavor flavor = new Flavor(variant);
        if (buildType.isMinify()) {
            // The upload loads the mapping that the APK rewrite needs, so it is registered first.
            doAction(project, new MapUploadAction(buildType, flavor));
            doAction(project, new ApkAction(buildType, flavor));
        } else {
            doAction(project, new CompileAction(getLocationType(BuildOption.gradleVersion), project.getName(), buildType, flavor));
            if (project.getPlugins().hasPlugin("kotlin-android")) {
                doAction(project, new CompileAction(BuildOption.BUILD_LOCATION_TYPE.kotlin, project.getName(), buildType, flavor));
            }
        }
    }

    /**
     * javac output moved with the Android plugin: 3.4 and later javacClasses, 3.2-3.3
     * javacCompileClasses, older versions intermediates/classes.
     */
    private static BuildOption.BUILD_LOCATION_TYPE getLocationType(Version version) {
        if (version.isAtLeast(3, 4)) {
            return BuildOption.BUILD_LOCATION_TYPE.javacClasses;
        }
        if (version.isAtLeast(3, 2)) {
            return BuildOption.BUILD_LOCATION_TYPE.javacCompileClasses;
        }
        return BuildOption.BUILD_LOCATION_TYPE.classes;
    }

    private static void doAction(Project project, Action action) {
        project.getTasks().all((Task task) -> action.doAction(task));
    }
}
