package dev.cynera.aeronautics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Test fixture for a mixin handler that casts {@code this} to its target, as Mixin would merge it: the
 * mixin class re-parented onto its (stand-in) target, so an instance is a target that carries the
 * handler. Nothing else of the mixin is changed.
 */
public final class MergedMixin {

    private MergedMixin() {
    }

    /** An instance of {@code mixin} merged onto {@code target}, built with the target constructor taking {@code types}. */
    public static Object instance(Class<?> mixin, Class<?> target, Class<?>[] types, Object... args) throws Exception {
        String targetName = Type.getInternalName(target);
        String ctor = Type.getConstructorDescriptor(target.getConstructor(types));
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(bytes(mixin)).accept(new ClassVisitor(Opcodes.ASM9, out) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                super.visit(version, access & ~Opcodes.ACC_ABSTRACT, name, signature, targetName, interfaces);
                MethodVisitor init = super.visitMethod(Opcodes.ACC_PUBLIC, "<init>", ctor, null, null);
                init.visitCode();
                init.visitVarInsn(Opcodes.ALOAD, 0);
                int slot = 1;
                for (Type arg : Type.getArgumentTypes(ctor)) {
                    init.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                    slot += arg.getSize();
                }
                init.visitMethodInsn(Opcodes.INVOKESPECIAL, targetName, "<init>", ctor, false);
                init.visitInsn(Opcodes.RETURN);
                init.visitMaxs(0, 0);
                init.visitEnd();
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                boolean dropped = name.equals("<init>") || (access & Opcodes.ACC_ABSTRACT) != 0;
                return dropped ? null : super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        }, 0);
        Class<?> merged = new Loader(mixin.getClassLoader()).define(mixin.getName(), out.toByteArray());
        return merged.getConstructor(types).newInstance(args);
    }

    /** Calls the merged instance's (private) handler method {@code name}. */
    public static Object call(Object merged, String name, Object... args) throws Exception {
        for (Method method : merged.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(merged, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static byte[] bytes(Class<?> type) throws IOException {
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    private static final class Loader extends ClassLoader {
        Loader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
