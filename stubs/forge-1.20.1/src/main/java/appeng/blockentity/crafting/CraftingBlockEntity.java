// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.blockentity.crafting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import appeng.api.stacks.AEKey;
import appeng.block.crafting.CraftingUnitBlock;
import appeng.block.crafting.ICraftingUnitType;
import appeng.blockentity.grid.AENetworkBlockEntity;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.util.Platform;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block of a crafting CPU. Touching crafting blocks form one cluster (the CPU); the cluster's
 * logic state is saved with its first block and carried over when the structure changes.
 */
public class CraftingBlockEntity extends AENetworkBlockEntity {
    private static final String CLUSTER_STATE = "clusterState";

    private CraftingCPUCluster cluster;
    private CompoundTag previousState;

    public CraftingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void onReady() {
        super.onReady();
        updateMultiBlock(m_58899_());
    }

    public CraftingCPUCluster getCluster() {
        return cluster;
    }

    /** The unit type of this block, or null for a block that is no crafting unit. */
    public ICraftingUnitType getUnitType() {
        return m_58900_().m_60734_() instanceof CraftingUnitBlock unit ? unit.type : null;
    }

    public long getStorageBytes() {
        ICraftingUnitType type = getUnitType();
        return type == null ? 0 : type.getStorageBytes();
    }

    public int getAcceleratorThreads() {
        ICraftingUnitType type = getUnitType();
        return type == null ? 0 : type.getAcceleratorThreads();
    }

    /** Forms (or re-forms) the cluster of all crafting blocks touching this one. */
    public void updateMultiBlock(BlockPos changedPos) {
        Level level = m_58904_();
        if (level == null || level.f_46443_ || m_58901_()) return;
        // Any set of touching crafting blocks becomes one cluster in this stub, whatever its
        // shape. In Applied Energistics 2, a CPU forms only when the blocks fill their whole
        // bounding box and include at least one storage unit.
        Set<CraftingBlockEntity> members = connectedBlocks(level);
        if (cluster != null && !cluster.isDestroyed() && sameMembers(cluster, members)) return;

        CompoundTag carried = null;
        for (CraftingBlockEntity member : members) {
            CraftingCPUCluster old = member.cluster;
            if (old != null && !old.isDestroyed()) {
                CompoundTag state = new CompoundTag();
                old.craftingLogic.writeToNBT(state);
                if (carried == null && (old.craftingLogic.hasJob() || !old.craftingLogic.getInventory().isEmpty())) {
                    carried = state;
                }
                detach(old);
            }
            if (carried == null && member.previousState != null) carried = member.previousState;
            member.previousState = null;
        }

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (CraftingBlockEntity member : members) {
            BlockPos pos = member.m_58899_();
            minX = Math.min(minX, pos.m_123341_());
            minY = Math.min(minY, pos.m_123342_());
            minZ = Math.min(minZ, pos.m_123343_());
            maxX = Math.max(maxX, pos.m_123341_());
            maxY = Math.max(maxY, pos.m_123342_());
            maxZ = Math.max(maxZ, pos.m_123343_());
        }
        CraftingCPUCluster formed = new CraftingCPUCluster(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
        for (CraftingBlockEntity member : members) {
            member.cluster = formed;
            formed.addBlockEntity(member);
        }
        if (carried != null) formed.craftingLogic.readFromNBT(carried);
        for (CraftingBlockEntity member : members) member.saveChanges();
    }

    private Set<CraftingBlockEntity> connectedBlocks(Level level) {
        Set<CraftingBlockEntity> found = new LinkedHashSet<>();
        Deque<CraftingBlockEntity> open = new ArrayDeque<>();
        found.add(this);
        open.add(this);
        while (!open.isEmpty()) {
            CraftingBlockEntity current = open.poll();
            for (Direction direction : Direction.values()) {
                if (level.m_7702_(current.m_58899_().m_121945_(direction)) instanceof CraftingBlockEntity next
                        && !next.m_58901_() && found.add(next)) {
                    open.add(next);
                }
            }
        }
        return found;
    }

    private static boolean sameMembers(CraftingCPUCluster cluster, Set<CraftingBlockEntity> members) {
        int count = 0;
        for (Iterator<CraftingBlockEntity> it = cluster.getBlockEntities(); it.hasNext(); count++) {
            if (!members.contains(it.next())) return false;
        }
        return count == members.size();
    }

    /** Unbinds every block from the cluster and destroys it, without touching its job. */
    private static void detach(CraftingCPUCluster old) {
        List<CraftingBlockEntity> blocks = new ArrayList<>();
        old.getBlockEntities().forEachRemaining(blocks::add);
        for (CraftingBlockEntity block : blocks) {
            if (block.cluster == old) block.cluster = null;
        }
        old.destroy();
    }

    /** Cancels the cluster's job, drops what the CPU holds here, and dissolves the cluster. */
    public void breakCluster() {
        CraftingCPUCluster old = this.cluster;
        if (old == null) return;
        old.cancelJob();
        Level level = m_58904_();
        ListCraftingInventory inventory = old.craftingLogic.getInventory();
        if (level != null && !inventory.isEmpty()) {
            List<ItemStack> drops = new ArrayList<>();
            for (Object2LongMap.Entry<AEKey> entry : inventory.list) {
                entry.getKey().addDrops(entry.getLongValue(), drops, level, m_58899_());
            }
            Platform.spawnDrops(level, m_58899_(), drops);
        }
        inventory.clear();
        detach(old);
    }

    @Override
    public void m_7651_() {
        List<CraftingBlockEntity> neighbours = new ArrayList<>();
        if (cluster != null) cluster.getBlockEntities().forEachRemaining(neighbours::add);
        super.m_7651_();
        breakCluster();
        for (CraftingBlockEntity neighbour : neighbours) {
            if (neighbour != this && !neighbour.m_58901_()) neighbour.updateMultiBlock(m_58899_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        previousState = tag.m_128425_(CLUSTER_STATE, Tag.TAG_COMPOUND) ? tag.m_128469_(CLUSTER_STATE) : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (cluster != null && !cluster.isDestroyed() && isCoreBlock()) {
            CompoundTag state = new CompoundTag();
            cluster.craftingLogic.writeToNBT(state);
            tag.m_128365_(CLUSTER_STATE, state);
        }
    }

    /** The cluster's first block saves its state. */
    private boolean isCoreBlock() {
        Iterator<CraftingBlockEntity> blocks = cluster.getBlockEntities();
        return blocks.hasNext() && blocks.next() == this;
    }
}
