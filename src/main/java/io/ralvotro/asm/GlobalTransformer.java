/*
 * Rewrites a single class file through an ASM chain: reader, FinderClassVisitor, whose Finders may
 * wrap each method's visitor, then GlobalMethodVisitor, then the ClassWriter. The check list is
 * static, so setGlobalCheck must run before doTransform and applies to every later file. A read or
 * write failure is logged, not thrown.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Rewrites a class file in place: the Finders wrap listener and Fragment methods, and
 * GlobalMethodVisitor wraps the call sites of the check list. Frames are kept as read, not
 * computed, since the app's classes can't be loaded here.
 */
public class GlobalTransformer {
    /**
     * Maps each call site to look for to the static call injected after it; shared by every
     * doTransform call.
     */
    private static HashMap<CheckList, InjectMethod> globalCheck = new HashMap<>();

    public static void setGlobalCheck(HashMap<CheckList, InjectMethod> checkList) {
        globalCheck = checkList;
    }

    public static void doTransform(File classFile) {
        try {
            ClassReader reader = new ClassReader(Files.readAllBytes(classFile.toPath()));
            // COMPUTE_MAXS recomputes stack and local sizes for the added instructions, which is
            // why injected visitors may pass visitMaxs(0, 0).
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            GlobalMethodVisitor globalVisitor = new GlobalMethodVisitor(writer);
            globalVisitor.setCheckList(globalCheck);
            // Visitors get frames in expanded form, as read.
            reader.accept(new FinderClassVisitor(globalVisitor), ClassReader.EXPAND_FRAMES);
            // The file is overwritten even when no method was changed.
            Files.write(classFile.toPath(), writer.toByteArray());
        } catch (IOException e) {
            Logger.d("Global Inject", "Fail at : " + classFile + " " + e);
        }
    }

    /**
     * Hands each method to the Finders. FragmentMakerFinder's visitEnd ends the class itself.
     */
    private static class FinderClassVisitor extends ClassVisitor {
        /**
         * Order matters: each Finder wraps the visitor the previous one returned, so the last one
         * added is outermost and sees method events first.
         */
        private final List<Finder> finders = new ArrayList<>();
        private String className;
        private String superName;
        private String[] interfaces;

        FinderClassVisitor(ClassVisitor cv) {
            super(Opcodes.ASM5, cv);
            finders.add(new EventFinder());
            if (BuildOption.fragmentInject) {
                finders.add(new FragmentMakerFinder());
            }
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            super.visit(version, access, name, signature, superName, interfaces);
            // Kept for the Finders, which get the class's name, superclass and interfaces with
            // every method and at the end of the class.
            this.className = name;
            this.superName = superName;
            this.interfaces = interfaces;
            // Each Finder resets its per-class state before any method arrives.
            for (Finder finder : finders) {
                finder.init();
            }
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // The downstream visitor, which leads on to GlobalMethodVisitor and the writer, is
            // made first, and the Finders then wrap it in list order.
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            for (Finder finder : finders) {
                mv = finder.getVisitor(interfaces, className, superName, access, name, desc, mv);
            }
            return mv;
        }

        @Override
        public void visitEnd() {
            for (Finder finder : finders) {
                // Finders get the downstream visitor rather than this one, so anything they emit
                // bypasses the Finders.
                finder.visitEnd(cv, className, superName, interfaces);
            }
            // Without FragmentMakerFinder no Finder ends the class, so the end event is passed on
            // here.
            if (!BuildOption.fragmentInject) {
                super.visitEnd();
            }
        }
    }
}
