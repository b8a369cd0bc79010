/*
 * Wraps every method with CheckListMethodVisitor, which rewrites matching call instructions. When
 * BuildOption.networkInject is on and a call's opcode, owner, name and descriptor equal a
 * check-list entry, the original call is kept. Its result is cast to HttpURLConnection and the
 * entry's InjectMethod is then called on it. Entries are supplied through setCheckList or
 * addCheckList before the class is visited.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.MappingDecoder;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class GlobalMethodVisitor extends ClassVisitor {
    private HashMap<CheckList, InjectMethod> checkList = new HashMap<>();
    public GlobalMethodVisitor(ClassVisitor cv) {
        super(Opcodes.ASM5, cv);
    }

    /**
     * The given map is stored by reference, so later addCheckList calls write into the caller's
     * map.
     */
    public void setCheckList(HashMap<CheckList, InjectMethod> checkList) {
        this.checkList = checkList;
    }

    public void addCheckList(CheckList checkList, InjectMethod injectMethod) {
        this.checkList.put(checkList, injectMethod);
    }

    public void addCheckList(int opcode, String owner, String name, String desc, InjectMethod injectMethod) {
        checkList.put(new CheckList(opcode, owner, name, desc), injectMethod);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        return new CheckListMethodVisitor(access, name, desc, mv);
    }

    class CheckListMethodVisitor extends AdviceAdapter {
        private String methodName = "";

        protected CheckListMethodVisitor(int access, String name, String desc, MethodVisitor mv) {
            super(Opcodes.ASM5, mv, access, name, desc);
            this.methodName = name;
        }

        /**
         * When inject succeeds it has already emitted the original call, so returning early keeps
         * the call from being written twice.
         */
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            if(BuildOption.networkInject) {
                if(inject(opcode, owner, name, desc)) {
                    return;
                }
            }
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }

        /**
         * Fields are compared one by one against every key rather than looked up. The InjectMethod
         * must take the cast connection and leave one value, so the code after the call sees the
         * stack it expects.
         */
        public boolean inject(int opcode, String owner, String name, String desc) {
            boolean isInject = false;
            for(CheckList item: checkList.keySet()) {
                if (item.opcode == opcode && item.owner.equals(owner) && item.name.equals(name) && item.desc.equals(desc)) {
                    InjectMethod injectMethod = checkList.get(item);
                    // The original call is re-emitted with itf forced to false.
                    super.visitMethodInsn(opcode, owner, name, desc, false);
                    super.visitTypeInsn(CHECKCAST,  MappingDecoder.getInstance().findClass("java/net/HttpURLConnection")); // Connection > HttpURLConnection
                    super.visitMethodInsn(injectMethod.opcode, injectMethod.className, injectMethod.methodName, injectMethod.desc, false);
                    // methodName and methodDesc identify the enclosing method being rewritten, not
                    // the matched call.
                    Logger.d("HTTP_INJECT", methodName + ", " + methodDesc + ", " + owner + ", " + name + ", " + desc );
                    isInject = true;
                }
            }
            return isInject;
        }
    }
}
