// Stand-in for NeoForge (1.21) names: only the members this mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class Capabilities {
    private Capabilities() {}

    public static final class EnergyStorage {
        public static final BlockCapability<net.neoforged.neoforge.energy.IEnergyStorage, Direction> BLOCK =
                BlockCapability.createSided(new ResourceLocation("neoforge", "energy"),
                        net.neoforged.neoforge.energy.IEnergyStorage.class);

        private EnergyStorage() {}
    }

    public static final class ItemHandler {
        public static final BlockCapability<net.neoforged.neoforge.items.IItemHandler, Direction> BLOCK =
                BlockCapability.createSided(new ResourceLocation("neoforge", "item_handler"),
                        net.neoforged.neoforge.items.IItemHandler.class);

        private ItemHandler() {}
    }
}
