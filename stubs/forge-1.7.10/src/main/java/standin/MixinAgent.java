// Stand-in for GTNH mixins (1.7.10): boots Mixin in the stand-in host and applies the late mixins named to it.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.LinkedHashSet;
import java.util.Set;

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader;
import com.gtnewhorizon.gtnhmixins.LateMixin;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Java agent ({@code -javaagent:<jar>=<late loader class>[,<another>]}, the jar's manifest naming this class as
 * Premain-Class): starts the real Mixin runtime on {@link MixinHost}, asks each named {@code @LateMixin} loader for
 * its config and the mixins it picks given the mods the host loads, then hands every class the application loads to
 * Mixin's transformer. As in the game, a required mixin that fails to apply stops its target class from loading.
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

        // Late mixins: the loaded mods are known (the ones the host stands in for), no mod class is loaded yet.
        Set<String> loadedMods = Set.of(Server.HOSTED);
        for (String name : args == null ? new String[0] : args.split(",")) {
            if (name.isBlank()) continue;
            Class<?> type = Class.forName(name.trim());
            if (!type.isAnnotationPresent(LateMixin.class) || !ILateMixinLoader.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(name + " is not a @LateMixin ILateMixinLoader");
            }
            ILateMixinLoader lateLoader = (ILateMixinLoader) type.getDeclaredConstructor().newInstance();
            String config = lateLoader.getMixinConfig();
            MixinHost.LATE.put(config, new LinkedHashSet<>(lateLoader.getMixins(loadedMods)));
            Mixins.addConfiguration(config);
        }
    }

    /** The JDK, Mixin and what Mixin runs on are never targets. */
    private static boolean skipped(String name) {
        return name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("com/sun/") || name.startsWith("org/spongepowered/")
                || name.startsWith("org/objectweb/asm/") || name.startsWith("com/google/")
                || name.startsWith("standin/Mixin");
    }
}
