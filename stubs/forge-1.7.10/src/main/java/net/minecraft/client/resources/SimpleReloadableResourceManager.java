// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

import net.minecraft.util.ResourceLocation;

/** The resource packs are the classpath: domain:path is the class-path resource assets/domain/path. */
public class SimpleReloadableResourceManager implements IResourceManager {
    private static ClassLoader loader() { return SimpleReloadableResourceManager.class.getClassLoader(); }

    /** The names of the directories under assets/ in every classpath root (directory or jar). */
    @Override public Set func_135055_a() {
        Set<String> domains = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader().getResources("assets"))) {
                if ("file".equals(url.getProtocol())) {
                    File[] children = new File(url.toURI()).listFiles(File::isDirectory);
                    if (children != null) for (File child : children) domains.add(child.getName());
                } else if (url.openConnection() instanceof JarURLConnection connection) {
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().map(entry -> entry.getName().split("/"))
                            .filter(parts -> parts.length >= 2 && parts[0].equals("assets")).forEach(parts -> domains.add(parts[1]));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return domains;
    }

    @Override public IResource func_110536_a(ResourceLocation location) throws IOException {
        List<IResource> all = func_135056_b(location);
        // Takes the last URL the class loader lists for the path, in an order the class loader
        // chooses, whereas Minecraft returns the copy from the highest-priority resource pack that
        // holds it.
        return all.get(all.size() - 1);
    }

    @Override public List func_135056_b(ResourceLocation location) throws IOException {
        String path = "assets/" + location.func_110624_b() + "/" + location.func_110623_a();
        List<IResource> found = new ArrayList<>();
        for (URL url : Collections.list(loader().getResources(path))) found.add(() -> open(url));
        if (found.isEmpty()) throw new FileNotFoundException(location.toString());
        return found;
    }

    private static InputStream open(URL url) {
        try {
            return url.openStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
