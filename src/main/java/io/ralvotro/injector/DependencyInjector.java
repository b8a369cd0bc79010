/*
 * Adds the monitoring SDK artifacts to an Android module when their BuildOption switch is on and
 * the module does not already declare them. register hooks every configuration named by
 * getDependencyTypes. Each time one of them is about to be resolved, it reinitialises properties
 * through GJavacAction and then calls doInject. doInject scans those configurations with
 * hasDependency and adds each enabled artifact that is not declared through
 * dynamicDependencyInject. The constructor builds the three coordinate strings once, and every
 * call uses them.
 */
package io.ralvotro.injector;

import io.ralvotro.IMQAPlugin;
import io.ralvotro.injector.format.Version;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class DependencyInjector {


    public static final String CONF_IMQA_SDK = "imqa";
    DependencySet compileDeps;
    private static final String IMQA_GROUP_NAME = "io.ralvotro";
    private static final String MPM_SDK_NAME = "imqa-mpm-client";
    private static final String CRASH_SDK_NAME = "imqa-crash-client";
    private static final String CORE_SDK_NAME = "imqa-core";

    /**
     * These start empty, so the constructor's first concatenation gives just the group name.
     */
    private String MPM_SDK_INFO_FOR_DEPENDENCY = "";
    private String CRASH_SDK_INFO_FOR_DEPENDENCY = "";
    private String CORE_SDK_INFO_FOR_DEPENDENCY = "";

    public DependencyInjector() {
        // Builds the coordinates "group:name:version", for example
        // "io.ralvotro:imqa-mpm-client:2.17.4".
        MPM_SDK_INFO_FOR_DEPENDENCY = MPM_SDK_INFO_FOR_DEPENDENCY+IMQA_GROUP_NAME;
        MPM_SDK_INFO_FOR_DEPENDENCY = MPM_SDK_INFO_FOR_DEPENDENCY+":"+MPM_SDK_NAME;
        MPM_SDK_INFO_FOR_DEPENDENCY = MPM_SDK_INFO_FOR_DEPENDENCY+":"+"2.17.4";

        CRASH_SDK_INFO_FOR_DEPENDENCY = CRASH_SDK_INFO_FOR_DEPENDENCY+IMQA_GROUP_NAME;
        CRASH_SDK_INFO_FOR_DEPENDENCY = CRASH_SDK_INFO_FOR_DEPENDENCY+":"+CRASH_SDK_NAME;
        CRASH_SDK_INFO_FOR_DEPENDENCY = CRASH_SDK_INFO_FOR_DEPENDENCY+":"+"2.17.3";

        CORE_SDK_INFO_FOR_DEPENDENCY = CORE_SDK_INFO_FOR_DEPENDENCY+IMQA_GROUP_NAME;
        CORE_SDK_INFO_FOR_DEPENDENCY = CORE_SDK_INFO_FOR_DEPENDENCY+":"+CORE_SDK_NAME;
        CORE_SDK_INFO_FOR_DEPENDENCY = CORE_SDK_INFO_FOR_DEPENDENCY+":"+"2.17.3";
    }

    /**
     * The Android plugin 2.x resolves the module's dependencies in its own afterEvaluate, so the
     * SDK goes in when a configuration that doInject reads is about to be resolved, with the
     * switches read then; dependencies declared after the plugin is applied count as declared.
     */
    public void register(Project project) {
        Set<String> dependencyTypes = getDependencyTypes(project);
        project.getConfigurations().matching(conf -> dependencyTypes.contains(conf.getName())).all(conf ->
                conf.withDependencies(deps -> {
                    GJavacAction.initProperty(project);
                    doInject(project);
                }));
    }

    /**
     * Both register and doInject call this, so the configurations that are hooked and the ones
     * that are scanned come from the same version check.
     */
    private static Set<String> getDependencyTypes(Project project) {
        Set<String> dependencyTypeSet = new HashSet<String>();
        dependencyTypeSet.add("compile");
        Version gradleVersion = IMQAPlugin.getGradleVersion(project);

        // Major versions before 3 keep only "compile". For 3.0 the set holds "compile" and
        // "implementation"; from 3.1 on it holds only "implementation".
        if (gradleVersion.isAtLeast(3, 0)) {
            if (gradleVersion.isAtLeast(3, 1)) {
                dependencyTypeSet.clear();
            }
                dependencyTypeSet.add("implementation");
        }
        return dependencyTypeSet;
    }

    public void doInject(Project project) {
        Logger.d("Target Projects", "project : "+project.getName());

        Logger.d("IMQA Options", "imqaMpm : "+BuildOption.imqaMpm);
        Logger.d("IMQA Options", "imqaCrash : "+BuildOption.imqaCrash);
        Logger.d("IMQA Options", "imqaCore : "+BuildOption.imqaCore);

        Set<String> dependencyTypeSet = getDependencyTypes(project);
        Iterator<String> it;

        String dependencyType = "";
        // A flag becomes true only when its artifact is found in a scanned configuration and its
        // switch is on. If the artifact is found but the switch is off, the flag stays false, but
        // the same switch then skips the add.
        boolean hasMpmDependency = false;
        boolean hasCrashDependency = false;
        boolean hasCoreDependency = false;

        it = dependencyTypeSet.iterator();
        while(it.hasNext()) {
            // After the loop, dependencyType holds the last name the HashSet iterator returned.
            // With one entry that is the only configuration, and every missing artifact is added
            // to it.
            dependencyType = it.next();
            Logger.d("Dependency Type", dependencyType);
            compileDeps = project.getConfigurations().getByName(dependencyType).getDependencies();
            if (hasDependency(compileDeps, MPM_SDK_NAME) && BuildOption.imqaMpm) {
                hasMpmDependency = true;
                Logger.d("SDK already imported", MPM_SDK_INFO_FOR_DEPENDENCY);
            }
            if (hasDependency(compileDeps, CRASH_SDK_NAME) && BuildOption.imqaCrash) {
                hasCrashDependency = true;
                Logger.d("SDK already imported", CRASH_SDK_INFO_FOR_DEPENDENCY);
            }
            if (hasDependency(compileDeps, CORE_SDK_NAME) && BuildOption.imqaCore) {
                hasCoreDependency = true;
                Logger.d("SDK already imported", CORE_SDK_INFO_FOR_DEPENDENCY);
            }
        }

        // The configuration that receives an artifact is among those scanned, so a repeated call
        // finds the coordinate it added before and adds nothing twice.
        if (!hasMpmDependency && BuildOption.imqaMpm) {
            dynamicDependencyInject(project, dependencyType,  MPM_SDK_INFO_FOR_DEPENDENCY);
        }
        if (!hasCrashDependency && BuildOption.imqaCrash) {
            dynamicDependencyInject(project, dependencyType,  CRASH_SDK_INFO_FOR_DEPENDENCY);
        }
        if (!hasCoreDependency && BuildOption.imqaCore) {
            dynamicDependencyInject(project, dependencyType,  CORE_SDK_INFO_FOR_DEPENDENCY);
        }


    }

    /**
     * Matches on exact group and artifact name and ignores the version, so a declaration of any
     * version counts. Dependencies whose group is null are skipped.
     */
    private static boolean hasDependency(DependencySet compileDeps, String imqaDependency) {
        boolean hasDependency = false;
        Iterator<Dependency> it = compileDeps.iterator();

        while (it.hasNext()) {
            Dependency dep = it.next();
            if (dep.getGroup() != null && dep.getGroup().equals(IMQA_GROUP_NAME)) {
                if (dep.getName().equals(imqaDependency)) {
                    hasDependency = true;
                }
            }
        }
        return hasDependency;
    }

    private static void dynamicDependencyInject(Project project, String dependencyType, String name) {
        // DependencyHandler.create turns the "group:name:version" string into a dependency, which
        // is then added to the named configuration.
        project.getConfigurations().getByName(dependencyType).getDependencies().add(project.getDependencies().create(name));
        Logger.d("SDK Importing", name);
    }

}
