package io.ralvotro.asm;

import org.objectweb.asm.MethodVisitor;

/**
 * Body of a Fragment lifecycle method that the class lacks: calls the superclass's method with this
 * and all arguments, bracketed like FragmentVisitor does. onCreateView's View stays on the stack.
 */
public class FragmentMakerVisitor extends FragmentVisitor {
    private String superClass;

    public FragmentMakerVisitor(String className, int access, String name, String superClass, String desc, MethodVisitor mv) {
        super(className, access, name, desc, mv);
        this.superClass = superClass;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        loadThis();
        loadArgs();
        visitMethodInsn(INVOKESPECIAL, superClass, methodName, methodDesc, false);
    }

    public void endMethod() {
        visitMaxs(0, 0);
        visitEnd();
    }
}
