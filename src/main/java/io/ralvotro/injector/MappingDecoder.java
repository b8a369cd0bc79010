package io.ralvotro.injector;

import io.ralvotro.injector.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps class names to their obfuscated names from a ProGuard mapping file, so that the rewriting
 * matches shrunk classes. With nothing loaded every name maps to itself.
 */
public class MappingDecoder {
    private static final MappingDecoder instance = new MappingDecoder();
    // Class lines look like "com.example.Main -> a.b:"; member lines are indented.
    private static final Pattern CLASS_LINE = Pattern.compile("^(\\S+) -> (\\S+):$");
    private static final Pattern DESC_CLASS = Pattern.compile("L([^;]+);");

    private HashMap<String, String> classMap = new HashMap<>();
    private boolean decoded = false;

    public static MappingDecoder getInstance() {
        return instance;
    }

    public void init(File mappingFile) {
        classMap = new HashMap<>();
        decoded = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(mappingFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = CLASS_LINE.matcher(line);
                if (matcher.matches()) {
                    classMap.put(matcher.group(1).replace('.', '/'), matcher.group(2).replace('.', '/'));
                }
            }
            decoded = true;
        } catch (IOException e) {
            Logger.d("Mapping decode", "Fail : " + e.getMessage());
        }
    }

    public boolean isDecoded() {
        return decoded;
    }

    /**
     * Gives the obfuscated internal name of a class, or the same name when it is not mapped.
     */
    public String findClass(String className) {
        String mapped = classMap.get(className);
        return mapped == null ? className : mapped;
    }

    public String decodeDesc(String desc) {
        Matcher matcher = DESC_CLASS.matcher(desc);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement("L" + findClass(matcher.group(1)) + ";"));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public String decodeField(String desc) {
        return decodeDesc(desc);
    }
}
