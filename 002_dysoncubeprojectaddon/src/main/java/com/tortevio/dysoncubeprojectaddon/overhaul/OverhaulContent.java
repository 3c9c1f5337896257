/*
 * Registers the overhaul's machines with Forge through three deferred registers under one mod id:
 * eleven blocks, each paired by block() with a block item of the same name, and eleven block
 * entity types built from those blocks under the same names. Nothing enters a registry until
 * register() hands the registers to the mod event bus. After that, the static getters return the
 * registered types, and the cosmic mining hub's block, to other code. Static field order matters
 * here, because the registers must exist before the block fields call block() during class
 * initialisation.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.BigNumberEnergyOutputPortBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.BiologicalHubBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.BiologicalJointControllerBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.CosmicMiningHubBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.DysonHubBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.ManaOutputPortBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.MiningPortBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.OreProcessingHubBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BigNumberEnergyOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalCatchHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalJointControllerBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.DysonHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.LaserEnergyInputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.ManaOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningFluidOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningItemOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The overhaul's machine blocks, their items and block entity types. Each block entity type is
 * made after its block, since the type names the block it is valid for.
 */
public final class OverhaulContent {
    /**
     * The namespace for all three registers, so a block, its item and its block entity type share
     * one id, such as dysoncubeproject_addon:dyson_hub.
     */
    private static final String MOD_ID = "dysoncubeproject_addon";

    /**
     * Declared before every block field, because block() runs during class initialisation and
     * would find this register and ITEMS still null if they were declared later.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    /**
     * Gets one type per block below. Each supplier reads its block's RegistryObject when the type
     * is built, not when this class loads.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD_ID);

    /**
     * The catch and processing hubs share one block class and differ only in the block entity
     * constructor passed to it.
     */
    private static final RegistryObject<Block> BIOLOGICAL_CATCH_HUB = block("biological_catch_hub",
            () -> new BiologicalHubBlock(machine(), BiologicalCatchHubBlockEntity::new));
    private static final RegistryObject<Block> BIOLOGICAL_PROCESSING_HUB = block("biological_processing_hub",
            () -> new BiologicalHubBlock(machine(), BiologicalProcessingHubBlockEntity::new));
    private static final RegistryObject<Block> BIOLOGICAL_JOINT_CONTROLLER = block("biological_joint_controller",
            () -> new BiologicalJointControllerBlock(machine()));
    private static final RegistryObject<Block> MANA_OUTPUT_PORT = block("mana_output_port",
            () -> new ManaOutputPortBlock(machine()));
    private static final RegistryObject<Block> DYSON_HUB = block("dyson_hub", () -> new DysonHubBlock(machine()));
    private static final RegistryObject<Block> BIG_NUMBER_ENERGY_OUTPUT_PORT = block("big_number_energy_output_port",
            () -> new BigNumberEnergyOutputPortBlock(machine()));
    private static final RegistryObject<Block> COSMIC_MINING_HUB = block("cosmic_mining_hub",
            () -> new CosmicMiningHubBlock(machine()));
    /**
     * Three ports share MiningPortBlock, including the laser energy input port. Only the block
     * entity constructor given to each tells them apart, so a change to one port's behaviour
     * belongs in its block entity class, not in the shared block.
     */
    private static final RegistryObject<Block> MINING_ITEM_OUTPUT_PORT = block("mining_item_output_port",
            () -> new MiningPortBlock(machine(), MiningItemOutputPortBlockEntity::new));
    private static final RegistryObject<Block> MINING_FLUID_OUTPUT_PORT = block("mining_fluid_output_port",
            () -> new MiningPortBlock(machine(), MiningFluidOutputPortBlockEntity::new));
    private static final RegistryObject<Block> LASER_ENERGY_INPUT_PORT = block("laser_energy_input_port",
            () -> new MiningPortBlock(machine(), LaserEnergyInputPortBlockEntity::new));
    private static final RegistryObject<Block> ORE_PROCESSING_HUB = block("ore_processing_hub",
            () -> new OreProcessingHubBlock(machine()));

