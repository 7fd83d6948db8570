package dev.cynera;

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
 * No mixin runtime runs in tests. This stands a mixin class on its target the way its handlers see it: the
 * mixin's own bytecode, re-parented onto {@code base} (the target or a subclass of it), so {@code (Target) (Object) this}
 * in a handler is the target object; its {@code @Shadow} abstract declarations are dropped, so they reach the
 * target's members. Handlers are then called by name, where the target would call them.
 */
public final class AppliedMixin {
    private AppliedMixin() {
    }

    /** The mixin's class, extending {@code base}, with one constructor taking {@code base}'s constructor parameters. */
    public static Class<?> onto(Class<?> mixin, Class<?> base, Class<?>... ctorParams) throws IOException, ClassNotFoundException {
        String name = mixin.getName();
        byte[] original;
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            original = in.readAllBytes();
        }
        String superName = Type.getInternalName(base);
        String ctorDesc = Type.getMethodDescriptor(Type.VOID_TYPE,
                java.util.Arrays.stream(ctorParams).map(Type::getType).toArray(Type[]::new));
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(original).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String n, String sig, String sup, String[] ifaces) {
                super.visit(version, access & ~Opcodes.ACC_ABSTRACT, n, sig, superName, ifaces);
                MethodVisitor init = super.visitMethod(Opcodes.ACC_PUBLIC, "<init>", ctorDesc, null, null);
                init.visitCode();
                init.visitVarInsn(Opcodes.ALOAD, 0);
                int slot = 1;
                for (Type arg : Type.getArgumentTypes(ctorDesc)) {
                    init.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                    slot += arg.getSize();
                }
                init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", ctorDesc, false);
                init.visitInsn(Opcodes.RETURN);
                init.visitMaxs(0, 0);
                init.visitEnd();
            }

            @Override
            public MethodVisitor visitMethod(int access, String n, String desc, String sig, String[] exceptions) {
                boolean dropped = n.equals("<init>") || (access & Opcodes.ACC_ABSTRACT) != 0;
                return dropped ? null : super.visitMethod(access, n, desc, sig, exceptions);
            }
        }, 0);
        byte[] applied = writer.toByteArray();
        return new ClassLoader(mixin.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                return className.equals(name) ? defineClass(name, applied, 0, applied.length)
                        : super.loadClass(className, resolve);
            }
        }.loadClass(name);
    }

    /** An instance of {@code mixin} applied onto {@code base}, built with {@code base}'s constructor taking {@code types}. */
    public static Object instance(Class<?> mixin, Class<?> base, Class<?>[] types, Object... args) throws ReflectiveOperationException, IOException {
        return onto(mixin, base, types).getConstructor(types).newInstance(args);
    }

    /** Calls a handler (or a target method) by name on {@code self}, searching up from its class. */
    public static Object call(Object self, String method, Object... args) throws ReflectiveOperationException {
        for (Class<?> c = self.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }
}
