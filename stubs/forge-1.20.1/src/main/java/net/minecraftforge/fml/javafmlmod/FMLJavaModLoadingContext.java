// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** Gives the mod being constructed its mod event bus. */
public final class FMLJavaModLoadingContext {
    private final ModContainer container;

    FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
    }

    /** The context of the mod being loaded now. */
    public static FMLJavaModLoadingContext get() {
        ModContainer active = ModLoadingContext.get().getActiveContainer();
        if (active == null) throw new IllegalStateException("No mod is being loaded");
        return new FMLJavaModLoadingContext(active);
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }

    public ModContainer getContainer() {
        return container;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        ModLoadingContext context = ModLoadingContext.get();
        ModContainer before = context.getActiveContainer();
        context.setActiveContainer(container);
        context.registerConfig(type, spec);
        context.setActiveContainer(before);
    }
}
