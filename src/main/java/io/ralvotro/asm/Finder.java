package io.ralvotro.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Picks the classes and methods one kind of injection applies to. init runs at the start of each
 * class, getVisitor for each method and visitEnd at the end of the class.
 */
public interface Finder {
    void init();

    boolean find(String name, String superName, String[] interfaces);

    MethodVisitor getVisitor(String[] interfaces, String className, String superName, int access, String name, String desc, MethodVisitor mv);

    void visitEnd(ClassVisitor cv, String name, String superName, String[] interfaces);
}
