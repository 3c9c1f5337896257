// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Holds a block entity's node settings until {@link #create} makes the node; an in-world node then connects to
 * the in-world nodes of the neighbouring blocks on the sides both expose. The node's saved data is kept under
 * its tag name.
 */
public class ManagedGridNode<T> implements IManagedGridNode {
    private final T owner;
    private final IGridNodeListener<? super T> listener;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private boolean inWorld;
    private ItemLike visualRepresentation;
    private String tagName = "gn";
    private Set<Direction> exposedOnSides = EnumSet.allOf(Direction.class);
    private CompoundTag data = new CompoundTag();
    private GridNode node;

    public ManagedGridNode(T owner, IGridNodeListener<? super T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public IManagedGridNode setInWorldNode(boolean inWorld) {
        this.inWorld = inWorld;
        return this;
    }

    @Override
    public IManagedGridNode setVisualRepresentation(ItemLike visual) {
        // Stored but never handed to the node in this stub, unlike AE2, where the node takes it as
        // its visual representation.
        this.visualRepresentation = visual;
        return this;
    }

    @Override
    public IManagedGridNode setTagName(String tagName) {
        this.tagName = tagName;
        return this;
    }

    @Override
    public IManagedGridNode setExposedOnSides(Set<Direction> sides) {
        this.exposedOnSides = sides.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(sides);
        return this;
    }

    @Override
    public <S> IManagedGridNode addService(Class<S> serviceClass, S service) {
        services.put(serviceClass, service);
        if (node != null) node.addService(serviceClass, service);
        return this;
    }

    @Override
    public void create(Level level, BlockPos pos) {
        if (node != null) throw new IllegalStateException("node already created");
        node = new GridNode(owner, listener, services, inWorld, exposedOnSides, level, pos);
        Grid.adopt(node);
        if (inWorld && level != null && pos != null) connectNeighbours(level, pos);
    }

    private void connectNeighbours(Level level, BlockPos pos) {
        for (Direction side : Direction.values()) {
            if (!node.isExposedOn(side)) continue;
            IInWorldGridNodeHost host = GridHelper.getNodeHost(level, pos.m_121945_(side));
            if (host == null) continue;
            IGridNode other = host.getGridNode(side.m_122424_());
            if (other instanceof GridNode neighbour && neighbour != node && neighbour.isInWorld()
                    && !neighbour.isDestroyed() && neighbour.isExposedOn(side.m_122424_())
                    && node.connectionList().stream().noneMatch(c -> c.other(node) == neighbour)) {
                GridConnection.create(node, neighbour, side);
            }
        }
    }

    @Override
    public void destroy() {
        if (node == null) return;
        GridNode current = node;
        node = null;
        current.destroy();
    }

    @Override
    public IGridNode getNode() {
        return node;
    }

    @Override
    public boolean isReady() {
        return node != null;
    }

    @Override
    public IGrid getGrid() {
        return node == null ? null : node.getGrid();
    }

    @Override
    public boolean ifPresent(Consumer<IGrid> action) {
        IGrid grid = getGrid();
        if (grid == null) return false;
        action.accept(grid);
        return true;
    }

    @Override
    public boolean isPowered() {
        return node != null && node.isPowered();
    }

    @Override
    public boolean isOnline() {
        return node != null && node.isOnline();
    }

    @Override
    public boolean isActive() {
        return node != null && node.isActive();
    }

    @Override
    public void saveToNBT(CompoundTag tag) {
        // Writes back only what loadFromNBT read, since nothing else fills data in this stub; AE2
        // saves the live node's own data under the tag name once the node exists.
        if (!data.m_128456_()) tag.m_128365_(tagName, data.m_6426_());
    }

    @Override
    public void loadFromNBT(CompoundTag tag) {
        if (tag.m_128425_(tagName, Tag.TAG_COMPOUND)) data = tag.m_128469_(tagName).m_6426_();
    }
}
