/*
 * Capture hub tile: it stores the selected target as an id string, resolves it through
 * BiologicalCatalog, and lets SELECT cycle to the next sorted target. On the server, every 20th
 * operating tick it either leaves output for a processing hub it can supply or stages the output
 * itself. Then, if running with a target, it checks cache room for the eggs made from the batch,
 * pays the energy cost and records the batch. Each exit sets a status string that the container
 * sends to the GUI.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * 捕获枢纽：按选定目标消耗能量，把对应的刷怪蛋产出到缓存。
 */
public final class BiologicalCatchHubTile extends BiologicalHubTile {

    /**
     * Saved and loaded as is; an id not in the catalog resolves to no target.
     */
    private String targetId = "";

    @Override
    String type() {
        return "biological_catch_hub";
    }

    BiologicalTarget target() {
        return BiologicalCatalog.find(targetId);
    }

    boolean selectTarget(BiologicalTarget target) {
        if (target == null) {
            return false;
        }
        targetId = target.id();
        this.func_70296_d();
        return true;
    }

    private boolean nextTarget() {
        List<BiologicalTarget> targets = BiologicalCatalog.targets();
        if (targets.isEmpty()) {
            return false;
        }
        // With no current target indexOf gives -1, and (-1 + 1) % size picks index 0; from the
        // last entry (size - 1) the modulo also wraps to 0.
        int index = targets.indexOf(target());
        return selectTarget(targets.get((index + 1) % targets.size()));
    }

    @Override
    boolean act(EntityPlayer player, int action) {
        // SELECT 动作循环切换到下一个目标。
        if (action == BiologicalContainer.SELECT && isActive()) {
            return nextTarget();
        }
        return super.act(player, action);
    }

    @Override
    public void func_145845_h() {
        if (this.field_145850_b == null || this.field_145850_b.field_72995_K) {
            return;
        }
        if (!canOperate()) {
            // Status is still set when the hub cannot operate, so the GUI can tell an incomplete
            // structure from an inactive hub.
            status = bound() ? "structure_incomplete" : "inactive";
            return;
        }
        // cycle only advances on operating ticks, so work happens when it reaches 20, 40 and so
        // on.
        if (++cycle % 20L != 0L) {
            return;
        }

        // 没有可供货的处理枢纽时才自行整理输出。
        if (!feedsProcessor()) {
            stageOutput();
        }
        if (!running) {
            status = "stopped";
            return;
        }
        BiologicalTarget target = target();
        if (target == null) {
            status = "no_target";
            return;
        }

        BigNumber batch = batchLimit();
        ItemStack egg = target.egg();
        BigNumber produced = output(batch);
        // Room is checked before energy is taken, so a full cache costs nothing, and the cache is
        // filled only after payment succeeds.
        if (!cache.canAdd(egg, produced)) {
            status = "output_full";
            return;
        }
        if (!consumeEnergy(cost(batch))) {
            status = "no_energy";
            return;
        }
        cache.add(egg, produced);
        // Progress is recorded with the batch size, while the cache receives output(batch).
        record(batch, true);
        status = "running";
    }

    private boolean feedsProcessor() {
        BiologicalJointControllerTile joint = controller();
        BiologicalProcessingHubTile linked = joint == null ? null : joint.processor();
        // The joint controller's processor is tried first, and the six neighbours only when that
        // one cannot be supplied.
        if (linked != null && linked.running && canSupply(linked)) {
            return true;
        }
        for (ForgeDirection direction : ForgeDirection.VALID_DIRECTIONS) {
            BiologicalHubTile other = BiologicalModule.tileAt(this.field_145850_b,
                    this.field_145851_c + direction.offsetX,
                    this.field_145848_d + direction.offsetY,
                    this.field_145849_e + direction.offsetZ);
            if (other instanceof BiologicalProcessingHubTile && other.running
                    && canSupply((BiologicalProcessingHubTile) other)) {
                return true;
            }
        }
        return false;
    }

    boolean canSupply(BiologicalProcessingHubTile processor) {
        // Both hubs must pass canCoordinate and both must be able to operate before position or
        // controller is considered.
        if (!canCoordinate(processor) || !canOperate() || !processor.canOperate()) {
            return false;
        }
        // 都未绑定时要求六向相邻；否则要求属于同一个联合控制器。
        if (!bound() && !processor.bound()) {
            // A distance sum of exactly 1 means face contact; a diagonal neighbour such as offset
            // (1, 1, 0) sums to 2 and is refused.
            return Math.abs(this.field_145851_c - processor.field_145851_c)
                    + Math.abs(this.field_145848_d - processor.field_145848_d)
                    + Math.abs(this.field_145849_e - processor.field_145849_e) == 1;
        }
        // When either hub is bound, both must resolve to the same controller instance, and a null
        // controller refuses.
        BiologicalJointControllerTile joint = controller();
        return joint != null && joint == processor.controller();
    }

    @Override
    void writeExtra(NBTTagCompound tag, boolean portable) {
        // Only the target id is written as extra state, whether for the world or for the portable
        // item.
        tag.func_74778_a("target", targetId);
    }

    @Override
    void readExtra(NBTTagCompound tag) {
        targetId = tag.func_74779_i("target");
    }
}
