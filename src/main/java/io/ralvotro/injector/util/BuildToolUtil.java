/*
 * Finds the SDK build-tools folder of a module.
 */
package io.ralvotro.injector.util;

import com.android.build.gradle.BaseExtension;

import org.gradle.api.Project;

public class BuildToolUtil {
    /**
     * The build-tools folder of the android extension: <sdk>/build-tools/<buildToolsVersion>.
     */
    public static String getToolLocation(Project project) {
        // getByType throws when the module has no android extension, unlike the findByType calls
        // that return null.
        BaseExtension android = project.getExtensions().getByType(BaseExtension.class);
        return PathBuilder.getBuilder(android.getSdkDirectory().getAbsolutePath())
                .addPath("/build-tools/")
                .addPath(android.getBuildToolsVersion()).toString();
    }
}
