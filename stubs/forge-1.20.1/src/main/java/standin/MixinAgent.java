// Stand-in host for Minecraft 1.20.1 / Forge: boots Mixin in the stand-in host and applies the mixin configs named to it.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Java agent ({@code -javaagent:<jar>=<mixin config>[,<another>]}, the jar's manifest naming this class as
 * Premain-Class): starts the real Mixin runtime (with MixinExtras) on {@link MixinHost}, adds the named configs as
 * a mod's manifest would, then hands every class the application loads to Mixin's transformer. The host runs client
 * and server in one JVM on the client side, so a config's "mixins" and "client" lists both apply. As in the game, a
 * required mixin that fails to apply stops its target class from loading.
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
                    return out == bytes ? null : out;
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

    /** The JDK, Mixin, MixinExtras and what they run on are never targets. */
    private static boolean skipped(String name) {
        return name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("com/sun/") || name.startsWith("org/spongepowered/")
                || name.startsWith("com/llamalad7/mixinextras/") || name.startsWith("org/objectweb/asm/")
                || name.startsWith("com/google/") || name.startsWith("standin/Mixin");
    }
}
