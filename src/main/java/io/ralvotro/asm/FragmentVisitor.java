/*
 * Wraps a fragment lifecycle method with render-timing calls on IMQAMpmAgent. At entry it sets the
 * agent's activity context from this.getContext(), then calls startFragmentRender with the runtime
 * class name in slash form and the method name. At each exit it does the same with
 * endFragmentRender. For onCreateView, the value on the stack is parked in local slot 4 around the
 * exit calls and reloaded afterwards.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.MappingDecoder;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class FragmentVisitor extends AdviceAdapter {
    protected String className;
    protected String methodName;
    protected String renderName;

    protected FragmentVisitor(String className, int access, String name, String desc, MethodVisitor mv) {
        super(Opcodes.ASM5, mv, access, name, desc);
        this.className = className;
        this.methodName = name;
        // checkCycle turns known lifecycle names into constants such as "VIEW_CREATED"; other
        // names are kept as they are.
        this.renderName = checkCycle(name);
    }

    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index ) {
        super.visitLocalVariable(name, desc, signature, start, end, index);
    }
    @Override
    protected void onMethodEnter() {
        // Stack trace: getInstance pushes the agent, and ALOAD 0 plus getContext push a Context.
        // setActivityContext consumes both and returns the agent, which stays on the stack as the
        // receiver of startFragmentRender.
        mv.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/IMQAMpmAgent", "getInstance", "()Lio/ralvotro/mpm/IMQAMpmAgent;");
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // getContext is invoked virtually on the visited class itself, so it is resolved through
        // that class's hierarchy at run time.
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getContext", MappingDecoder.getInstance().decodeDesc("()Landroid/content/Context;"));
        mv.visitMethodInsn(INVOKEVIRTUAL, "io/ralvotro/mpm/IMQAMpmAgent", "setActivityContext", MappingDecoder.getInstance().decodeDesc("(Landroid/content/Context;)Lio/ralvotro/mpm/IMQAMpmAgent;"));
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("java/lang/Object"), "getClass", MappingDecoder.getInstance().decodeDesc("()Ljava/lang/Class;"));
        mv.visitMethodInsn(INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("java/lang/Class"), "getName", MappingDecoder.getInstance().decodeDesc("()Ljava/lang/String;"));
        // The source literal "\\." is the regex \. matching a literal dot, so
        // "com.app.HomeFragment" becomes "com/app/HomeFragment".
        mv.visitLdcInsn("\\.");
        mv.visitLdcInsn("/");
        mv.visitMethodInsn(INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("java/lang/String"), "replaceAll", MappingDecoder.getInstance().decodeDesc("(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"));
        mv.visitLdcInsn(this.methodName);
        // Consumes the agent, the class string and the method name, leaving the stack as it was on
        // entry.
        mv.visitMethodInsn(INVOKEVIRTUAL, "io/ralvotro/mpm/IMQAMpmAgent", "startFragmentRender", MappingDecoder.getInstance().decodeDesc("(Ljava/lang/String;Ljava/lang/String;)V"));
    }

    @Override
    protected void onMethodExit(int opcode) {
        switch (this.methodName) {
            case "onCreateView":
                // With this and three parameters in slots 0 to 3, slot 4 is the first slot after
                // the standard onCreateView arguments. Whatever reference is on top, the returned
                // View or a thrown exception, is stored there so the agent calls start on a clear
                // stack.
                mv.visitVarInsn(Opcodes.ASTORE, 4);
                break;
        }
        mv.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/IMQAMpmAgent", "getInstance", "()Lio/ralvotro/mpm/IMQAMpmAgent;");
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "getContext", MappingDecoder.getInstance().decodeDesc("()Landroid/content/Context;"));
        mv.visitMethodInsn(INVOKEVIRTUAL, "io/ralvotro/mpm/IMQAMpmAgent", "setActivityContext", MappingDecoder.getInstance().decodeDesc("(Landroid/content/Context;)Lio/ralvotro/mpm/IMQAMpmAgent;"));
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("java/lang/Object"), "getClass", MappingDecoder.getInstance().decodeDesc("()Ljava/lang/Class;"));
        mv.visitMethodInsn(INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("java/lang/Class"), "getName", MappingDecoder.getInstance().decodeDesc("()Ljava/lang/String;"));
        mv.visitLdcInsn("\\.");
        mv.visitLdcInsn("/");
        mv.visitMethodInsn(INVOKEVIRTUAL, MappingDecoder.getInstance().findClass("java/lang/String"), "replaceAll", MappingDecoder.getInstance().decodeDesc("(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"));
        mv.visitLdcInsn(this.methodName);
        mv.visitMethodInsn(INVOKEVIRTUAL, "io/ralvotro/mpm/IMQAMpmAgent", "endFragmentRender", MappingDecoder.getInstance().decodeDesc("(Ljava/lang/String;Ljava/lang/String;)V"));
        if(this.methodName.equals("onCreateView")) {
            // Reloading puts the same reference back, so the original ARETURN or athrow still
            // finds its operand.
            mv.visitVarInsn(Opcodes.ALOAD, 4);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * For example, "onStart" becomes "STARTED", while "onViewStateRestored" matches no case and is
     * returned unchanged.
     */
    protected String checkCycle(String cycleName) {
        switch (cycleName) {
            case "onCreate" :
                cycleName = "CREATED";
                break;
            case "onCreateView" :
                cycleName = "VIEW_CREATED";
                break;
            case "onActivityCreated" :
                cycleName = "ACTIVITY_CREATED";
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
