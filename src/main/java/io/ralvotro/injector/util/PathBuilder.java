/*
 * Builds a path in place: addPath strips a segment's leading and trailing slashes and adds '/'
 * only when the text so far does not already end with one. For example, root "a/", then "/b/",
 * then "c" gives "a/b/c"; a null root starts empty.
 */
package io.ralvotro.injector.util;

/**
 * Joins path segments with exactly one '/' between them; an empty segment adds nothing.
 */
public class PathBuilder {
    private final StringBuilder path;

    private PathBuilder(String root) {
        path = new StringBuilder(root == null ? "" : root);
    }

    public static PathBuilder getBuilder(String root) {
        return new PathBuilder(root);
    }

    public PathBuilder addPath(String segment) {
        String trimmed = segment == null ? "" : segment.replaceAll("^/+|/+$", "");
        if (trimmed.isEmpty()) {
            return this;
        }
        if (path.length() > 0 && path.charAt(path.length() - 1) != '/') {
            path.append('/');
        }
        path.append(trimmed);
        return this;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
