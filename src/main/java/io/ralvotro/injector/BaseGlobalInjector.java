/*
 * Template for a one-file rewrite. doInject runs beforeInject, inject and afterInject in that
 * order, and subclasses supply the three steps.
 */
package io.ralvotro.injector;

/**
 * Rewrites one class file, targetClass, given relative to buildLocation.
 */
public abstract class BaseGlobalInjector {
    protected String targetClass;
    /**
     * Root folder of the compiled classes; targetClass is a path under it.
     */
    protected String buildLocation;

    public BaseGlobalInjector(String className, String buildLocation) {
        this.targetClass = className;
        this.buildLocation = buildLocation;
    }

    public void doInject() {
        beforeInject();
        inject();
        afterInject();
    }

    protected abstract void beforeInject();

    protected abstract void inject();

    protected abstract void afterInject();
}
