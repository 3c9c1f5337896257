// Stand-in host for Minecraft 1.20.1 / Forge: boots Mixin in the stand-in host and applies the mixin configs named to it.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Java agent ({@code -javaagent:<jar>=<mixin config>[,<another>]}, the jar's manifest naming this class as
 * Premain-Class): starts the real Mixin runtime (with MixinExtras) on {@link MixinHost}, adds the named configs as
 * a mod's manifest would, then hands every class the application loads to Mixin's transformer. The host runs client
 * and server in one JVM on the client side, so a config's "mixins" and "client" lists both apply. As in the game, a
 * required mixin that fails to apply stops its target class from loading, and the classes Mixin generates for a
 * target (those of anonymous classes inside its mixins) are defined beside it in its class loader.
 */
public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        // The host has no pre-init of its own: go straight to the default phase, where the mod's mixins apply.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinHost.transformerFactory.createTransformer();
        // The generated classes are defined as a game's class loader defines classes: through ClassLoader.defineClass.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class,
                int.class, ProtectionDomain.class);
        define.setAccessible(true);
        // MixinExtras extends the transformer, so it starts once there is one.
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (loader == null || redefined != null || name == null || skipped(name)) return null;
                String className = name.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(className, className, bytes);
                    if (out == bytes) return null;
                    for (String generated : generatedFor(name, out, loader)) {
                        byte[] code = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), generated);
                        if (code != null) define.invoke(loader, generated, code, 0, code.length, domain);
                    }
                    return out;
                } catch (Throwable e) {
                    System.err.println("[mixin] can't load " + className + ": " + e);
                    e.printStackTrace();
                    // Not a class file (an empty one means "unchanged"): the target fails to load, as in the game.
                    return new byte[] {0};
                }
            }
        });
        // The mod's configs, as its manifest names them.
        for (String config : args == null ? new String[0] : args.split(",")) {
            if (!config.isBlank()) Mixins.addConfiguration(config.trim());
        }
    }

    /**
     * The inner classes the transformed class refers to that the class path doesn't hold: Mixin makes them (named
     * {@code <target>$Anonymous$...} for the anonymous classes of a mixin).
     */
    private static List<String> generatedFor(String name, byte[] code, ClassLoader loader) {
        List<String> found = new ArrayList<>();
        ClassReader reader = new ClassReader(code);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset <= 0 || reader.readByte(offset - 1) != 7) continue;
            String referenced = reader.readUTF8(offset, buffer);
            if (referenced.startsWith(name + "$") && loader.getResource(referenced + ".class") == null
                    && !found.contains(referenced.replace('/', '.'))) {
                found.add(referenced.replace('/', '.'));
            }
        }
        return found;
    }

    /** The JDK, Mixin, MixinExtras and what they run on are never targets. */
    private static boolean skipped(String name) {
        return name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("com/sun/") || name.startsWith("org/spongepowered/")
                || name.startsWith("com/llamalad7/mixinextras/") || name.startsWith("org/objectweb/asm/")
                || name.startsWith("com/google/") || name.startsWith("standin/Mixin");
    }
}
