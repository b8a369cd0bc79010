package io.ralvotro.injector;

import io.ralvotro.injector.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs the global injection (network calls, view listeners, fragments) on every class file under
 * the build location, at any depth.
 */
public class GlobalExecutor {

    public int execute(AndroidManifestParser manifestParser, String buildLocation) {
        ArrayList<String> classFiles = new ArrayList<>();
        findClassFiles(new File(buildLocation), "", classFiles);
        Logger.d("Global Search", "Start");
        for (String classFile : classFiles) {
            new GlobalInjector(classFile, buildLocation).doInject();
        }
        Logger.d("Global Search", "Global Searched of " + classFiles.size() + " Files");
        return classFiles.size();
    }

    /**
     * Collects the paths, relative to folder and with '/' separators, of the class files under it.
     */
    static void findClassFiles(File folder, String relativePath, ArrayList<String> classFiles) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findClassFiles(file, relativePath + file.getName() + "/", classFiles);
            } else if (file.getName().endsWith(".class")) {
                classFiles.add(relativePath + file.getName());
            }
        }
    }
}
