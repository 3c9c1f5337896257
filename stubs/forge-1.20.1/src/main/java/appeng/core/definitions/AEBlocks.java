// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.core.definitions;

import appeng.block.AEBaseEntityBlock;
import appeng.block.networking.CableBusBlock;
import appeng.block.storage.DriveBlock;
import appeng.block.storage.IOPortBlock;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.blockentity.storage.IOPortBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** AE2's drive, cable bus and IO port, each bound to its block entity type, registered under ae2:... when this class loads. */
public final class AEBlocks {
    public static final BlockDefinition<DriveBlock> DRIVE = block("drive", new DriveBlock(), DriveBlockEntity.class,
            DriveBlockEntity::new);
    public static final BlockDefinition<CableBusBlock> CABLE_BUS = block("cable_bus", new CableBusBlock(),
            CableBusBlockEntity.class, CableBusBlockEntity::new);
    public static final BlockDefinition<IOPortBlock> IO_PORT = block("io_port", new IOPortBlock(),
            IOPortBlockEntity.class, IOPortBlockEntity::new);

    private AEBlocks() {
    }

    private static <T extends AEBaseBlockEntity, B extends AEBaseEntityBlock<T>> BlockDefinition<B> block(String path,
            B block, Class<T> type, Factory<T> factory) {
        Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation("ae2", path), block);
        BlockEntityType<?>[] bound = new BlockEntityType<?>[1];
        BlockEntityType<T> entityType = BlockEntityType.Builder.<T>m_155273_(
                (pos, state) -> factory.create(bound[0], pos, state), block).m_58966_(null);
        bound[0] = entityType;
        block.setBlockEntity(type, entityType, null, null);
        return new BlockDefinition<>(block);
    }

    private interface Factory<T> {
        T create(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state);
    }
}
