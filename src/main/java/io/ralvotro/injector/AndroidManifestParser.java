/*
 * Reads an Android app's manifest to collect its activity names and its package, either from a
 * merged AndroidManifest.xml under the project's build folder or from the text output of a
 * command. The file constructor picks the manifest folder from BuildOption's plugin version or
 * custom location, then parses the XML with external entities turned off. The command constructor
 * runs FileUtil.execCmd and scans its output piece by piece. File mode stores activities and
 * sourceSet in slash form and keeps the packageName it was given, while command mode stores dotted
 * activity names and builds packageName and packageNameArr itself. checkActivityManifest is a
 * separate static check on a library manifest.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.FileUtil;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AndroidManifestParser {

    /**
     * Filled by whichever constructor runs; getActivityList hands out this same list.
     */
    private ArrayList<String> activityList = new ArrayList<String>();

    private String manifestFullLocation;

    private String projectName = "";
    private String flavor = "";
    private String buildType = "";
    private String packageName = "";

    /**
     * Set only in command mode; it stays null when the file constructor is used.
     */
    private String packageNameArr[] = null;
    /**
     * Package as a slash path, e.g. com/example, in both modes.
     */
    private String sourceSet = "";
    private String manifestLocation = "";

    public AndroidManifestParser(String projectName, String flavor, String buildType, String packageName) {
        this.projectName = projectName;
        this.buildType = buildType;
        this.flavor = flavor;
        this.packageName = packageName;

        // With no custom manifest location, the merged manifest folder depends on the plugin
        // version: 3.3 and later use merged_manifests/variant, 3.2 adds
        // process<Flavor><Type>Manifest/merged, older 3.x and 2.2.3 use
        // manifests/full/flavor/buildType.
        if(BuildOption.manifestLocation == null || BuildOption.manifestLocation.equals("")) {
            if(BuildOption.gradleVersion.isAtLeast(3, 0)) {
                if(BuildOption.gradleVersion.isAtLeast(3, 3)) {
                    PathBuilder builder = PathBuilder.getBuilder("/build/intermediates/merged_manifests/");
                    // The variant folder joins the flavor and the capitalized build type, e.g.
                    // free and debug give freeDebug; without a flavor it is just the build type.
                    if(!flavor.equals("")) builder.addPath(flavor + StringUtil.toCapitalize(buildType));
                    else builder.addPath(buildType);
                    manifestLocation = builder.toString();
                } else if(BuildOption.gradleVersion.minorVersion >= 2) {
                    // support 3.2
                    PathBuilder builder = PathBuilder.getBuilder("/build/intermediates/merged_manifests/");
                    if(!flavor.equals("")) builder.addPath(flavor + StringUtil.toCapitalize(buildType));
                    else builder.addPath(buildType);
                    builder.addPath("process"
                            + StringUtil.toCapitalize(flavor)
                            + StringUtil.toCapitalize(buildType)
                            + "Manifest")
                            .addPath("merged");
                    manifestLocation = builder.toString();
                } else {
                    PathBuilder builder = PathBuilder.getBuilder("/build/intermediates/manifests/full/");
                    if(!flavor.equals("")) builder.addPath(flavor).addPath(buildType);
                    else builder.addPath(buildType);
                    manifestLocation = builder.toString();
                }
            } else if(BuildOption.gradleVersion.majorVersion == 2 && BuildOption.gradleVersion.minorVersion == 2 && BuildOption.gradleVersion.microVersion.equals("3")) {
                PathBuilder builder = PathBuilder.getBuilder("/build/intermediates/manifests/full/");
                if(!flavor.equals("")) builder.addPath(flavor).addPath(buildType);
                else builder.addPath(buildType);
                manifestLocation = builder.toString();
            } else {
                manifestLocation = PathBuilder.getBuilder("/build/intermediates/manifests/full/").toString();
            }

            // The result is prefixed with the project name and ends in /AndroidManifest.xml.
            manifestLocation = findManifestLocation(PathBuilder.getBuilder(projectName).addPath(manifestLocation).toString());

        } else {
            //custom manifest location
            manifestLocation = BuildOption.manifestLocation;

            // The custom layout resolves to
            // projectName/location[/flavor]/buildType/AndroidManifest.xml.
            if(!flavor.equals("")) manifestLocation = PathBuilder.getBuilder(manifestLocation).addPath(flavor).toString();
            manifestLocation = findManifestLocation(PathBuilder.getBuilder(projectName).addPath(manifestLocation).addPath(buildType).toString());
        }

        findActivityList(manifestLocation);
    }

    public AndroidManifestParser(String manifestCommand){
        Logger.d("Manifest Command", manifestCommand);

        try {
            String manifestRaw = FileUtil.execCmd(manifestCommand);

            // Keeps the text after the first Android manifest: marker and splits it wherever
            // whitespace is followed by any one character and a colon, so each entry is the text
            // between such markers.
            String[] manifestRawArr = manifestRaw.split("Android manifest:")[1].split("\\s.:");

            boolean isActivity = false;
            for(String entry : manifestRawArr){
                entry = entry.trim();

                String tagPackageName = "package=\"";
                if(entry.lastIndexOf(tagPackageName) != -1){
                    int beginIndex = entry.lastIndexOf(tagPackageName) + tagPackageName.length();
                    // The package value runs from just after package=" to the last " ( in the
                    // entry; a later package entry overwrites the array.
                    int endIndex = entry.lastIndexOf("\" (");
                    this.packageNameArr = entry.substring(beginIndex, endIndex).split("\\.");
                }

                String tagActivityRoot = "activity (line";
                if(entry.lastIndexOf(tagActivityRoot) != -1){
                    // An activity entry arms the flag so that the next android:name entry is taken
                    // as its name. The flag is cleared after use, so names on other elements are
                    // skipped.
                    isActivity = true;
                }

                String tagActivity = "android:name";
                if(isActivity && entry.lastIndexOf(tagActivity) != -1){
                    String tagActivityBegin = "=\"";
                    String tagActivityEnd = "\" (Raw:";
                    // The name starts after the first =" and ends before the last " (Raw:, and it
                    // is stored in dotted form, unlike in file mode.
                    int tagActivityBeginIndex = entry.indexOf(tagActivityBegin) + tagActivityBegin.length();
                    int tagActivityEndIndex = entry.lastIndexOf(tagActivityEnd);

                    String manifestAnalyzed = entry.substring(tagActivityBeginIndex, tagActivityEndIndex);
                    this.activityList.add(manifestAnalyzed);
                    isActivity = false;
                }

            }

            // Builds a dotted name with a leading dot, e.g. [com, example] gives ".com.example";
            // sourceSet is the same package as a slash path, "com/example", as in file mode.
            // Throws if no package attribute was seen.
            for (String packageName: this.packageNameArr) {
                this.packageName += "." + packageName;
                this.sourceSet = this.packageName.substring(1).replace(".", "/");
            }
        } catch (IOException e) {
            // A failed command is only printed, and the fields keep whatever was set before the
            // failure.
            e.printStackTrace();
        }
    }

    public ArrayList<String> getActivityList() {
        return activityList;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String[] getPackageNameArray(){
        return this.packageNameArr;
    }

    public String getSourceSet(){
        return this.sourceSet;
    }

    /**
     * Only builds the path and logs it; nothing here checks that the file exists.
     */
    private String findManifestLocation(String fileName) {
        fileName = PathBuilder.getBuilder(fileName).addPath("/AndroidManifest.xml").toString();
        Logger.d("Manifest Location", fileName);
        return fileName;
    }


    private void findActivityList(String fileName) {
        NodeList nodeList = null;

        try {
            File fXmlFile = new File(fileName);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);

            doc.getDocumentElement().normalize();

            // getAttribute returns an empty string when the root has no package attribute, which
            // leaves sourceSet empty.
            String beforePackageName = doc.getDocumentElement().getAttribute("package");

            beforePackageName = beforePackageName.replace(".", "/");
            sourceSet = beforePackageName;

            NodeList applicationList = doc.getElementsByTagName("application");
            // Only the first application element is scanned. Without one, item(0) is null and the
            // resulting exception is caught below, leaving the list empty.
            nodeList = applicationList.item(0).getChildNodes();

            for (int index = 0; index < nodeList.getLength(); index++) {
                Node nNode = nodeList.item(index);

                // Skips the text and comment nodes that sit between child elements.
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    if(nNode.getNodeName().equals("activity")){
                        Element eElement = (Element) nNode;
                        String activityName = findActivityName(eElement);

                        if(activityName != null){
                            // Stored in slash form, e.g. .ui.MainActivity becomes
                            // /ui/MainActivity.
                            activityName = activityName.replace(".", "/");
                            activityList.add(activityName);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any read or parse error is printed and leaves activityList as filled so far.
            e.printStackTrace();
        }
    }

    /**
     * getAttribute returns an empty string for a missing attribute. So only an explicit
     * android:enabled="false" drops the activity, and an activity without android:name yields an
     * empty name that is still added.
     */
    private String findActivityName(Element eElement){
        String sTag = "android:name";
        String enabled = "android:enabled";

        if(eElement.getAttribute(enabled).equals("false")){
            return null;
        }
        return eElement.getAttribute(sTag);
    }

    /**
     * Turns the library manifest's package into slash form, e.g. com.example.lib becomes
     * com/example/lib, and compares it exactly with targetPackageName, which must already use
     * slashes. Returns false on any read or parse error.
     */
    public static boolean checkActivityManifest(String fileName, String targetPackageName) {
        try {
            File fXmlFile = new File(fileName);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);

            doc.getDocumentElement().normalize();

            String libPackageName = doc.getDocumentElement().getAttribute("package");
            libPackageName = libPackageName.replace(".", "/");
            Logger.d("Check library manifest", targetPackageName + " / " + libPackageName);
            return targetPackageName.equals(libPackageName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
