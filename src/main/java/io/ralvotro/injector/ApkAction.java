/*
 * Rewrites the classes inside a finished APK and then re-signs it. doAction attaches execute as a
 * doLast hook, but only to the assemble task of this flavor and build type. execute runs action,
 * which chooses sourceLocation, buildLocation and toolLocation. It then unpacks the APK and, for
 * each dex file, runs dex2jar, extracts the jar and lets the lifecycle and global executors
 * rewrite the classes. Each jar is repacked and turned back into dex with dx. The tree is zipped
 * beside the original APK, which is renamed to a backup, and the zip is aligned and signed back
 * into the APK path. Temporary files are removed at the end.
 */
package io.ralvotro.injector;

import com.googlecode.dex2jar.tools.Dex2jarCmd;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.BuildToolUtil;
import io.ralvotro.injector.util.FileUtil;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.taskdefs.condition.Os;
import org.gradle.api.Project;
import org.gradle.api.Task;

/** @brief assemble Task 이후에 실행할 작업. APK를 풀어 코드를 삽입하고, 다시 압축하여 서명한다.
 */
public class ApkAction implements org.gradle.api.Action<Task>, Action {

    /**
     * Set from the Gradle project name in both doAction and action. It is used for the assemble
     * task pattern and the default build path.
     */
    private String projectName = "";
    private BuildType buildType;
    private Flavor flavor;
    /**
     * Build root handed to the executors. action picks it from the first source that is set:
     * BuildOption, then the flavor output location, then the default under the working directory.
     */
    private String buildLocation = "";
    /**
     * Working directory for the unpacked APK, the intermediate jars and the saved original dex
     * files. Every helper builds its paths from it, so action must set it before they run.
     */
    private String sourceLocation = "";
    /**
     * Directory that holds aapt, dx, zipalign and apksigner. It is resolved from the current
     * project in action and read by jarToDex, zipalign and apksigning.
     */
    private String toolLocation = "";
    public static Map<String ,Boolean> executeTasks = new HashMap<>();

    /**
     * Base names of the dex files found in the unpacked APK, such as "classes" and "classes2".
     * Each one drives one pass of the inject loop, and removeTempFiles reads the list again to
     * delete each saved dex.
     */
    public ArrayList<String> classesList = new ArrayList<>();

    private ArrayList<String> activityList = new ArrayList<>();

    /**
     * Static, so it holds the last project passed to action. It is used for the tool location and
     * for GJavacAction.initProperty.
     */
    static Project currentProject;


    public ApkAction(BuildType buildType, Flavor flavor)
    {
        this.buildType = buildType;
        this.flavor = flavor;
    }

    /**
     * Gives <working dir>/<projectName>/build, so projectName must already be set.
     */
    private String getBuildLocation()
    {
        PathBuilder builder = PathBuilder.getBuilder(new File("./").getAbsolutePath())
                .addPath(projectName).addPath("build");
        return builder.toString();
    }

    /**
     * Task toString contains the task path. For project "app", flavor "free" and type "release"
     * the pattern is ":app:assembleFreeRelease". find() matches it as a substring, so only a task
     * whose text contains that path gets the hook.
     */
    @Override
    public void doAction(Task assembleTask) {
        projectName = assembleTask.getProject().getName();
        Pattern assemblePattern = Pattern.compile(":" + projectName + ":assemble"+ StringUtil.toCapitalize(flavor.flavorName) + StringUtil.toCapitalize(buildType.typeName));
        Matcher assembleMatcher = assemblePattern.matcher(assembleTask.toString());
        if(assembleMatcher.find()) {
            assembleTask.doLast(this);
        }
    }

    /**
     * Runs after assemble. It returns without touching the APK when the stop flag or instant run
     * is set.
     */
    @Override
    public void execute(Task task) {
        if(BuildOption.stop){
            return;
        }
        if (BuildOption.instantRun) {
            return;
        } else {
            Logger.d("IMQA Task", "APK Action");
        }
        action(task.getProject());
    }

