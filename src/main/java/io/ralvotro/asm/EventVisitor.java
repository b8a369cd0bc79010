/*
 * Wraps a listener callback with agent calls. On entry it pushes IMQAMpmAgent.getInstance(), the
 * class name and the method name, then calls startEvent. Before every exit it does the same with
 * endEvent. Constructors are left untouched.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.MappingDecoder;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class EventVisitor extends AdviceAdapter {
    protected String eventName;
    protected String className;
    /**
     * Cleared only for "<init>", so constructors get no inserted calls.
     */
    protected boolean isVisit = true;

    protected EventVisitor(String className, int access, String methodName, String desc, MethodVisitor mv) {
        super(Opcodes.ASM5, mv, access, methodName, desc);
        this.className = className;
        eventName = methodName;
        if (eventName.equals("<init>")) {
            isVisit = false;
        }
    }

    @Override
    protected void onMethodEnter() {
        if (isVisit) {
            super.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/IMQAMpmAgent", "getInstance", "()Lio/ralvotro/mpm/IMQAMpmAgent;");
            super.visitLdcInsn(className);
            super.visitLdcInsn(eventName);
            super.visitMethodInsn(INVOKEVIRTUAL, "io/ralvotro/mpm/IMQAMpmAgent", "startEvent",
                    MappingDecoder.getInstance().decodeDesc("(Ljava/lang/String;Ljava/lang/String;)V"));
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (isVisit) {
            super.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/IMQAMpmAgent", "getInstance", "()Lio/ralvotro/mpm/IMQAMpmAgent;");
            super.visitLdcInsn(className);
            super.visitLdcInsn(eventName);
            super.visitMethodInsn(INVOKEVIRTUAL, "io/ralvotro/mpm/IMQAMpmAgent", "endEvent",
                    MappingDecoder.getInstance().decodeDesc("(Ljava/lang/String;Ljava/lang/String;)V"));
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack, maxLocals);
    }
}
