package io.ralvotro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.googlecode.dex2jar.tools.Dex2jarCmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Builds a copy of example/ as the README does, with Gradle as a subprocess, and reads the rewritten
 * classes.
 */
public class ExampleBuildTest {
    /**
     * aapt and apksigner are run from this fixed folder, so the tests need the build tools
     * installed there.
     */
    private static final String TOOLS = "/usr/lib/android-sdk/build-tools/29.0.3/";
    private static final String PACKAGE = "io/ralvotro/example/";
    /**
     * Jar entry paths of SDK classes; finding them in the dex shows the SDK was packaged, not only
     * referenced.
     */
    private static final List<String> SDK_CLASSES = Arrays.asList("io/ralvotro/mpm/IMQAMpmAgent.class",
            "io/ralvotro/core/http/ConnectionWrapper.class", "io/ralvotro/core/dump/ActivityRenderData.class");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Every call into the SDK, once each, as "Class.method Owner.name". */
    private static List<String> expectedCalls() {
        // Seventeen entries in all, sorted at the end because sdkCalls sorts too; the lists are
        // compared whole, so any duplicate or missing call fails.
        List<String> calls = new ArrayList<>(Arrays.asList("ClickListener.onClick IMQAMpmAgent.startEvent",
                "ClickListener.onClick IMQAMpmAgent.endEvent", "NetworkClient.run ConnectionWrapper.wrap"));
        // Each listed method gets one start/end render pair; onResume is counted only in
        // BaseActivity, whose class file holds its body.
        for (String method : new String[]{"MainActivity.onCreate", "MainActivity.onStart", "BaseActivity.onResume"}) {
            calls.add(method + " IMQAMpmAgent.startRender");
            calls.add(method + " IMQAMpmAgent.endRender");
        }
        for (String method : new String[]{"onCreate", "onCreateView", "onStart", "onResume"}) {
            calls.add("ExampleFragment." + method + " IMQAMpmAgent.startFragmentRender");
            calls.add("ExampleFragment." + method + " IMQAMpmAgent.endFragmentRender");
        }
        Collections.sort(calls);
        return calls;
    }

