// Stand-in for Forge 1.20.1: loads one mod class the way the Java mod loader does.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * A mod whose {@code @Mod} class is constructed by {@link #constructMod()}: it joins the {@link ModList}, becomes the
 * active mod (so {@link FMLJavaModLoadingContext#get()} and config registration work), gets constructed, and then
 * every {@link Mod.EventBusSubscriber} class of its package tree for this mod and side is registered on its bus.
 */
public class FMLModContainer extends ModContainer {
    private final Class<?> modClass;
    private Object modInstance;

    public FMLModContainer(Class<?> modClass, String version) {
        super(modClass.getAnnotation(Mod.class).value(), version);
        this.modClass = modClass;
    }

    public void constructMod() {
        ModList.get().addMod(this);
        ModLoadingContext context = ModLoadingContext.get();
        ModContainer previous = context.getActiveContainer();
        context.setActiveContainer(this);
        try {
            modInstance = newInstance();
            // The search stays in the mod class's package tree, so a subscriber class placed
            // outside it is not registered here, though Forge would register it.
            for (Class<?> subscriber : classesAnnotated(Mod.EventBusSubscriber.class)) {
                Mod.EventBusSubscriber marker = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                boolean forThisMod = marker.modid().isEmpty() || marker.modid().equals(getModId());
                if (forThisMod && Arrays.asList(marker.value()).contains(FMLEnvironment.dist)) {
                    marker.bus().bus().get().register(subscriber);
                }
            }
        } finally {
            context.setActiveContainer(previous);
        }
    }

    private Object newInstance() {
        try {
            for (Constructor<?> constructor : modClass.getDeclaredConstructors()) {
                if (constructor.getParameterCount() == 1
                        && constructor.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(new FMLJavaModLoadingContext(this));
                }
            }
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw new RuntimeException("Failed to construct mod " + getModId(), cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to construct mod " + getModId(), e);
        }
    }

    /**
     * Classes beside the mod class (its package and below) with the annotation (as the loader's scan finds
     * subscribers, or JEI its plugins). Class files are searched for the annotation before loading, so no other class
     * (e.g. a mixin) is loaded early.
     */
    public List<Class<?>> classesAnnotated(Class<? extends Annotation> annotation) {
        byte[] mark = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> found = new ArrayList<>();
        // Only the mod class's package and the packages below it are searched here, while Forge
        // finds annotated classes through the scan data of the whole mod file, wherever they sit
        // in it.
        String packagePath = modClass.getPackageName().replace('.', '/');
        try {
            Path location = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(location)) {
                scan(location, location.resolve(packagePath), annotation, mark, found);
            } else {
                try (FileSystem jar = FileSystems.newFileSystem(location)) {
                    scan(jar.getPath("/"), jar.getPath("/" + packagePath), annotation, mark, found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private void scan(Path root, Path start, Class<? extends Annotation> annotation, byte[] mark, List<Class<?>> found)
            throws IOException {
        if (!Files.isDirectory(start)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(start)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : files) {
            byte[] bytes;
            try (InputStream in = Files.newInputStream(file)) {
                bytes = in.readAllBytes();
            }
            if (!contains(bytes, mark)) continue;
            String relative = root.relativize(file).toString().replace('\\', '/');
            String name = relative.substring(0, relative.length() - ".class".length()).replace('/', '.');
            try {
                Class<?> type = Class.forName(name, false, modClass.getClassLoader());
                if (type.isAnnotationPresent(annotation)) found.add(type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean contains(byte[] bytes, byte[] mark) {
        outer:
        for (int i = 0; i + mark.length <= bytes.length; i++) {
            for (int j = 0; j < mark.length; j++) {
                if (bytes[i + j] != mark[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
