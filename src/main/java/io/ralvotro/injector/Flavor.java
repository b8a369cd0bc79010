package io.ralvotro.injector;

import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;

/**
 * The product flavor of an Android variant ("" when none) and where its APK is written.
 */
public class Flavor {
    public String flavorName = "";
    public String outputLocation = "";
    public String apkLocation = "";

    public Flavor(ApplicationVariant variant) {
        if (variant.getFlavorName() != null) {
            flavorName = variant.getFlavorName();
        }
        File apk = variant.getOutputs().get(0).getOutputFile();
        apkLocation = apk.getAbsolutePath();
        outputLocation = apk.getParentFile().getAbsolutePath();
    }
}
