/*
 * Checks the class rewriting without a real Android build. @Before compiles the LIBRARY sources
 * with the system Java compiler, which include minimal Android classes and SDK classes whose
 * methods append to IMQAMpmAgent.calls. It then compiles the APP sources against them, writes a
 * merged manifest, and resets BuildOption and the mapping decoder. Most tests run CompileAction
 * over the app class folder, load the classes in a fresh URLClassLoader without a parent, and
 * compare the calls recorded. The rest check folder lookup for a flavored variant built from
 * proxied Android plugin objects, the merged-manifest location, switched-off injection and
 * framework types renamed by a mapping file.
 */
package io.ralvotro.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.ralvotro.injector.util.BuildOption;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles stand-ins for the Android classes, test versions of the SDK classes that record their
 * calls, and app classes; rewrites the app classes as CompileAction does, then loads and runs them.
 */
public class InjectionTest {
    /**
     * Pairs of fully qualified name and source; compile writes each to the path the name gives.
     * The recording calls list is static, and it starts empty in every run because the library is
     * loaded anew each time.
     */
    private static final String[] LIBRARY = {
            "android.os.Bundle", "package android.os; public class Bundle {}",
            "android.content.Context", "package android.content; public class Context {}",
            "android.view.View", "package android.view; public class View { public interface OnClickListener { void onClick(View v); } }",
            "android.view.ViewGroup", "package android.view; public class ViewGroup extends View {}",
            "android.view.LayoutInflater", "package android.view; public class LayoutInflater {}",
            "android.app.Activity", "package android.app; public class Activity {"
                    + " protected void onCreate(android.os.Bundle b) {} protected void onStart() {} protected void onResume() {} }",
            "android.app.Fragment", "package android.app; import android.view.*; public class Fragment {"
                    + " public android.content.Context getContext() { return null; } public void onCreate(android.os.Bundle b) {}"
                    + " public View onCreateView(LayoutInflater i, ViewGroup c, android.os.Bundle b) { return new View(); }"
                    + " public void onStart() {} public void onResume() {} }",
            "io.ralvotro.mpm.IMQAMpmAgent", "package io.ralvotro.mpm; import java.util.*; public class IMQAMpmAgent {"
                    + " public static final List<String> calls = new ArrayList<>(); private static final IMQAMpmAgent agent = new IMQAMpmAgent();"
                    + " public static IMQAMpmAgent getInstance() { return agent; }"
                    + " public IMQAMpmAgent setActivityContext(android.content.Context c) { return this; }"
                    + " public void startRender(android.app.Activity a, String s) { calls.add(\"startRender \" + a.getClass().getSimpleName() + \" \" + s); }"
                    + " public void endRender(android.app.Activity a, String s) { calls.add(\"endRender \" + a.getClass().getSimpleName() + \" \" + s); }"
                    + " public void startEvent(String c, String m) { calls.add(\"startEvent \" + c + \" \" + m); }"
                    + " public void endEvent(String c, String m) { calls.add(\"endEvent \" + c + \" \" + m); }"
                    + " public void startFragmentRender(String c, String m) { calls.add(\"startFragmentRender \" + c + \" \" + m); }"
                    + " public void endFragmentRender(String c, String m) { calls.add(\"endFragmentRender \" + c + \" \" + m); } }",
            "io.ralvotro.core.dump.ActivityRenderData", "package io.ralvotro.core.dump; public class ActivityRenderData {"
                    + " public static final String CREATED = \"CREATED\", STARTED = \"STARTED\", RESUMED = \"RESUMED\"; }",
            "io.ralvotro.core.http.ConnectionWrapper", "package io.ralvotro.core.http; import java.net.*; public class ConnectionWrapper {"
                    + " public static URLConnection wrap(HttpURLConnection c) { io.ralvotro.mpm.IMQAMpmAgent.calls.add(\"wrap \" + c.getURL()); return c; } }",
            // Renamed framework types, for the mapping test.
            "x.Click", "package x; public interface Click { void onClick(android.view.View v); }",
            "x.Frag", "package x; public class Frag extends android.app.Fragment {}",
    };

