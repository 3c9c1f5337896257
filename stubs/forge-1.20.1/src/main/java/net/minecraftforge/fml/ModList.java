// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which mods are present. A launcher fills it: {@link #addMod(ModContainer)} or {@link #markLoaded(String...)}. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();
    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<ModContainer> getMods() {
        return new ArrayList<>(containers.values());
    }

    public void addMod(ModContainer container) {
        containers.put(container.getModId(), container);
        loaded.add(container.getModId());
    }

    /** Marks mods as present without a container (other mods the game would have installed). */
    public void markLoaded(String... modIds) {
        loaded.addAll(List.of(modIds));
    }

    /** Forgets mods (e.g. between tests). */
    public void remove(String modId) {
        loaded.remove(modId);
        containers.remove(modId);
    }
}
