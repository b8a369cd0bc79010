/*
 * Replaces the assemble task of one flavor and build type with an action that uploads the build's
 * mapping.txt to the upload server. doAction stores the project name from the task, which
 * getBuildLocation needs, and swaps in this action when the task matches. execute skips the work
 * when the stop flag or instant run is set. Before the upload, action loads the mapping into
 * MappingDecoder, so the global injector can translate class names.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.MappingUploader;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.Project;
import org.gradle.api.Task;

public class MapUploadAction implements org.gradle.api.Action<Task>, Action {
    private String projectName = "";
    private BuildType buildType;
    private Flavor flavor;

    private String mappingLocation = "";

    public MapUploadAction(BuildType buildType, Flavor flavor) {
        this.buildType = buildType;
        this.flavor = flavor;
    }

    private String getBuildLocation() {
        PathBuilder builder = PathBuilder.getBuilder(new File("./").getAbsolutePath())
                .addPath(projectName)
                .addPath("build");
        return builder.toString();
    }

    public void doAction(Task assembleTask) {
        projectName = assembleTask.getProject().getName();
        Pattern assemblePattern = Pattern.compile(":" + projectName + ":assemble" + StringUtil.toCapitalize(flavor.flavorName) + StringUtil.toCapitalize(buildType.typeName));
        Matcher assembleMatcher = assemblePattern.matcher(assembleTask.toString());
        if (assembleMatcher.find()) {
            // Clearing the actions first makes this upload the only thing the matched assemble
            // task does.
            assembleTask.getActions().clear();
            assembleTask.doLast(this);
        }
    }

    @Override
    public void execute(Task task) {
        if (BuildOption.stop) {
            return;
        }

        if (BuildOption.instantRun) {
            return;
        }


        Logger.d("IMQA Task", "Mapping Upload Action");

        action(task.getProject());
    }

    public void action(Project project) {

        // The path is built in this order: the build directory, the build type's mappingLocation,
        // "r8" when isR8 is set, the flavor name, the type name, then "/mapping.txt". With flavor
        // "free" and type "release", "free" and "release" come right before the file name.
        PathBuilder location = PathBuilder.getBuilder(getBuildLocation())
                .addPath(buildType.mappingLocation);

        if (BuildOption.isR8) {
            location.addPath("r8");
        }

        mappingLocation = location
                .addPath(flavor.flavorName)
                .addPath(buildType.typeName).addPath("/mapping.txt").toString();

        if (new File(mappingLocation).exists()) {
            MappingDecoder.getInstance().init(new File(mappingLocation));
            Logger.d("Mapping decoded", MappingDecoder.getInstance().isDecoded() + "");
            if (!mappingLocation.equals("")) {
                try {
                    HashMap<String, String> body = new HashMap<>();
                    body.put("project_key", BuildOption.PROJECT_KEY);
                    body.put("appversion", BuildOption.appVersion);
                    Logger.d("project_key", BuildOption.PROJECT_KEY);
                    Logger.d("appversion", BuildOption.appVersion);

                    // The file is posted to the upload server's map path as the "file_dir" part,
                    // with project_key and appversion in the body map. An IOException is printed
                    // and logged as "Fail" rather than stopping the build.
                    String response = MappingUploader.postFile(BuildOption.uploadServer + "/api/upload/map", new HashMap<>(), "file_dir", new File(mappingLocation), body);
                    Logger.d("Mapping Upload", response);
                    Logger.d("Mapping Upload", "Done Request");
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.d("Mapping Upload", "Fail");
                }
            }
        } else {
            Logger.d("Mapping Upload", "Fail");
        }
    }
}