    public void action(Project project) {

        currentProject = project;
        projectName = project.getName();

        // apk가 있는 위치가 어디인지 확인한다.
        String apkName = projectName + "-" + flavor.flavorName + "-" + buildType.typeName;
        if(buildType.typeName.equals("release") && !buildType.isMinify())
        {
            apkName = apkName + "-unsigned";
        }
        // An explicit build location puts the sources under <location>/<flavor>/<type>. With an
        // output location, both paths become the project directory.
        if (BuildOption.buildLocation != null && !BuildOption.buildLocation.equals("")) {
            buildLocation = BuildOption.buildLocation;
            sourceLocation = PathBuilder.getBuilder(buildLocation)
                    .addPath(flavor.flavorName)
                    .addPath(buildType.typeName).toString();
        } else if (flavor.outputLocation != null && !flavor.outputLocation.equals("")) {
            buildLocation = flavor.outputLocation;
            // Cuts the output path at its first "/build/", e.g. "/w/app/build/outputs/x.apk"
            // becomes "/w/app". The path must contain "/build/", because otherwise indexOf returns
            // -1 and substring throws.
            buildLocation = buildLocation.substring(0, buildLocation.indexOf("/build/"));
            sourceLocation = PathBuilder.getBuilder(buildLocation).toString();
        } else {
            buildLocation = getBuildLocation();
            sourceLocation = PathBuilder.getBuilder(new File(".").getAbsolutePath())
                    .addPath(flavor.flavorName).addPath(buildType.typeName).toString();
        }
        // Instant-run builds read from the instant-run APK intermediates instead of the location
        // chosen above.
        if (BuildOption.instantRun) {
            sourceLocation = PathBuilder.getBuilder(buildLocation)
                    .addPath("/intermediates/instant-run-apk/")
                    .addPath(flavor.flavorName)
                    .addPath(buildType.typeName).toString();
        }

        toolLocation = BuildToolUtil.getToolLocation(currentProject);
        long timer = System.currentTimeMillis();

        // A failed unzip is only printed, and ends action before the APK is touched.
        File unzipDir = new File(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src/").toString());
        unzipDir.mkdir();

        try {
            FileUtil.decompress(flavor.apkLocation, PathBuilder.getBuilder(sourceLocation)
                    .addPath("/imqa_src/").toString());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            removeTempFiles();
            return;
        }

        Logger.d("APK UNZIP TIME", (System.currentTimeMillis() - timer) + " ms");
        timer = System.currentTimeMillis();

        // Builds "aapt l -a <apk>", with ".exe" added on Windows. The command string goes to
        // AndroidManifestParser, whose result all executors below share.
        StringBuilder manifestCommand = new StringBuilder();
        manifestCommand.append(PathBuilder.getBuilder(toolLocation).addPath("/aapt"));
        if(Os.isFamily("windows")){
            manifestCommand.append(".exe");
        }
        manifestCommand.append(" l -a ");
        manifestCommand.append(PathBuilder.getBuilder(flavor.apkLocation).toString());


        AndroidManifestParser manifestParser = new AndroidManifestParser(manifestCommand.toString());

        Logger.d("MANIFEST PARSE TIME", (System.currentTimeMillis() - timer) + " ms");
        timer = System.currentTimeMillis();

        String srcDir = PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").toString();
        File srcDirFile = new File(srcDir);
        File[] srcFiles = srcDirFile.listFiles();
        // Ends before any dex is converted. The original APK stays in place and is not renamed.
        if (srcDirFile == null || srcFiles == null) {
            Logger.d("Error", "Source 파일 없음");
            return;
        }
        for (File file : srcFiles) {
            // Any entry whose name contains "classes" is taken. Splitting on ".dex" keeps the base
            // name, so "classes2.dex" becomes "classes2".
            if (file.getName().contains("classes")) {
                classesList.add(file.getName().split("\\.dex")[0]);
            }
        }

        for (String classesName : classesList) {
            // The arguments are joined and then split on spaces, so no path may contain a space.
            // --force lets dex2jar overwrite a jar left from an earlier run.
            String argsStr = PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName+".dex").toString()
                    + " --force"
                    + " -o "
                    + PathBuilder.getBuilder(sourceLocation).addPath(classesName+".jar").toString();

            String[] argsStrArr = argsStr.split(" ");
            new Dex2jarCmd().doMain(argsStrArr);

            Logger.d("DEX TO JAR TIME", (System.currentTimeMillis() - timer) + " ms");
            timer = System.currentTimeMillis();


            // The jar is extracted into a folder named after the dex inside the unpacked tree,
            // e.g. "classes2". This is the folder later repacked into the edited jar.
            File unzipJarDir = new File(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName).toString());
            unzipJarDir.mkdir();

            String jarLocation = PathBuilder.getBuilder(sourceLocation).addPath(classesName+".jar").toString();
            try {
                FileUtil.unzipJar(unzipJarDir.getAbsolutePath(), jarLocation);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Logger.d("UNZIP JAR TIME", (System.currentTimeMillis() - timer) + " ms");

            (new File(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + ".dex").toString()))
                    .renameTo(new File(PathBuilder.getBuilder(sourceLocation).addPath(classesName+"_before.dex").toString()));

            timer = System.currentTimeMillis();

            // Re-initialised once for every dex file, before the BuildOption flags are logged and
            // the executors run.
            GJavacAction.initProperty(currentProject);
            Logger.d("BuildOptions", "lifecycleInject " + BuildOption.lifecycleInject + "");
            Logger.d("BuildOptions", "networkInject " + BuildOption.networkInject + "");
            Logger.d("BuildOptions", "fragmentInject " + BuildOption.fragmentInject + "");

            Logger.d("IMQA Task", "BCI Execute");
            // Both executors run once per dex file, with the same manifest parser and build
            // location each time.
            new LifecycleExecutor(projectName).execute(manifestParser, buildLocation);
            new GlobalExecutor().execute(manifestParser, buildLocation);
            Logger.d("BuildTool version", BuildOption.buildToolVersion.toString());

            Logger.d("BCI EXECUTE TIME", (System.currentTimeMillis() - timer) + " ms");
            timer = System.currentTimeMillis();

            // "jar cvf <name>_edited.jar -C <folder>/ ." packs the folder contents at the jar
            // root, so class paths keep the layout of the original jar.
            StringBuilder jarCompCommand = new StringBuilder();
            jarCompCommand.append("jar cvf ");
            jarCompCommand.append(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + "_edited.jar").toString());
            jarCompCommand.append(" -C ");
            jarCompCommand.append(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName).toString());
            jarCompCommand.append("/ .");

            try {
                FileUtil.execCmd(jarCompCommand.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

            Logger.d("JAR COMPRESS TIME", (System.currentTimeMillis() - timer) + " ms");
            timer = System.currentTimeMillis();

            jarToDex(classesName);
            // When jar or dx failed, the original dex goes back, so the APK keeps it.
            File editedDex = new File(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + ".dex").toString());
            if(!editedDex.exists())
                (new File(PathBuilder.getBuilder(sourceLocation).addPath(classesName+"_before.dex").toString())).renameTo(editedDex);

            Logger.d("JAR TO DEX TIME", (System.currentTimeMillis() - timer) + " ms");

            // Per-dex intermediates are deleted. deleteDirectory is also used for the plain jar
            // files, and a failure is only logged.
            if(!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName).toString()))
                Logger.d("File Delete", "Fail at : " + PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName).toString());
            if(!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation).addPath(classesName+".jar").toString()))
                Logger.d("File Delete", "Fail at : " + PathBuilder.getBuilder(sourceLocation).addPath(classesName+".jar").toString());
            if(!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + "_edited.jar").toString()))
                Logger.d("File Delete", "Fail at : " + PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + "_edited.jar").toString());

        }
        // Removes the old signature files, which no longer match the changed dex files, before the
        // tree is repacked and signed again.
        if(!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src/META-INF").toString()))
            Logger.d("File Delete", "Fail at : " + PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src/META-INF").toString());

        (new File(flavor.apkLocation)).renameTo(new File(flavor.apkLocation + ".backup"));

        timer = System.currentTimeMillis();
        try {
            // The repacked, unsigned archive is written to <apk>.zip, which both signing paths
            // read.
            FileUtil.compress2(PathBuilder.getBuilder(sourceLocation + "/imqa_src").toString(), PathBuilder.getBuilder(flavor.apkLocation + ".zip").toString());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // The original APK goes back in place, unchanged, and nothing is signed.
            (new File(flavor.apkLocation + ".backup")).renameTo(new File(flavor.apkLocation));
            removeTempFiles();
            return;
        }

        Logger.d("ZIP COMPRESS TIME", (System.currentTimeMillis() - timer) + " ms");
        timer = System.currentTimeMillis();

        // Passwords are logged only as "****" when present, or as "null".
        Logger.d("KeySigning", "signKeyAlias " + buildType.signKeyAlias + "");
        Logger.d("KeySigning", "signKeyPassword " + (buildType.signKeyPassword != null ? "****" : null));
        Logger.d("KeySigning", "keyStorePath " + buildType.getKeyStorePath() + "");
        Logger.d("KeySigning", "keyStorePassword " + (buildType.keyStorePassword != null ? "****" : null));

        // key signing
        if(BuildOption.buildToolVersion.majorVersion >= 24 &&
                (BuildOption.buildToolVersion.majorVersion != 24 ||
                        BuildOption.buildToolVersion.minorVersion != 0 ||
                        Integer.valueOf(BuildOption.buildToolVersion.microVersion) >= 3))
        {
            apksigning();
        }
        else
        {
            jarsigning();
        }

        Logger.d("KEY SIGNING TIME", (System.currentTimeMillis() - timer) + " ms");

        // Must run last, because it deletes the backup and the zip that the signing steps used.
        removeTempFiles();
        Logger.d("APK Inject", "Success");

    }

    /**
     * Deletes the unpacked tree, the APK backup, the zip and every <name>_before.dex listed in
     * classesList. A failed delete is only logged.
     */
    private void removeTempFiles()
    {
        if(!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").toString()))
            Logger.d("File Delete", "Fail at : "+ sourceLocation +"/imqa_src");
        if(!FileUtil.deleteDirectory(flavor.apkLocation + ".backup"))
            Logger.d("File Delete", "Fail at : "+ flavor.apkLocation +".apk.backup");
        if(!FileUtil.deleteDirectory(flavor.apkLocation + ".zip"))
            Logger.d("File Delete", "Fail at : "+ flavor.apkLocation +".zip");

        for(String classesName : classesList)
        {
            if(!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation).addPath(classesName+"_before.dex").toString()))
                Logger.d("File Delete", "Fail at : "+ sourceLocation + "/" + classesName+"_before.dex");
        }
    }


    /**
     * Runs "dx --dex --debug --output=<tree>/<name>.dex <tree>/<name>_edited.jar", with ".bat"
     * added on Windows. This puts the rewritten dex back where the original was moved from. Errors
     * are only printed.
     */
    private void jarToDex(String classesName) {

        String command = PathBuilder.getBuilder(toolLocation).addPath("/dx").toString();

        if(Os.isFamily("windows")) {
            command += ".bat";
        }
        StringBuilder jar2Dexcommand = new StringBuilder();
        jar2Dexcommand.append(command + " --dex --debug ");
        jar2Dexcommand.append("--output=");

        jar2Dexcommand.append(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + ".dex").toString());
        jar2Dexcommand.append(" ");
        jar2Dexcommand.append(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + "_edited.jar").toString());

        try {
            FileUtil.execCmd(jar2Dexcommand.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs <apk>.zip in place with SHA1withRSA and a SHA1 digest, verifies it, and then aligns it
     * into the APK path. Alignment comes after signing here, because jarsigner rewrites the
     * archive.
     */
    private void jarsigning()
    {
        String jarsignerProc = "jarsigner " +
                "-verbose " +
                "-sigalg SHA1withRSA " +
                "-digestalg SHA1 " +
                "-keystore " + PathBuilder.getBuilder(buildType.getKeyStorePath()).toString() + " " +
                "-storepass "+ buildType.keyStorePassword+" "+
                "-keypass "+ buildType.signKeyPassword +" "+
                PathBuilder.getBuilder(flavor.apkLocation + ".zip").toString() +" "+
                buildType.signKeyAlias;

        try {
            String result = FileUtil.execCmd(jarsignerProc);
            Logger.d("Jarsigner", result);
        } catch (IOException e) {
            e.printStackTrace();
        }



        StringBuilder jarsignerVerifyCommand = new StringBuilder();
        jarsignerVerifyCommand.append("jarsigner -verify ");
        jarsignerVerifyCommand.append(PathBuilder.getBuilder(flavor.apkLocation + ".zip").toString());

        try {
            String result = FileUtil.execCmd(jarsignerVerifyCommand.toString());
            Logger.d("Jarsign verify", result);
        } catch (IOException e) {
            e.printStackTrace();
        }

        zipalign();
    }

    /**
     * Aligns the zip into the APK path first, then signs that APK in place (--out equals the
     * input) and verifies it. Alignment must come first, because apksigner's signature covers the
     * aligned layout.
     */
    private void apksigning()
    {
        zipalign();
        String command = PathBuilder.getBuilder(toolLocation).addPath("/apksigner").toString();
        if(Os.isFamily("windows")) {
            command += ".bat";
        }
        String apksignerProc = command + " sign " +
                "--ks " + PathBuilder.getBuilder(buildType.getKeyStorePath()).toString() + " "
                +"--ks-key-alias "+ buildType.signKeyAlias +" "+
                "--ks-pass "+"pass:"+ buildType.keyStorePassword +" "+
                "--key-pass "+"pass:"+ buildType.signKeyPassword +" "+
                "--out " + PathBuilder.getBuilder(flavor.apkLocation).toString() +" "+
                PathBuilder.getBuilder(flavor.apkLocation).toString();

        try {
            String result = FileUtil.execCmd(apksignerProc);
            Logger.d("Apksigner", result);
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder apksignerVerifyCommand = new StringBuilder();
        apksignerVerifyCommand.append(command +" verify "+
                PathBuilder.getBuilder(flavor.apkLocation).toString());

        try {
            String result = FileUtil.execCmd(apksignerVerifyCommand.toString());
            Logger.d("Apksign verify", result);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * "zipalign -f -v 4 <apk>.zip <apk>" overwrites any file at the APK path with a copy aligned
     * to 4 bytes. "-c -v 4" then checks the result. Failures are only printed.
     */
    private void zipalign()
    {
        StringBuilder zipalignCommand = new StringBuilder();
        String command = PathBuilder.getBuilder(toolLocation).addPath("/zipalign").toString();
        if(Os.isFamily("windows")) {
            command += ".exe";
        }
        zipalignCommand.append(command);
        zipalignCommand.append(" -f -v 4 ");
        zipalignCommand.append(PathBuilder.getBuilder(flavor.apkLocation + ".zip").toString());
        zipalignCommand.append(" ");
        zipalignCommand.append(PathBuilder.getBuilder(flavor.apkLocation).toString());

        try {
            String result = FileUtil.execCmd(zipalignCommand.toString());
            Logger.d("Zipalign", result);
        } catch (IOException e) {
            e.printStackTrace();
        }



        StringBuilder zipalignVerifyCommand = new StringBuilder();
        zipalignVerifyCommand.append(command +" -c -v 4 "+
                PathBuilder.getBuilder(flavor.apkLocation).toString());
        try {
            String result = FileUtil.execCmd(zipalignVerifyCommand.toString());
            Logger.d("Zipalign Verify", result);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
