/*
 * Hooks bytecode injection onto a module's compile task for one flavor and build type. doAction
 * finds the matching compile task and attaches this object to it: before the task's own work for
 * the kotlin location type, after it otherwise. When it runs, execute finds the build output
 * directories if the constructor gave none, builds a manifest parser from the first directory
 * unless one was passed in, and runs the lifecycle and global executors over every directory. The
 * directory list and the parser stay on the instance, so later runs reuse them.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.Task;

public class CompileAction implements org.gradle.api.Action<Task>, Action {

    /**
     * Holds either the one directory given to the six-argument constructor or the directories
     * execute adds on its first run.
     */
    ArrayList<String> buildLocationList = new ArrayList<>();
    String projectName;
    BuildOption.BUILD_LOCATION_TYPE locationType;


    private BuildType buildType;
    private Flavor flavor;
    AndroidManifestParser manifestParser;

    public CompileAction(BuildOption.BUILD_LOCATION_TYPE locationType, String projectName, BuildType buildType, Flavor flavor) {
        this.projectName = projectName;
        this.buildType = buildType;
        this.flavor = flavor;
        this.locationType = locationType;
    }

    public CompileAction(BuildOption.BUILD_LOCATION_TYPE locationType, String projectName, BuildType buildType, Flavor flavor, String buildLocation, AndroidManifestParser manifestParser) {
        this.projectName = projectName;
        this.buildType = buildType;
        buildLocationList.add(buildLocation);
        this.manifestParser = manifestParser;
        this.flavor = flavor;
        this.locationType = locationType;
    }

    public void doAction(Task compileTask) {
        // The pattern is ":" + project + ":compile" + the flavor and type names passed through
        // StringUtil.toCapitalize + "Sources". find() looks for it anywhere in the task's string
        // form, so the string need not match exactly.
        Pattern javacPattern = Pattern.compile(":" + projectName + ":compile" + StringUtil.toCapitalize(flavor.flavorName) + StringUtil.toCapitalize(buildType.typeName) + "Sources");

        Matcher javacMatcher = javacPattern.matcher(compileTask.toString());
        if (javacMatcher.find()) {
            if (locationType == BuildOption.BUILD_LOCATION_TYPE.kotlin) {
                compileTask.doFirst(this);
            } else {
                compileTask.doLast(this);
            }
        }
    }

    private static String getBuildLocation(String projectName) {
        PathBuilder builder = PathBuilder.getBuilder(new File("./").getAbsolutePath())
                .addPath(projectName)
                .addPath("build");
        return builder.toString();
    }

    private static String getProjectLocation(String projectName) {
        PathBuilder builder = PathBuilder.getBuilder(new File("./").getAbsolutePath())
                .addPath(projectName);
        return builder.toString();
    }

    public void execute(Task task) {
        if (BuildOption.stop) {
            return;
        }

        Logger.d("IMQA Task", "Compile Action : [" + locationType + "]");



        // Only an empty list is filled. A directory given to the constructor is used as it is, and
        // a list filled here is not filled again on later runs. With instant run, more directories
        // are appended.
        if (buildLocationList.size() == 0) {
            BuildLocation.addBuildLocation(getBuildLocation(projectName), locationType, buildType, buildLocationList, flavor);
            if (BuildOption.instantRun) {
                BuildLocation.addInstantBuildLocation(getBuildLocation(projectName), buildType, buildLocationList, flavor);
            }

        }
        // The parser comes from the first directory only, because findBuildConfig always returns a
        // newly built object and the break then ends the loop. A parser passed to the constructor
        // skips the loop entirely.
        for (String buildLocation : buildLocationList) {
            if (manifestParser != null) {
                break;
            }
            manifestParser = findBuildConfig(projectName, buildType.typeName, flavor, buildLocation);
        }


        Logger.d("IMQA Task", "BCI Execute");
        for (String buildLocation : buildLocationList) {
            new LifecycleExecutor(projectName).execute(manifestParser, buildLocation);
            new GlobalExecutor().execute(manifestParser, buildLocation);
        }


        Logger.d("BuildTool version", BuildOption.buildToolVersion.toString());
    }

    private AndroidManifestParser findBuildConfig(String projectName, String buildType, Flavor flavor, String buildLocation) {
        // The package name read from this directory's build config becomes the manifest parser's
        // package.
        AndroidBuildConfig buildConfig = new AndroidBuildConfig(projectName, buildType, flavor, buildLocation, null);
        return new AndroidManifestParser(projectName, flavor.flavorName, buildType, buildConfig.getPackageName());

    }

}