    /**
     * One class per injection case: lifecycle overrides, an inherited onResume shared by two
     * activities, a click listener, a fragment, a URL connection, types renamed by mapping, and a
     * class in the default package.
     */
    private static final String[] APP = {
            "app.MainActivity", "package app; public class MainActivity extends android.app.Activity {"
                    + " protected void onCreate(android.os.Bundle b) { super.onCreate(b); } protected void onStart() { super.onStart(); } }",
            "app.BaseActivity", "package app; public class BaseActivity extends android.app.Activity { protected void onResume() { super.onResume(); } }",
            "app.SecondActivity", "package app; public class SecondActivity extends BaseActivity {}",
            "app.ThirdActivity", "package app; public class ThirdActivity extends BaseActivity {}",
            "app.Listener", "package app; public class Listener implements android.view.View.OnClickListener {"
                    + " public void onClick(android.view.View v) { if (v == null) return; v.toString(); } }",
            "app.PageFragment", "package app; import android.view.*; public class PageFragment extends android.app.Fragment {"
                    + " public View onCreateView(LayoutInflater i, ViewGroup c, android.os.Bundle b) { View v = super.onCreateView(i, c, b); return v; } }",
            "app.Net", "package app; public class Net { public static Object open() throws java.io.IOException {"
                    + " return new java.net.URL(\"http://127.0.0.1:9/\").openConnection(); } }",
            "app.MappedListener", "package app; public class MappedListener implements x.Click { public void onClick(android.view.View v) {} }",
            "app.MappedFragment", "package app; public class MappedFragment extends x.Frag {}",
            // Shrunk builds may move classes into the default package.
            "a", "public class a extends android.app.Fragment implements android.view.View.OnClickListener { public void onClick(android.view.View v) {} }",
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File library;
    private File classes;

    @Before
    public void compile() throws Exception {
        // BuildOption holds static state, so it is reset before every test; tests that switch
        // options off depend on this.
        BuildOption.init();
        File empty = folder.newFile("empty-mapping.txt");
        // Every test starts from an empty mapping; the mapping test calls init again with its own
        // file.
        MappingDecoder.getInstance().init(empty);
        library = compile("library", LIBRARY, null);
        // App classes need the library on the classpath to compile.
        classes = compile("classes", APP, library);
        // A merged manifest with the three forms of activity names.
        File manifest = new File(folder.getRoot(), "app/manifests/debug/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        // The activity names appear in the relative, bare and fully qualified forms,
        // ".MainActivity", "SecondActivity" and "app.ThirdActivity", with package "app".
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"app\"><application>"
                + "<activity android:name=\".MainActivity\"/><activity android:name=\"SecondActivity\"/>"
                + "<activity android:name=\"app.ThirdActivity\"/></application></manifest>").getBytes());
        // Names the folder under the module where the manifest above was written.
        BuildOption.manifestLocation = "manifests";
    }

