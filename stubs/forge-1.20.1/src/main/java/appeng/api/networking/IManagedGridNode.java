// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * A node a block entity owns: configured first, then created in the world (and joined to its neighbours) and
 * destroyed again on removal or unload.
 */
public interface IManagedGridNode {
    IManagedGridNode setInWorldNode(boolean inWorld);

    IManagedGridNode setVisualRepresentation(ItemLike visual);

    IManagedGridNode setTagName(String tagName);

    IManagedGridNode setExposedOnSides(Set<Direction> sides);

    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    void create(Level level, BlockPos pos);

    void destroy();

    /** The node, or null before create and after destroy. */
    IGridNode getNode();

    boolean isReady();

    IGrid getGrid();

    /** Runs the action with the grid when the node exists and is on one; returns whether it ran. */
    boolean ifPresent(Consumer<IGrid> action);

    boolean isPowered();

    boolean isOnline();

    boolean isActive();

    void saveToNBT(CompoundTag tag);

    void loadFromNBT(CompoundTag tag);
}
