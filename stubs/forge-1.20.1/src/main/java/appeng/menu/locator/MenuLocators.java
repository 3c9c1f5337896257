// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.locator;

import appeng.api.parts.IPartHost;
import appeng.parts.AEBasePart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes locators for block entities and parts, and writes them to packets and back. */
public final class MenuLocators {
    /**
     * Only block entity and part locators exist in this stub, while AE2 also has locators for
     * menus hosted by an item in a player's hand or inventory slot; this stub can neither make
     * such locators nor write them to a packet.
     */
    private static final byte BLOCK_ENTITY = 0;
    private static final byte PART = 1;

    private MenuLocators() {
    }

    public static MenuLocator forBlockEntity(BlockEntity blockEntity) {
        return new BlockEntityLocator(blockEntity.m_58899_());
    }

    public static MenuLocator forPart(AEBasePart part) {
        return new PartLocator(part.getBlockEntity().m_58899_(), part.getSide());
    }

    public static void writeToPacket(FriendlyByteBuf buf, MenuLocator locator) {
        if (locator instanceof BlockEntityLocator blockEntity) {
            buf.writeByte(BLOCK_ENTITY);
            buf.m_130064_(blockEntity.pos());
        } else if (locator instanceof PartLocator part) {
            buf.writeByte(PART);
            buf.m_130064_(part.pos());
            buf.m_130068_(part.side());
        } else {
            throw new IllegalArgumentException("Cannot write locator " + locator);
        }
    }

    public static MenuLocator readFromPacket(FriendlyByteBuf buf) {
        byte type = buf.readByte();
        return switch (type) {
            case BLOCK_ENTITY -> new BlockEntityLocator(buf.m_130135_());
            case PART -> new PartLocator(buf.m_130135_(), buf.m_130066_(Direction.class));
            default -> throw new IllegalArgumentException("Unknown locator type " + type);
        };
    }

    private record BlockEntityLocator(BlockPos pos) implements MenuLocator {
        @Override
        public <T> T locate(Player player, Class<T> hostInterface) {
            BlockEntity blockEntity = player.m_9236_().m_7702_(pos);
            return hostInterface.isInstance(blockEntity) ? hostInterface.cast(blockEntity) : null;
        }
    }

    private record PartLocator(BlockPos pos, Direction side) implements MenuLocator {
        @Override
        public <T> T locate(Player player, Class<T> hostInterface) {
            if (!(player.m_9236_().m_7702_(pos) instanceof IPartHost host)) return null;
            Object part = host.getPart(side);
            return hostInterface.isInstance(part) ? hostInterface.cast(part) : null;
        }
    }
}
