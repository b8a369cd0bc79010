/*
 * Runs the lifecycle and global executors over compiled class directories during compilation,
 * before packaging. doAction hooks onto the compile...Sources task of the matching variant: before
 * it for kotlin and after it otherwise. execute fills the location list when it is empty. It takes
 * the manifest parser passed in, or builds one from the first location's build config. Then it
 * runs both executors on every location.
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

/** @brief : compile Task에 붙여 실행할 작업 (kotlin은 실행 전, 그 외는 실행 후). 빌드 결과가 위치하는 directory를 분석하고, 코드 삽입을 실행한다.
 */
public class ClearAction implements org.gradle.api.Action<Task>, Action {

    /**
     * Holds either the single location passed to the second constructor or, on first execute, the
     * discovered ones. Once non-empty it is never recomputed.
     */
    ArrayList<String> buildLocationList = new ArrayList<>();
    String projectName;
    BuildOption.BUILD_LOCATION_TYPE locationType;
    private BuildType buildType;
    private Flavor flavor;
    AndroidManifestParser manifestParser;

    /**
     * Leaves the location list and parser empty, so execute discovers both.
     */
    public ClearAction(BuildOption.BUILD_LOCATION_TYPE locationType, String projectName, BuildType buildType, Flavor flavor) {

        this.projectName = projectName;
        this.buildType = buildType;
        this.flavor = flavor;
        this.locationType = locationType;
    }

    /**
     * A preset location and parser skip discovery in execute entirely.
     */
    public ClearAction(BuildOption.BUILD_LOCATION_TYPE locationType, String projectName, BuildType buildType, Flavor flavor, String buildLocation, AndroidManifestParser manifestParser) {
        this.projectName = projectName;
        this.buildType = buildType;
        buildLocationList.add(buildLocation);
        this.manifestParser = manifestParser;
        this.flavor = flavor;
        this.locationType = locationType;
    }

    @Override
    public void doAction(Task compileTask) {
        // For project "app", flavor "free" and type "debug" this matches
        // ":app:compileFreeDebugSources".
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
                .addPath(projectName).addPath("build");
        return builder.toString();
    }

    private static String getProjectLocation(String projectName) {
        PathBuilder builder = PathBuilder.getBuilder(new File("./").getAbsolutePath())
                .addPath(projectName);
        return builder.toString();
    }

    @Override
    public void execute(Task task) {
        if(BuildOption.stop){
            return;
        }
        Logger.d("IMQA Task", "Compile Action : [" + locationType + "]");
        // Discovery runs only on the first execute with an empty list. Instant-run locations are
        // added after the regular one.
        if (buildLocationList.size() == 0) {
            BuildLocation.addBuildLocation(getBuildLocation(projectName), locationType, buildType, buildLocationList, flavor);
            if (BuildOption.instantRun) {
                BuildLocation.addInstantBuildLocation(getBuildLocation(projectName), buildType, buildLocationList, flavor);
            }
        }
        // Stops as soon as a parser is set, so the parser comes from the first location unless one
        // was passed in. With an empty list the parser stays null and no executor runs.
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


    /**
     * Reads the package name from the build config found under buildLocation and gives it, with
     * project, flavor and type, to a new AndroidManifestParser.
     */
    private AndroidManifestParser findBuildConfig(String projectName, String buildType, Flavor flavor, String buildLocation) {
        AndroidBuildConfig buildConfig = new AndroidBuildConfig(projectName, buildType, flavor, buildLocation, null);
        return new AndroidManifestParser(projectName, flavor.flavorName, buildType, buildConfig.getPackageName());
    }

}
