package com.tortevio.dysoncubeprojectaddon;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Dyson sphere parts and their controller blocks. The entries are made when the registry
 * events reach the mod bus given to {@link #register}.
 */
public final class DCPContent {
    private static final String MOD_ID = "dysoncubeproject_addon";

    private DCPContent() {}

    /** Blocks first, since their items are added to the item register while the blocks load. */
    public static void register(IEventBus modBus) {
        Blocks.REGISTRY.register(modBus);
        Items.REGISTRY.register(modBus);
    }

    public static final class Items {
        static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

        public static final RegistryObject<Item> BEAM = item("beam");
        public static final RegistryObject<Item> SOLAR_SAIL = item("solar_sail");
        public static final RegistryObject<Item> BEAM_PACKAGE = item("beam_package");
        public static final RegistryObject<Item> SOLAR_SAIL_PACKAGE = item("solar_sail_package");

        private Items() {}

        private static RegistryObject<Item> item(String name) {
            return REGISTRY.register(name, () -> new Item(new Item.Properties()));
        }
    }

    /** Each block also gets a block item of the same name, which {@code asItem()} returns. */
    public static final class Blocks {
        static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);

        public static final Block EM_RAILEJECTOR_CONTROLLER = block("em_railejector_controller");
        public static final Block RAY_RECEIVER_CONTROLLER = block("ray_receiver_controller");

        private Blocks() {}

        private static Block block(String name) {
            Block block = new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 10.0F).m_60999_());
            REGISTRY.register(name, () -> block);
            Items.REGISTRY.register(name, () -> new BlockItem(block, new Item.Properties()));
            return block;
        }
    }
}