    private File compile(String name, String[] sources, File classpath) throws Exception {
        File sourceDir = folder.newFolder(name + "-src");
        File output = folder.newFolder(name);
        // --release 8 compiles against the Java 8 API and class file format.
        List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-d", output.getPath()));
        if (classpath != null) {
            args.addAll(Arrays.asList("-cp", classpath.getPath()));
        }
        // Sources come as name/source pairs, so the step is two; e.g. "app.Net" is written to
        // app/Net.java.
        for (int i = 0; i < sources.length; i += 2) {
            File source = new File(sourceDir, sources[i].replace('.', '/') + ".java");
            source.getParentFile().mkdirs();
            Files.write(source.toPath(), sources[i + 1].getBytes());
            args.add(source.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // javac returns 0 only when every source compiles.
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
        return output;
    }

    private void rewrite() {
        AndroidManifestParser parser = new AndroidManifestParser(new File(folder.getRoot(), "app").getPath(), "", "debug", "app");
        // The rewritten class files must land back in the classes folder, since run loads from
        // there.
        new CompileAction(BuildOption.BUILD_LOCATION_TYPE.classes, "app", null, null, classes.getPath(), parser).execute(null);
    }

    /** Runs a public or protected no-argument-or-null-argument method of a new instance, loaded fresh. */
    private List<String> run(String className, String... methods) throws Exception {
        // A null parent keeps the app and SDK classes out of the test's own loader, so each run
        // loads the rewritten bytes and a new, empty calls list.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL(), library.toURI().toURL()}, null)) {
            List<?> calls = (List<?>) loader.loadClass("io.ralvotro.mpm.IMQAMpmAgent").getField("calls").get(null);
            Class<?> type = loader.loadClass(className);
            // Every class run here needs a public no-argument constructor.
            Object target = type.getConstructor().newInstance();
            for (String name : methods) {
                Method method = findMethod(type, name);
                method.setAccessible(true);
                // Each parameter gets null, e.g. onCreate(Bundle) is called with a null Bundle.
                Object result = method.invoke(target, new Object[method.getParameterCount()]);
                // After rewriting, onCreateView must still return the View from super.
                if (name.equals("onCreateView")) {
                    assertNotNull(result);
                }
            }
            List<String> recorded = new ArrayList<>();
            for (Object call : calls) {
                recorded.add(call.toString());
            }
            return recorded;
        }
    }

    private static Method findMethod(Class<?> type, String name) {
        // Walks up the superclasses so inherited methods, such as onResume of BaseActivity, are
        // found; the first match by name wins, whatever its parameters.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    return method;
                }
            }
        }
        // A missing method fails the test with its name.
        throw new AssertionError(name);
    }

    @Test
    public void activityLifecycleReportsRender() throws Exception {
        rewrite();
        assertEquals(Arrays.asList("startRender MainActivity CREATED", "endRender MainActivity CREATED",
                "startRender MainActivity STARTED", "endRender MainActivity STARTED"), run("app.MainActivity", "onCreate", "onStart"));
        // onResume is declared in the base class that SecondActivity and ThirdActivity share: wrapped once.
        assertEquals(Arrays.asList("startRender SecondActivity RESUMED", "endRender SecondActivity RESUMED"), run("app.SecondActivity", "onResume"));
        assertEquals(Arrays.asList("startRender ThirdActivity RESUMED", "endRender ThirdActivity RESUMED"), run("app.ThirdActivity", "onResume"));
    }

    @Test
    public void connectionsListenersAndFragmentsAreWrapped() throws Exception {
        rewrite();
        // The connection from openConnection must pass through ConnectionWrapper.wrap, which
        // records its URL.
        assertEquals(Arrays.asList("wrap http://127.0.0.1:9/"), run("app.Net", "open"));
        // Event calls carry the internal class name with slashes, and the method name.
        assertEquals(Arrays.asList("startEvent app/Listener onClick", "endEvent app/Listener onClick"), run("app.Listener", "onClick"));
        List<String> expected = new ArrayList<>();
        for (String method : new String[]{"onCreate", "onCreateView", "onStart", "onResume"}) {
            expected.add("startFragmentRender app/PageFragment " + method);
            expected.add("endFragmentRender app/PageFragment " + method);
        }
        assertEquals(expected, run("app.PageFragment", "onCreate", "onCreateView", "onStart", "onResume"));
        // The default-package class a is both a fragment and a click listener, so both kinds of
        // calls are recorded, with class name "a".
        assertEquals(Arrays.asList("startEvent a onClick", "endEvent a onClick", "startFragmentRender a onStart", "endFragmentRender a onStart"),
                run("a", "onClick", "onStart"));
    }

    /** An Android plugin interface whose methods answer by name from the given pairs, null otherwise. */
    private static <T> T androidModel(Class<T> type, Object... answers) {
        Map<Object, Object> byName = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            byName.put(answers[i], answers[i + 1]);
        }
        // Each call on the interface answers by method name alone, so arguments are ignored and
        // unlisted methods return null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> byName.get(method.getName())));
    }

    @Test
    public void flavoredVariantIsFoundInItsFlavorAndTypeFolders() throws Exception {
        File module = new File(folder.getRoot(), "app");
        // The compiled classes move to build/intermediates/classes/free/debug, the
        // flavor-then-type layout the variant must lead to.
        File flavored = new File(module, "build/intermediates/classes/free/debug");
        flavored.getParentFile().mkdirs();
        classes = Files.move(classes.toPath(), flavored.toPath()).toFile();
        // Only the file's place in the flavored generated-source folder is set up; it stays empty.
        File buildConfig = new File(module, "build/generated/source/buildConfig/free/debug/app/BuildConfig.java");
        buildConfig.getParentFile().mkdirs();
        buildConfig.createNewFile();
        // The manifest is copied into the flavor/type folder as well.
        File manifest = new File(module, "manifests/free/debug/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.copy(new File(module, "manifests/debug/AndroidManifest.xml").toPath(), manifest.toPath());
        // The variant answers flavor "free", build type "debug" without minify, and one output APK
        // path.
        ApplicationVariant variant = androidModel(ApplicationVariant.class, "getFlavorName", "free",
                "getBuildType", androidModel(com.android.builder.model.BuildType.class, "getName", "debug", "isMinifyEnabled", false),
                "getOutputs", Arrays.asList(androidModel(BaseVariantOutput.class, "getOutputFile", new File(module, "build/outputs/apk/app-free-debug.apk"))));

        // The module is found relative to the working folder, where Gradle is started.
        String projectName = Paths.get("").toAbsolutePath().relativize(module.toPath()).toString();
        // This constructor takes the variant's build type and flavor instead of a class folder and
        // parser.
        new CompileAction(BuildOption.BUILD_LOCATION_TYPE.classes, projectName, new BuildType(variant), new Flavor(variant)).execute(null);
        assertEquals(Arrays.asList("startRender MainActivity CREATED", "endRender MainActivity CREATED"), run("app.MainActivity", "onCreate"));
        assertEquals(Arrays.asList("startEvent app/Listener onClick", "endEvent app/Listener onClick"), run("app.Listener", "onClick"));
    }

    @Test
    public void androidPlugin4ManifestIsFoundInMergedManifests() throws Exception {
        File module = new File(folder.getRoot(), "app");
        // The manifest moves from app/manifests/debug to
        // build/intermediates/merged_manifests/debug.
        File merged = new File(module, "build/intermediates/merged_manifests/debug");
        merged.getParentFile().mkdirs();
        Files.move(new File(module, "manifests/debug").toPath(), merged.toPath());
        // No manifest folder is named and the Gradle version is parsed as 4.1.0, so the parser
        // must look in merged_manifests.
        BuildOption.manifestLocation = "";
        BuildOption.gradleVersion.parse("4.1.0");
        // Names come back as written, with dots turned into slashes: ".MainActivity" gives
        // "/MainActivity" and "app.ThirdActivity" gives "app/ThirdActivity".
        assertEquals(Arrays.asList("/MainActivity", "SecondActivity", "app/ThirdActivity"),
                new AndroidManifestParser(module.getPath(), "", "debug", "app").getActivityList());
    }

    @Test
    public void switchedOffInjectionLeavesClassesAlone() throws Exception {
        // These static switches are set after the @Before reset, which restores them for the next
        // test.
        BuildOption.networkInject = false;
        BuildOption.lifecycleInject = false;
        BuildOption.fragmentInject = false;
        rewrite();
        // Empty lists mean no call was wrapped.
        assertEquals(Arrays.asList(), run("app.Net", "open"));
        assertEquals(Arrays.asList(), run("app.MainActivity", "onCreate"));
        assertEquals(Arrays.asList(), run("app.PageFragment", "onCreateView"));
    }

    @Test
    public void mappedListenerAndFragmentTypesAreFound() throws Exception {
        File mapping = folder.newFile("mapping.txt");
        // Each class line maps an original name to a renamed one, e.g. android.app.Fragment ->
        // x.Frag, matching the renamed types compiled in LIBRARY.
        Files.write(mapping.toPath(), ("android.view.View$OnClickListener -> x.Click:\n    void onClick(android.view.View) -> onClick\n"
                + "android.app.Fragment -> x.Frag:\n").getBytes());
        // Replaces the empty mapping set up in @Before.
        MappingDecoder.getInstance().init(mapping);
        assertTrue(MappingDecoder.getInstance().isDecoded());
        rewrite();
        // MappedListener only implements x.Click, so it is instrumented only if x.Click is read as
        // the click listener interface through the mapping.
        assertEquals(Arrays.asList("startEvent app/MappedListener onClick", "endEvent app/MappedListener onClick"), run("app.MappedListener", "onClick"));
        assertEquals(Arrays.asList("startFragmentRender app/MappedFragment onStart", "endFragmentRender app/MappedFragment onStart"),
                run("app.MappedFragment", "onStart"));
    }
}
