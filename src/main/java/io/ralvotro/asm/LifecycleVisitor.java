/*
 * Wraps an activity lifecycle method with IMQAMpmAgent.startRender at entry and endRender before
 * each exit. Both calls pass this as the Activity and a String read from a static field of
 * ActivityRenderData. checkCycle chooses that field's name from the method name.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.MappingDecoder;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class LifecycleVisitor extends AdviceAdapter{
    protected String methodName;
    protected String renderName;

    /**
     * renderName is fixed per method: onCreate gives "CREATED", onStart "STARTED", onResume
     * "RESUMED". Any other name is used verbatim as the field name, so ActivityRenderData must
     * declare a field by that name at run time.
     */
    protected LifecycleVisitor(int access, String name, String desc, MethodVisitor mv){
        super(Opcodes.ASM5, mv, access, name, desc);
        this.methodName = name;
        this.renderName = checkCycle(name);
    }

    protected void onMethodEnter() {
        // Pushes the agent, this and the field value; startRender consumes all three and returns
        // void, so the stack is left unchanged.
        super.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/IMQAMpmAgent", "getInstance", "()Lio/ralvotro/mpm/IMQAMpmAgent;", false);
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitFieldInsn(GETSTATIC, "io/ralvotro/core/dump/ActivityRenderData", renderName, MappingDecoder.getInstance().decodeField("Ljava/lang/String;"));
        super.visitMethodInsn(INVOKEVIRTUAL, "io/ralvotro/mpm/IMQAMpmAgent", "startRender", MappingDecoder.getInstance().decodeDesc("(Landroid/app/Activity;Ljava/lang/String;)V"), false);
    }

    protected void onMethodExit(int opcode) {
        // AdviceAdapter calls this before every return and athrow; the net push is zero, so a
        // return value beneath is preserved.
        super.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/IMQAMpmAgent", "getInstance", "()Lio/ralvotro/mpm/IMQAMpmAgent;", false);
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitFieldInsn(GETSTATIC, "io/ralvotro/core/dump/ActivityRenderData", renderName, MappingDecoder.getInstance().decodeField("Ljava/lang/String;"));
        super.visitMethodInsn(INVOKEVIRTUAL, "io/ralvotro/mpm/IMQAMpmAgent", "endRender", MappingDecoder.getInstance().decodeDesc("(Landroid/app/Activity;Ljava/lang/String;)V"), false);
    }

    /**
     * Names other than the three listed pass through unchanged, e.g. "onPause" stays "onPause".
     */
    protected String checkCycle(String cycleName) {
        switch (cycleName) {
            case "onCreate" :
                cycleName = "CREATED";
                break;
            case "onStart" :
                cycleName = "STARTED";
                break;
            case "onResume" :
                cycleName = "RESUMED";
                break;
        }
        return cycleName;
    }
}
