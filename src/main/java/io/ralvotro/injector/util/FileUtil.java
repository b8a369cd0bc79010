/*
 * Zip extraction and packing, recursive deletion and running an external command, all on plain
 * paths and streams with one shared copy loop. I/O errors propagate as IOException.
 * deleteDirectory reports failure only through its result.
 */
package io.ralvotro.injector.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    /**
     * Extracts every entry of the zip file into dir.
     */
    public static void decompress(String zipFile, String dir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    // Zips need not hold directory entries, so each file's parent is also created
                    // below.
                    target.mkdirs();
                    continue;
                }
                // The parent is never null, because target is built under dir.
                target.getParentFile().mkdirs();
                // An existing file at target is overwritten.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
        }
    }

    /**
     * Same as decompress with the arguments swapped: folder first, then jar.
     */
    public static void unzipJar(String dir, String jarFile) throws IOException {
        decompress(jarFile, dir);
    }

    /**
     * Packs every file under dir into zipFile, with entry names relative to dir.
     */
    public static void compress2(String dir, String zipFile) throws IOException {
        File root = new File(dir);
        // Overwrites zipFile. Entries are written only for files, so empty folders are left out.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addEntries(out, root, "");
        }
    }

    private static void addEntries(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addEntries(out, file, prefix + file.getName() + "/");
            } else {
                // Entry names always use '/', whatever the platform's separator, as the zip format
                // requires.
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything under it; tells whether the path is gone.
     */
    public static boolean deleteDirectory(String path) {
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        // Null for a plain file, so the same method deletes files and folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The children's results are ignored; a child left behind makes the folder's own
                // delete fail, and that result is what is returned.
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Runs the command, its words split on spaces, and gives back what it printed (standard output
     * and error together), read while it runs.
     */
    public static String execCmd(String command) throws IOException {
        // Splitting on single spaces allows no quoting: an argument holding a space is split
        // apart, and two spaces give an empty argument.
        Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Output is read to the end before waiting. With the streams merged, one reader is enough
        // and the process can't stall on a full pipe.
        try (InputStream in = process.getInputStream()) {
            copy(in, output);
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // Decoded with the platform's default charset; the exit code is not checked.
        return output.toString();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // read returns -1 only at the end of the stream, and a partial read writes only the bytes
        // it got.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
