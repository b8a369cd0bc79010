/*
 * Runs lifecycle injection on every activity the manifest parser lists and passes the package name
 * in slash form, so "com.example.app" becomes "com/example/app". Returns the number of activities
 * handed over.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.Logger;

import java.util.ArrayList;

public class LifecycleExecutor extends BciExecutor {
    private String projectName;

    public LifecycleExecutor(String projectName) {
        this.projectName = projectName;
    }

    public int execute(AndroidManifestParser manifestParser, String buildLocation) {
        ArrayList<String> activityList = manifestParser.getActivityList();

        Logger.d("LifeCycle Search", "Start");
        int injectedFileCount = 0;
        for (String activityName : activityList) {
            // The count goes up before each call whatever the call does, so it always equals the
            // size of the activity list.
            injectedFileCount++;
            callLifeCycleInject(projectName, manifestParser.getPackageName().replace(".", "/"), activityName, buildLocation);
        }

        Logger.d("LifeCycle Search", "LifeCycle Searched of " + injectedFileCount + " Files");


        return injectedFileCount;
    }
}
