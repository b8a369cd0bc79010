/*
 * Stand-in for the IMQA SDK's render states (the maker's io.ralvotro:imqa-core is not served): the
 * fields that the rewritten activity lifecycle methods read.
 */
package io.ralvotro.core.dump;

public class ActivityRenderData {
    public static final String CREATED = "CREATED";
    public static final String STARTED = "STARTED";
    public static final String RESUMED = "RESUMED";
}
