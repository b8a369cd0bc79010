package io.ralvotro.asm;

import io.ralvotro.injector.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Wraps one lifecycle method of a class file with LifecycleVisitor.
 */
public class LifecycleTransformer {

    /**
     * Rewrites the file in place when the class declares the method. The returned visitor tells
     * whether it did and names the superclass; null when the file can't be read.
     */
    public static FindClassVisitor doTransform(File classFile, final String methodName, final String methodDesc) {
        try {
            ClassReader reader = new ClassReader(Files.readAllBytes(classFile.toPath()));
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ClassVisitor lifecycle = new ClassVisitor(Opcodes.ASM5, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                    if (name.equals(methodName) && desc.equals(methodDesc)) {
                        return new LifecycleVisitor(access, name, desc, mv);
                    }
                    return mv;
                }
            };
            FindClassVisitor finder = new FindClassVisitor(lifecycle, methodName, methodDesc);
            reader.accept(finder, ClassReader.EXPAND_FRAMES);
            if (finder.isFind()) {
                Files.write(classFile.toPath(), writer.toByteArray());
            }
            return finder;
        } catch (IOException e) {
            Logger.d("LifeCycle Inject", "Fail at : " + classFile + " " + e);
            return null;
        }
    }
}
