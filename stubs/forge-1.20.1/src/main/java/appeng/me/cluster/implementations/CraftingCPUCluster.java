// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me.cluster.implementations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.crafting.execution.CraftingCpuLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * A crafting CPU: the crafting blocks that form it, the storage and co-processors they add up to, and the
 * logic that runs its job. It sits on the grid of its blocks' nodes and is online while that grid is powered.
 */
public class CraftingCPUCluster implements ICraftingCPU, IActionHost {
    private final BlockPos boundsMin;
    private final BlockPos boundsMax;
    private final List<CraftingBlockEntity> blockEntities = new ArrayList<>();
    public final CraftingCpuLogic craftingLogic = new CraftingCpuLogic(this);
    private final IActionSource machineSrc = IActionSource.ofMachine(this);
    private long storage;
    private int accelerator;
    private boolean destroyed;
    private Component myName;
    private GenericStack currentOutput;

    public CraftingCPUCluster(BlockPos boundsMin, BlockPos boundsMax) {
        this.boundsMin = boundsMin;
        this.boundsMax = boundsMax;
    }

    /** Adds a block's storage bytes and co-processor threads. */
    public void addBlockEntity(CraftingBlockEntity blockEntity) {
        blockEntities.add(blockEntity);
        if (blockEntity.getStorageBytes() > 0) storage += blockEntity.getStorageBytes();
        accelerator += blockEntity.getAcceleratorThreads();
    }

    public Iterator<CraftingBlockEntity> getBlockEntities() {
        return List.copyOf(blockEntities).iterator();
    }

    /** The node of the first block still holding one. */
    @Override
    public IGridNode getActionableNode() {
        for (CraftingBlockEntity blockEntity : blockEntities) {
            IGridNode node = blockEntity.getMainNode().getNode();
            if (node != null) return node;
        }
        return null;
    }

    public IGrid getGrid() {
        IGridNode node = getActionableNode();
        return node == null ? null : node.getGrid();
    }

    public Level getLevel() {
        return blockEntities.isEmpty() ? null : blockEntities.get(0).m_58904_();
    }

    public IActionSource getSrc() {
        return machineSrc;
    }

    public boolean isActive() {
        IGridNode node = getActionableNode();
        return !destroyed && node != null && node.isActive();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    public boolean isBusy() {
        return craftingLogic.hasJob();
    }

    @Override
    public long getAvailableStorage() {
        return storage;
    }

    @Override
    public int getCoProcessors() {
        return accelerator;
    }

    /** Null while the CPU has no name. */
    @Override
    public Component getName() {
        return myName;
    }

    public void setName(Component name) {
        this.myName = name;
    }

    /** The stand-in CPUs have no selection mode: they take jobs from anyone and prefer no one. */
    public boolean canBeAutoSelectedFor(IActionSource source) {
        return !destroyed;
    }

    public boolean isPreferredFor(IActionSource source) {
        return false;
    }

    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        return craftingLogic.trySubmitJob(grid, plan, source, requester);
    }

    public void cancelJob() {
        craftingLogic.cancel();
    }

    public void updateOutput(GenericStack output) {
        this.currentOutput = output;
    }

    /** Marks the blocks changed, so the CPU's state is saved. */
    public void markDirty() {
        for (CraftingBlockEntity blockEntity : blockEntities) blockEntity.saveChanges();
    }
}