    /**
     * The supplier calls the block's get(), which only has a value once the block registry has
     * been filled. Forge fills block entity types after blocks, so the block is ready when this
     * supplier runs. Every type here passes null as the builder's last argument.
     */
    private static final RegistryObject<BlockEntityType<BiologicalCatchHubBlockEntity>> BIOLOGICAL_CATCH_HUB_BE =
            BLOCK_ENTITY_TYPES.register("biological_catch_hub", () -> BlockEntityType.Builder
                    .m_155273_(BiologicalCatchHubBlockEntity::new, BIOLOGICAL_CATCH_HUB.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<BiologicalProcessingHubBlockEntity>>
            BIOLOGICAL_PROCESSING_HUB_BE = BLOCK_ENTITY_TYPES.register("biological_processing_hub",
                    () -> BlockEntityType.Builder.m_155273_(BiologicalProcessingHubBlockEntity::new,
                            BIOLOGICAL_PROCESSING_HUB.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<BiologicalJointControllerBlockEntity>>
            BIOLOGICAL_JOINT_CONTROLLER_BE = BLOCK_ENTITY_TYPES.register("biological_joint_controller",
                    () -> BlockEntityType.Builder.m_155273_(BiologicalJointControllerBlockEntity::new,
                            BIOLOGICAL_JOINT_CONTROLLER.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<ManaOutputPortBlockEntity>> MANA_OUTPUT_PORT_BE =
            BLOCK_ENTITY_TYPES.register("mana_output_port", () -> BlockEntityType.Builder
                    .m_155273_(ManaOutputPortBlockEntity::new, MANA_OUTPUT_PORT.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<DysonHubBlockEntity>> DYSON_HUB_BE =
            BLOCK_ENTITY_TYPES.register("dyson_hub", () -> BlockEntityType.Builder
                    .m_155273_(DysonHubBlockEntity::new, DYSON_HUB.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<BigNumberEnergyOutputPortBlockEntity>>
            BIG_NUMBER_ENERGY_OUTPUT_PORT_BE = BLOCK_ENTITY_TYPES.register("big_number_energy_output_port",
                    () -> BlockEntityType.Builder.m_155273_(BigNumberEnergyOutputPortBlockEntity::new,
                            BIG_NUMBER_ENERGY_OUTPUT_PORT.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<CosmicMiningHubBlockEntity>> COSMIC_MINING_HUB_BE =
            BLOCK_ENTITY_TYPES.register("cosmic_mining_hub", () -> BlockEntityType.Builder
                    .m_155273_(CosmicMiningHubBlockEntity::new, COSMIC_MINING_HUB.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<MiningItemOutputPortBlockEntity>>
            MINING_ITEM_OUTPUT_PORT_BE = BLOCK_ENTITY_TYPES.register("mining_item_output_port",
                    () -> BlockEntityType.Builder.m_155273_(MiningItemOutputPortBlockEntity::new,
                            MINING_ITEM_OUTPUT_PORT.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<MiningFluidOutputPortBlockEntity>>
            MINING_FLUID_OUTPUT_PORT_BE = BLOCK_ENTITY_TYPES.register("mining_fluid_output_port",
                    () -> BlockEntityType.Builder.m_155273_(MiningFluidOutputPortBlockEntity::new,
                            MINING_FLUID_OUTPUT_PORT.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<LaserEnergyInputPortBlockEntity>>
            LASER_ENERGY_INPUT_PORT_BE = BLOCK_ENTITY_TYPES.register("laser_energy_input_port",
                    () -> BlockEntityType.Builder.m_155273_(LaserEnergyInputPortBlockEntity::new,
                            LASER_ENERGY_INPUT_PORT.get()).m_58966_(null));
    private static final RegistryObject<BlockEntityType<OreProcessingHubBlockEntity>> ORE_PROCESSING_HUB_BE =
            BLOCK_ENTITY_TYPES.register("ore_processing_hub", () -> BlockEntityType.Builder
                    .m_155273_(OreProcessingHubBlockEntity::new, ORE_PROCESSING_HUB.get()).m_58966_(null));

    private OverhaulContent() {}

    /**
     * Must be given the mod event bus while the mod loads. The three registers then add their
     * entries when Forge fires each registry's event, and none of the suppliers above runs before
     * that.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }

    /**
     * Each getter returns the registered type. Called before registration has run,
     * RegistryObject.get() has no value to return and fails, so these belong in code that runs
     * once the game is loaded.
     */
    public static BlockEntityType<BiologicalCatchHubBlockEntity> getBiologicalCatchHubBEType() {
        return BIOLOGICAL_CATCH_HUB_BE.get();
    }

    public static BlockEntityType<BiologicalProcessingHubBlockEntity> getBiologicalProcessingHubBEType() {
        return BIOLOGICAL_PROCESSING_HUB_BE.get();
    }

    public static BlockEntityType<BiologicalJointControllerBlockEntity> getBiologicalJointControllerBEType() {
        return BIOLOGICAL_JOINT_CONTROLLER_BE.get();
    }

    public static BlockEntityType<ManaOutputPortBlockEntity> getManaOutputPortBEType() {
        return MANA_OUTPUT_PORT_BE.get();
    }

    public static BlockEntityType<DysonHubBlockEntity> getDysonHubBEType() {
        return DYSON_HUB_BE.get();
    }

    public static BlockEntityType<BigNumberEnergyOutputPortBlockEntity> getBigNumberEnergyOutputPortBEType() {
        return BIG_NUMBER_ENERGY_OUTPUT_PORT_BE.get();
    }

    /**
     * The only block exposed by a getter. The other blocks are reachable only through their
     * registry ids.
     */
    public static Block getCosmicMiningHubBlock() {
        return COSMIC_MINING_HUB.get();
    }

    public static BlockEntityType<CosmicMiningHubBlockEntity> getCosmicMiningHubBEType() {
        return COSMIC_MINING_HUB_BE.get();
    }

    public static BlockEntityType<MiningItemOutputPortBlockEntity> getMiningItemOutputPortBEType() {
        return MINING_ITEM_OUTPUT_PORT_BE.get();
    }

    public static BlockEntityType<MiningFluidOutputPortBlockEntity> getMiningFluidOutputPortBEType() {
        return MINING_FLUID_OUTPUT_PORT_BE.get();
    }

    public static BlockEntityType<LaserEnergyInputPortBlockEntity> getLaserEnergyInputPortBEType() {
        return LASER_ENERGY_INPUT_PORT_BE.get();
    }

    public static BlockEntityType<OreProcessingHubBlockEntity> getOreProcessingHubBEType() {
        return ORE_PROCESSING_HUB_BE.get();
    }

    /** Hardness 5 and blast resistance 10, mined with the right tool, as the 001 machines were. */
    private static BlockBehaviour.Properties machine() {
        // Each call builds a fresh Properties object, so no two blocks share one mutable instance.
        return BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 10.0F).m_60999_();
    }

    /** Registers the block and a block item of the same name. */
    private static RegistryObject<Block> block(String name, Supplier<Block> factory) {
        // The block is registered first so the item supplier can capture its RegistryObject. The
        // item calls block.get() only when Forge builds it, which happens after blocks are
        // registered.
        RegistryObject<Block> block = BLOCKS.register(name, factory);
        // The item uses default Item.Properties, with no extra settings.
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }
}
