/*
 * Builds the class-output directories that injection should scan and appends them to a list the
 * caller owns. Each location type maps to a fixed intermediate path under the build root. The
 * variant folder is the flavor name followed by the capitalised type, or just the type when the
 * flavor name is empty; intermediates/classes has a flavor folder holding a type folder instead.
 * For instant-run builds, every direct child of the instant-run transforms
 * folder is added instead.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

public class BuildLocation {

    /**
     * Adds exactly one path per call and never checks that it exists. Root "/w/app/build", kotlin,
     * flavor "free" and type "debug" give "/w/app/build/tmp/kotlin-classes/freeDebug".
     * javacCompileClasses with an empty flavor gives
     * ".../intermediates/javac/debug/compileDebugJavaWithJavac/classes".
     */
    public static void addBuildLocation(String rootLocation, BuildOption.BUILD_LOCATION_TYPE locationType, BuildType buildType, ArrayList<String> buildLocationList, Flavor flavor) {
        PathBuilder builder = PathBuilder.getBuilder(rootLocation);
        switch (locationType) {
            case kotlin:
                builder.addPath("/tmp/kotlin-classes");
                if (!flavor.flavorName.equals("")) {
                    builder.addPath(flavor.flavorName + StringUtil.toCapitalize(buildType.typeName));
                } else {
                    builder.addPath(buildType.typeName);
                }

                break;
            case javacClasses:
                builder.addPath("/intermediates/javac");
                if (!flavor.flavorName.equals("")) {
                    builder.addPath(flavor.flavorName + StringUtil.toCapitalize(buildType.typeName));
                } else {
                    builder.addPath(buildType.typeName);
                }

                builder.addPath("classes");
                break;
            case javacCompileClasses:
                builder.addPath("/intermediates/javac");
                if (!flavor.flavorName.equals("")) {
                    builder.addPath(flavor.flavorName + StringUtil.toCapitalize(buildType.typeName));
                } else {
                    builder.addPath(buildType.typeName);
                }
                builder.addPath("compile" + StringUtil.toCapitalize(flavor.flavorName) + StringUtil.toCapitalize(buildType.typeName) + "JavaWithJavac").addPath("classes");
                break;
            default:
                builder.addPath("/intermediates/classes/");
                builder.addPath(flavor.flavorName).addPath(buildType.typeName);
                break;
        }
        buildLocationList.add(builder.toString());
    }

    /**
     * IR 러닝이 적용된 빌드는 실행된 임시 디렉토리에 클래스 파일을 저장해둔다.
     * 정확한 소스 파일들의 위치는 모르나, 중간단계 폴더 위치는 알 수 있기에 그 바로 밑에 서브 폴더만 알면 클래스 파일을 알수있다.
     * 이를 이용하여 소스 분석을 시작한다.
     */
    public static void addInstantBuildLocation(String rootLocation, BuildType buildType, ArrayList<String> buildLocationList, Flavor flavor) {
        // Here flavor and type are separate folders, e.g. "instantRun/free/debug", as for
        // intermediates/classes above.
        PathBuilder builder = PathBuilder.getBuilder(rootLocation).addPath("/intermediates/transforms/instantRun");
        if (!flavor.flavorName.equals("")) {
            builder.addPath(flavor.flavorName);
        }
        builder.addPath(buildType.typeName);

        File dirs = new File(builder.toString());
        if (dirs.exists()) {
            // Nothing is added when the folder is missing or cannot be listed. Every entry is
            // added, files as well as subfolders.
            File[] middleDirs = dirs.listFiles();
            if (middleDirs != null) {
                for (File dir : middleDirs) {
                    buildLocationList.add(dir.getAbsolutePath());
                }
            }
        }
    }
}
