package io.ralvotro.injector;

import io.ralvotro.asm.FindClassVisitor;
import io.ralvotro.asm.LifecycleTransformer;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Wraps an activity's lifecycle methods, each in the nearest class of its hierarchy that declares
 * it.
 */
public class BciExecutor {
    private static final String[][] LIFECYCLE_METHODS = {
            {"onCreate", "(Landroid/os/Bundle;)V"},
            {"onStart", "()V"},
            {"onResume", "()V"}
    };

    // Class file and method of each wrapped method, so a base class shared by two activities is
    // wrapped once.
    private final HashSet<String> wrappedMethods = new HashSet<>();
    // The class files under the last build location, listed once for all its activities.
    private final ArrayList<String> classFiles = new ArrayList<>();
    private String listedLocation;

    /**
     * The activity name is dotted (aapt) or uses '/' (manifest XML), full or relative to the
     * package (".Main" or "Main"). Every class file of that name under buildLocation, at any depth,
     * is handled, with its superclasses looked up beside it.
     */
    protected void callLifeCycleInject(String projectName, String packageName, String activityName, String buildLocation) {
        if (!BuildOption.lifecycleInject) {
            return;
        }
        String className = activityName.replace('.', '/');
        if (className.startsWith("/")) {
            className = packageName + className;
        } else if (!className.contains("/")) {
            className = packageName + "/" + className;
        }
        // The package from the aapt dump starts with a '.'.
        className = className.replaceAll("^/+", "");

        if (!buildLocation.equals(listedLocation)) {
            classFiles.clear();
            GlobalExecutor.findClassFiles(new File(buildLocation), "", classFiles);
            listedLocation = buildLocation;
        }
        String classFileName = className + ".class";
        for (String classFile : classFiles) {
            if (!("/" + classFile).endsWith("/" + classFileName)) {
                continue;
            }
            String root = PathBuilder.getBuilder(buildLocation)
                    .addPath(classFile.substring(0, classFile.length() - classFileName.length())).toString();
            for (String[] method : LIFECYCLE_METHODS) {
                injectNearest(root, className, method[0], MappingDecoder.getInstance().decodeDesc(method[1]));
            }
        }
    }

    private void injectNearest(String root, String className, String methodName, String methodDesc) {
        String current = className;
        while (true) {
            File classFile = new File(PathBuilder.getBuilder(root).addPath(current + ".class").toString());
            if (!classFile.exists() || wrappedMethods.contains(classFile.getAbsolutePath() + "#" + methodName)) {
                return;
            }
            FindClassVisitor found = LifecycleTransformer.doTransform(classFile, methodName, methodDesc);
            if (found == null || found.isRoot()) {
                return;
            }
            if (found.isFind()) {
                wrappedMethods.add(classFile.getAbsolutePath() + "#" + methodName);
                Logger.d("LifeCycle Inject", current + ", Method : " + methodName);
                return;
            }
            current = found.getSuperClass();
        }
    }
}
