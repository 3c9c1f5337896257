package com.tortevio.dysoncubeprojectaddon;

import com.tortevio.dysoncubeprojectaddon.block.EMRailEjectorBlock;
import com.tortevio.dysoncubeprojectaddon.block.RayReceiverBlock;
import com.tortevio.dysoncubeprojectaddon.block.tile.EMRailEjectorBlockEntity;
import com.tortevio.dysoncubeprojectaddon.block.tile.RayReceiverBlockEntity;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.mob.dysoncubeproject.item.custom.DysonComponentItem;

/**
 * The Dyson sphere parts and their controller blocks. The entries are made when the registry
 * events reach the mod bus given to {@link #register}.
 */
public final class DCPContent {
    private static final String MOD_ID = "dysoncubeproject_addon";

    private static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, MOD_ID);

    /** Reads the compression recipes ("dysoncubeproject_addon:compression") from data packs. */
    public static final RegistryObject<RecipeSerializer<CompressionRecipe>> COMPRESSION_SERIALIZER =
            RECIPE_SERIALIZERS.register("compression", CompressionRecipe.Serializer::new);

    /**
     * Each block is built when the block registry's event asks for it, as a block can't be made
     * outside that event, and gets a block item of the same name, which {@code asItem()} returns.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);

    static {
        block("em_railejector_controller", () -> Blocks.EM_RAILEJECTOR_CONTROLLER);
        block("ray_receiver_controller", () -> Blocks.RAY_RECEIVER_CONTROLLER);
    }

    private DCPContent() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        Items.REGISTRY.register(modBus);
        Items.COMPRESSED.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
        BlockEntities.REGISTRY.register(modBus);
    }

    public static final class Items {
        static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

        /**
         * The sphere parts carry their sails and beams, as the base mod's components do (a package
         * holds 72 sails or 36 beams).
         */
        public static final RegistryObject<Item> BEAM = component("beam", 0, 1);
        public static final RegistryObject<Item> SOLAR_SAIL = component("solar_sail", 1, 0);
        public static final RegistryObject<Item> BEAM_PACKAGE = component("beam_package", 0, 36);
        public static final RegistryObject<Item> SOLAR_SAIL_PACKAGE = component("solar_sail_package", 72, 0);

        /**
         * Compressed items live in the base mod's namespace: batch crafting (BatchItemIdentity)
         * accepts compressed items only there. Arguments: beams, solar sails and mass in kg of one
         * base unit (a decimal string, so BigDecimal keeps it exact).
         */
        static final DeferredRegister<Item> COMPRESSED = DeferredRegister.create(ForgeRegistries.ITEMS, "dysoncubeproject");

        public static final RegistryObject<Item> COMPRESSED_BEAM = compressed("compressed_beam", 36, 0, "0.036");
        public static final RegistryObject<Item> COMPRESSED_SAIL = compressed("compressed_sail", 0, 72, "0.036");
        public static final RegistryObject<Item> COMPRESSED_GOLD_BLOCK = compressed("compressed_gold_block", 0, 0, "0.0275");
        public static final RegistryObject<Item> COMPRESSED_IRON_BLOCK = compressed("compressed_iron_block", 0, 0, "0.015625");
        public static final RegistryObject<Item> COMPRESSED_NETHERITE_BLOCK =
                compressed("compressed_netherite_block", 0, 0, "0.0390625");

        private Items() {}

        private static RegistryObject<Item> component(String name, int solarSails, int beams) {
            return REGISTRY.register(name, () -> new DysonComponentItem(new Item.Properties(), solarSails, beams));
        }

        private static RegistryObject<Item> compressed(String name, int beams, int solarSails, String massKg) {
            return COMPRESSED.register(name,
                    () -> new CompressedItem(new Item.Properties(), beams, solarSails, new BigDecimal(massKg)));
        }
    }

    private static void block(String name, Supplier<Block> block) {
        BLOCKS.register(name, block);
        Items.REGISTRY.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /** The controller blocks, built when this class first loads, in the block registry's event. */
    public static final class Blocks {
        public static final Block EM_RAILEJECTOR_CONTROLLER = block(EMRailEjectorBlock::new);
        public static final Block RAY_RECEIVER_CONTROLLER = block(RayReceiverBlock::new);

        private Blocks() {}

        private static Block block(Function<BlockBehaviour.Properties, Block> factory) {
            return factory.apply(BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 10.0F).m_60999_());
        }
    }

    /** Block entity types, made after the blocks they are valid for. */
    public static final class BlockEntities {
        static final DeferredRegister<BlockEntityType<?>> REGISTRY =
                DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD_ID);

        public static final RegistryObject<BlockEntityType<RayReceiverBlockEntity>> RAY_RECEIVER =
                REGISTRY.register("ray_receiver_controller", () -> BlockEntityType.Builder
                        .m_155273_(RayReceiverBlockEntity::new, Blocks.RAY_RECEIVER_CONTROLLER).m_58966_(null));
        public static final RegistryObject<BlockEntityType<EMRailEjectorBlockEntity>> EM_RAILEJECTOR =
                REGISTRY.register("em_railejector_controller", () -> BlockEntityType.Builder
                        .m_155273_(EMRailEjectorBlockEntity::new, Blocks.EM_RAILEJECTOR_CONTROLLER).m_58966_(null));

        private BlockEntities() {}
    }
}
