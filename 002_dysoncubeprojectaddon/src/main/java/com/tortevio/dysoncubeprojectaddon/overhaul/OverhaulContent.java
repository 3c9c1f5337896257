package com.tortevio.dysoncubeprojectaddon.overhaul;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.BiologicalHubBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.BiologicalJointControllerBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.ManaOutputPortBlock;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalCatchHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalJointControllerBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.ManaOutputPortBlockEntity;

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
    private static final String MOD_ID = "dysoncubeproject_addon";

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD_ID);

    private static final RegistryObject<Block> BIOLOGICAL_CATCH_HUB = block("biological_catch_hub",
            () -> new BiologicalHubBlock(machine(), BiologicalCatchHubBlockEntity::new));
    private static final RegistryObject<Block> BIOLOGICAL_PROCESSING_HUB = block("biological_processing_hub",
            () -> new BiologicalHubBlock(machine(), BiologicalProcessingHubBlockEntity::new));
    private static final RegistryObject<Block> BIOLOGICAL_JOINT_CONTROLLER = block("biological_joint_controller",
            () -> new BiologicalJointControllerBlock(machine()));
    private static final RegistryObject<Block> MANA_OUTPUT_PORT = block("mana_output_port",
            () -> new ManaOutputPortBlock(machine()));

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

    private OverhaulContent() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }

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

    /** Hardness 5 and blast resistance 10, mined with the right tool, as the 001 machines were. */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 10.0F).m_60999_();
    }

    /** Registers the block and a block item of the same name. */
    private static RegistryObject<Block> block(String name, Supplier<Block> factory) {
        RegistryObject<Block> block = BLOCKS.register(name, factory);
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }
}
