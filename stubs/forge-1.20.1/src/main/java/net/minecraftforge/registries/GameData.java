// Stand-in for Forge 1.20.1: fires the registry events, as the loader does after constructing the mods.
package net.minecraftforge.registries;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;

public final class GameData {
    private GameData() {}

    /**
     * For each registry in {@link ForgeRegistries#all()} order, posts a {@link RegisterEvent} on every loaded mod's
     * bus (that mod being the active one), so {@link DeferredRegister}s fill the registries.
     */
    public static void postRegisterEvents() {
        ModLoadingContext context = ModLoadingContext.get();
        ModContainer previous = context.getActiveContainer();
        try {
            for (ForgeRegistry<?> registry : ForgeRegistries.all()) {
                for (ModContainer mod : ModList.get().getMods()) {
                    context.setActiveContainer(mod);
                    mod.getEventBus().post(new RegisterEvent(registry));
                }
            }
        } finally {
            context.setActiveContainer(previous);
        }
    }
}
