package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Host patch, not part of the driver program: a Java agent that mends two faults of MicroEmulator
 * 2.0.4 as its classes load.
 * <ul>
 * <li>Displayable.removeCommand(null) does nothing, as MIDP 2.0 says, where MicroEmulator
 * throws. The MIDlet removes commands it has not made yet.</li>
 * <li>A Canvas that asks for full-screen mode stays on the normal screen with its soft keys. The
 * phones the MIDlet was written for keep a full-screen canvas's commands on the soft keys, where
 * MicroEmulator hands those keys to the canvas and shows no commands.</li>
 * </ul>
 * MicroEmulator's classes are of class-file version 48, so no stack map frames are needed.
 */
public class HostPatch implements ClassFileTransformer {

    public static void premain(String arguments, Instrumentation instrumentation) {
        instrumentation.addTransformer(new HostPatch());
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] classFile) {
        if (!"javax/microedition/lcdui/Displayable".equals(className)
                && !"javax/microedition/lcdui/Canvas".equals(className)) {
            return null;
        }
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(classFile).accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                    String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                if (name.equals("removeCommand")) {
                    return new MethodAdapter(method) {
                        public void visitCode() {
                            super.visitCode();
                            Label given = new Label();
                            visitVarInsn(Opcodes.ALOAD, 1);
                            visitJumpInsn(Opcodes.IFNONNULL, given);
                            visitInsn(Opcodes.RETURN);
                            visitLabel(given);
                        }
                    };
                }
                if (name.equals("setFullScreenMode")) {
                    return new MethodAdapter(method) {
                        public void visitCode() {
                            super.visitCode();
                            visitInsn(Opcodes.ICONST_0);
                            visitVarInsn(Opcodes.ISTORE, 1);
                        }
                    };
                }
                return method;
            }
        }, 0);
        return writer.toByteArray();
    }
}