    private File copyExample() throws Exception {
        Path source = new File("example").toPath();
        Path target = folder.newFolder("example").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // The method reference turns the stream into an Iterable so the loop body may throw
            // checked exceptions.
            for (Path file : (Iterable<Path>) files::iterator) {
                String relative = source.relativize(file).toString();
                // Skips build output and Gradle cache folders at any depth, e.g. "build/x",
                // "app/build/x" or ".gradle/y", so each build starts from sources only.
                if (Files.isRegularFile(file) && !relative.matches("(.*/)?(build|\\.gradle)/.*")) {
                    // Files.copy does not create parent folders, so they are made first.
                    Files.createDirectories(target.resolve(relative).getParent());
                    Files.copy(file, target.resolve(relative));
                }
            }
        }
        return target.toFile();
    }

    private static String run(File dir, String... command) throws Exception {
        // stderr is merged into stdout so one read drains the process; reading fully before
        // waitFor keeps a full pipe from stalling it.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        // The whole output is the assertion message, so a failed command shows its log.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String gradle(File example, String task) throws Exception {
        // --no-daemon runs each build in its own process, and --console=plain keeps the log free
        // of progress rendering, so its text can be searched.
        return run(example, "gradle", "--no-daemon", "--console=plain", "-I", "/usr/share/android-sdk-helper/init.gradle", task);
    }

    /** The SDK calls in the given classes; names maps an internal class name to its source name. */
    private static List<String> sdkCalls(Map<String, byte[]> classes, Map<String, String> names) {
        List<String> calls = new ArrayList<>();
        for (byte[] bytes : classes.values()) {
            // Flags 0 means nothing is skipped while parsing, so method code reaches
            // visitMethodInsn.
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                String className;

                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    className = names.getOrDefault(name, name).substring(PACKAGE.length());
                }

                @Override
                public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean itf) {
                            // Counts only calls to io/ralvotro/ classes outside the example
                            // package, leaving out getInstance and setActivityContext so only the
                            // measuring calls are compared.
                            if (owner.startsWith("io/ralvotro/") && !owner.startsWith(PACKAGE) && !name.equals("getInstance")
                                    && !name.equals("setActivityContext")) {
                                // The owner is cut to its simple name, e.g. owner
                                // io/ralvotro/mpm/IMQAMpmAgent with name startEvent gives
                                // "IMQAMpmAgent.startEvent".
                                calls.add(className + "." + method + " " + owner.substring(owner.lastIndexOf('/') + 1) + "." + name);
                            }
                        }
                    };
                }
            }, 0);
        }
        Collections.sort(calls);
        return calls;
    }

    /**
     * Reads every entry of dir, keyed by its file name, e.g. "MainActivity.class".
     */
    private static Map<String, byte[]> classFiles(File dir) throws Exception {
        Map<String, byte[]> classes = new HashMap<>();
        for (File file : dir.listFiles()) {
            classes.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        return classes;
    }

    /** The classes that the APK's classes.dex defines, by class file name, through dex2jar. */
    private Map<String, byte[]> dexClasses(File apk) throws Exception {
        // Both files are under the rule's folder, so JUnit deletes them after the test.
        File dex = File.createTempFile("classes", ".dex", folder.getRoot());
        File jar = new File(dex.getPath() + ".jar");
        try (ZipFile zip = new ZipFile(apk)) {
            // Only the entry named classes.dex is read.
            Files.write(dex.toPath(), readAll(zip.getInputStream(zip.getEntry("classes.dex"))));
        }
        new Dex2jarCmd().doMain(dex.getPath(), "-o", jar.getPath());
        Map<String, byte[]> classes = new HashMap<>();
        try (ZipFile zip = new ZipFile(jar)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Keys are jar entry paths such as "io/ralvotro/mpm/IMQAMpmAgent.class", the same
                // form as SDK_CLASSES and the PACKAGE filter.
                if (entry.getName().endsWith(".class")) {
                    classes.put(entry.getName(), readAll(zip.getInputStream(entry)));
                }
            }
        }
        return classes;
    }

    @Test
    public void debugBuildIsRewrittenOnce() throws Exception {
        File example = copyExample();
        gradle(example, "assembleDebug");
        // The instrumented class files of the debug build, read as they are before packaging.
        File classes = new File(example, "app/build/intermediates/classes/debug/" + PACKAGE);
        // Debug classes keep their names, so an empty map is passed.
        assertEquals(expectedCalls(), sdkCalls(classFiles(classes), Collections.emptyMap()));

        File apk = new File(example, "app/build/outputs/apk/app-debug.apk");
        assertTrue(dexClasses(apk).keySet().containsAll(SDK_CLASSES));
        String resources = run(example, TOOLS + "aapt", "dump", "--values", "resources", apk.getPath());
        // The project key must reach the APK as a string resource holding the example's value.
        assertTrue(resources, resources.contains("string/imqa_project_key") && resources.contains("\"example-project-key\""));

        // A second build over the same output must leave the call list unchanged, so already
        // rewritten classes are not instrumented again.
        gradle(example, "assembleDebug");
        assertEquals(expectedCalls(), sdkCalls(classFiles(classes), Collections.emptyMap()));
    }

    @Test
    public void releaseBuildUploadsMappingAndRewritesApk() throws Exception {
        File example = copyExample();
        File store = folder.newFolder("store");
        // The server gets "0" and the store folder as arguments; its first output line must end
        // with ':' and the port it listens on.
        Process server = new ProcessBuilder("java", new File("stubs/MappingServer.java").getAbsolutePath(), "0", store.getPath())
                .redirectErrorStream(true).start();
        try {
            // readLine blocks until that line is printed, so the build starts only after the
            // server has reported its port.
            String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            String port = ready.substring(ready.lastIndexOf(':') + 1);
            // Points the build's upload at this server, under the example project key.
            Files.write(new File(example, "app/imqa-service.properties").toPath(),
                    ("projectKey=example-project-key\nuploadServer=http://127.0.0.1:" + port + "\n").getBytes());
            gradle(example, "assembleRelease");
        } finally {
            // In finally, so the server stops even when the build fails.
            server.destroy();
        }

        File mapping = new File(example, "app/build/outputs/mapping/release/mapping.txt");
        // The upload must be stored under the key and version folders in the store, byte for byte
        // equal to the build's mapping.
        assertArrayEquals(Files.readAllBytes(mapping.toPath()),
                Files.readAllBytes(new File(store, "example-project-key/1.0/mapping.txt").toPath()));

        File apk = new File(example, "app/build/outputs/apk/app-release.apk");
        // run fails the test on a non-zero exit, so this requires the rewritten APK to pass
        // signature verification.
        run(example, TOOLS + "apksigner", "verify", apk.getPath());
        String manifest = run(example, TOOLS + "aapt", "l", "-a", apk.getPath());
        // The rewritten APK must still declare both activities by their full names.
        assertTrue(manifest, manifest.contains("\"io.ralvotro.example.MainActivity\"") && manifest.contains("\"io.ralvotro.example.SecondActivity\""));

        // The obfuscated classes of the APK, named back through the mapping.
        Map<String, String> names = new HashMap<>();
        for (String line : Files.readAllLines(mapping.toPath())) {
            // In the mapping file, class lines are unindented and end with ':', e.g.
            // "io.ralvotro.example.MainActivity -> a.b:"; indented member lines are skipped.
            if (line.endsWith(":") && !line.startsWith(" ")) {
                String[] parts = line.substring(0, line.length() - 1).split(" -> ");
                names.put(parts[1].replace('.', '/'), parts[0].replace('.', '/'));
            }
        }
        Map<String, byte[]> classes = dexClasses(apk);
        assertTrue(classes.keySet().containsAll(SDK_CLASSES));
        // Only entries whose path starts with PACKAGE go into the call comparison.
        classes.keySet().removeIf(name -> !name.startsWith(PACKAGE));
        assertEquals(expectedCalls(), sdkCalls(classes, names));

        assertFalse(new File(example, "app/imqa_src").exists());
        // Entries of the module folder and the APK folder are checked together against the
        // leftover suffixes below.
        List<String> left = new ArrayList<>(Arrays.asList(new File(example, "app").list()));
        left.addAll(Arrays.asList(apk.getParentFile().list()));
        for (String name : left) {
            assertFalse(name, name.endsWith("_before.dex") || name.endsWith(".backup") || name.endsWith(".zip"));
        }

        // With the server gone the upload fails, and the build still ends with its APK, also when
        // the rewritten APK cannot be written.
        new File(apk.getPath() + ".zip").mkdir();
        // gradle asserts exit code 0, so neither the failed upload nor the blocked write may fail
        // the build.
        String output = gradle(example, "assembleRelease");
        assertTrue(output, output.contains("Mapping Upload : Fail"));
        assertTrue(apk.isFile());
    }
}
