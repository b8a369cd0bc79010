/*
 * Records facts about a class while passing every event on to the wrapped visitor: the superclass
 * name, whether there is no superclass, and whether a method with the requested name and
 * descriptor is declared. Callers read getSuperClass, isRoot and isFind only after the class has
 * been fully accepted.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.util.Logger;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class FindClassVisitor extends ClassVisitor {
    /**
     * Holds "" until visit runs; after visit it holds superName as given, which is null for a
     * class with no superclass.
     */
    private String superClass = "";
    private boolean isRoot = false;
    private boolean isFind = false;
    private String findName = "";
    private String findDesc = "";

    public FindClassVisitor(ClassVisitor cv, String name, String desc){
        super(Opcodes.ASM6, cv);
        findName = name;
        findDesc = desc;
        Logger.d("METHOD > " + name + ", " + desc);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        cv.visit(version, access, name, signature, superName, interfaces);
        superClass = superName;
        Logger.d("SUPER NAME : " + superName);
        // The null case covers a class without a superclass, such as java/lang/Object.
        if(superClass == null || superClass.equals("")){
            Logger.d("SUPER EMPTY");
            isRoot = true;
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        Logger.d("METHOD < " + name + ", " + desc);
        // Name and descriptor must both match, so an overload with another descriptor does not
        // count; once set, the flag is never cleared.
        if(name.equals(findName) && desc.equals(findDesc)){
            Logger.d("METHOD FIND");
            isFind = true;
        }
        // The method is still forwarded unchanged; this visitor only observes.
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public void visitEnd() {
        cv.visitEnd();
    }

    public String getSuperClass() {
        return superClass;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public boolean isFind() {
        return isFind;
    }
}
