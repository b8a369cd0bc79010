/*
 * Works out the package of an Android module's generated BuildConfig class. It does this either by
 * following a given list of folder names under a build location, or by walking the generated
 * buildConfig folder for a project, flavor and build type. The constructor does all the work
 * through init, and the result is then read with getPackageName.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;

import java.io.File;

public class AndroidBuildConfig {

    private String packageName = "";
    private String buildLocation = "";

    private String projectName = "";
    private String buildType = "";
    private Flavor flavor;
    private String[] packageLocationArr;
    public AndroidBuildConfig(String projectName, String buildType, Flavor flavor, String buildLocation, String[] packageLocationArr) {
        this.buildLocation = buildLocation;
        this.projectName = projectName;
        this.buildType = buildType;
        this.flavor = flavor;
        this.packageLocationArr = packageLocationArr;
        
        init();
    }

    private void init() {
        // With a folder list, each item must be a directory under the path built so far. The walk
        // stops at the first item that is not, and packageName keeps the slash-joined prefix with
        // a trailing slash, e.g. com/example/.
        if(packageLocationArr != null && packageLocationArr.length > 0) {

            String configLocation = buildLocation;
            for(String item : packageLocationArr) {
                File source = new File(configLocation + "/" + item);
                if(!source.isDirectory()) return;
                else {
                    configLocation += "/" + item;
                    packageName += item + "/";
                }
            }


        } else {
            String buildConfigLocation = "/build/generated/source/buildConfig/";

            buildLocation = PathBuilder.getBuilder("./" + projectName)
                    .addPath(buildConfigLocation)
                    .addPath(flavor.flavorName)
                    .addPath(buildType).toString();

            Logger.d("BuildConfig location", buildLocation);

            File source = new File(buildLocation);
            File[] fileList = source.listFiles();
            // Walks a single-branch tree: a folder com holding example, which holds
            // BuildConfig.java, gives com.example.BuildConfig.java, and the cut below turns that
            // into com.example.
            for(File item : fileList) {
                packageName += item.getName();
                if(item.isDirectory()) {
                    packageName += "." + findBuildConfig(item);
                }
            }

            // exclude the file name
            packageName = packageName.substring(0, packageName.indexOf(".BuildConfig.java"));
        }

    }

    /**
     * Joins the names of entries in listing order up to the first directory, then recurses into
     * that directory, so only the first directory branch is followed.
     */
    private String findBuildConfig(File target) {
        String packageName = "";
        File[] fileList = target.listFiles();
        for(File item : fileList) {
            packageName += item.getName();
            if(item.isDirectory()) return packageName += "." + findBuildConfig(item);
        }

        return packageName;
    }

    public String getPackageName() {
        return packageName;
    }

}
