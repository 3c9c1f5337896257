/*
 * Runs a server-side step that turns an egg input into the drop chosen for that entity, paying
 * energy and putting the result into the hub's output cache. On every fifth operable tick, the
 * update method stages output and then passes settle an Input. That Input comes from the local
 * slots first, then the controller's linked catch hub, then any adjacent catch hub. settle checks
 * every condition before it reserves input and pays energy, and it refunds the reserved input if
 * payment fails or throws. The chosen drop for each target id is kept in selections, which act
 * cycles through and which is saved with the tile's NBT.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class BiologicalProcessingHubTile extends BiologicalHubTile {
    /**
     * Chosen drop per target id; insertion order is kept, and that order is the key order written
     * to NBT.
     */
    private final Map<String, ItemStack> selections = new LinkedHashMap<>();

    @Override
    String type() {
        return "biological_processing_hub";
    }

    @Override
    int inputSlotCount() {
        return INPUT_SLOTS;
    }

    @Override
    public void func_145845_h() {
        // Stops when the tile has no world or runs on the client, so only the server changes
        // state.
        if (field_145850_b == null || field_145850_b.field_72995_K)
            return;
        if (!canOperate()) {
            status = bound() ? "structure_incomplete" : "inactive";
            return;
        }
        // The counter only advances on operable ticks, so counts 5, 10, 15 run and the rest
        // return.
        if (++cycle % 5L != 0)
            return;

        // Output staging happens before the running check, so it goes on while the hub is stopped.
        stageOutput();
        if (!running) {
            status = "stopped";
            return;
        }
        settle(findInput());
    }

    /**
     * Returns true only when a batch was processed. Each failure sets a status, and input, energy
     * and output are left unchanged unless payment throws.
     */
    boolean settle(Input source) {
        if (!running) {
            status = "stopped";
            return false;
        }
        if (source == null) {
            status = "no_input";
            return false;
        }
        BiologicalTarget target = BiologicalCatalog.fromEgg(source.stack);
        if (target == null) {
            status = "unsupported_input";
            return false;
        }

        BiologicalLootMatrix.Matrix matrix = BiologicalLootMatrix.forEntity(target.id());
        // A non-empty failure string from the matrix becomes the status as it is.
        if (!matrix.failure.isEmpty()) {
            status = matrix.failure;
            return false;
        }
        BiologicalLootMatrix.Drop drop = matrix.selected(selections.get(target.id()));
        if (drop == null) {
            // A stored selection that matches no drop is removed and the tile marked dirty, so the
            // player must choose again.
            if (selections.remove(target.id()) != null)
                func_70296_d();
            status = "select_output";
            return false;
        }

        BigNumber batch = source.available().quote(batchLimit());
        if (batch.signum() <= 0) {
            status = "no_input";
            return false;
        }
        // The output count is multiplied by the drop's amount; an output of 10 with an amount of 3
        // gives 30.
        BigNumber produced = output(batch).multiplySmallInteger(drop.amount);
        if (!cache.canAdd(drop.stack, produced)) {
            status = "output_full";
            return false;
        }
        BigNumber charge = cost(batch);
        if (availableEnergy().compareTo(charge) < 0) {
            status = "no_energy";
            return false;
        }

        // Input is taken only after the capacity and energy checks pass, and a partial reservation
        // is handed back whole, so a batch is all or nothing.
        BigNumber reserved = source.reserve(batch);
        if (reserved.compareTo(batch) != 0) {
            source.refund(reserved);
            status = "no_input";
            return false;
        }
        boolean paid;
        try {
            paid = consumeEnergy(charge);
        } catch (RuntimeException | Error error) {
            try {
                source.refund(reserved);
            } catch (RuntimeException | Error refundError) {
                if (error != refundError)
                    error.addSuppressed(refundError);
            }
            throw error;
        }
        if (!paid) {
            source.refund(reserved);
            status = "no_energy";
            return false;
        }
        // Output and progress are recorded only after both the input and the energy have been
        // taken.
        cache.add(drop.stack, produced);
        record(batch, false);
        status = "processed";
        return true;
    }

    /**
     * Target shown to the player: the egg of the found input or, with none, the linked catch hub's
     * target when it can supply this hub.
     */
    BiologicalTarget previewTarget() {
        Input source = findInput();
        if (source != null)
            return BiologicalCatalog.fromEgg(source.stack);
        BiologicalJointControllerTile joint = controller();
        BiologicalCatchHubTile capture = joint == null ? null : joint.capture();
        return capture != null && capture.canSupply(this) ? capture.target() : null;
    }

    ItemStack selectedOutput(BiologicalTarget target) {
        if (target == null)
            return null;
        BiologicalLootMatrix.Drop drop = BiologicalLootMatrix.forEntity(target.id())
                .selected(selections.get(target.id()));
        // Returns a copy, so callers cannot alter the stored stack.
        return drop == null ? null : drop.stack.func_77946_l();
    }

    boolean selectOutput(BiologicalTarget target, ItemStack item) {
        if (target == null)
            return false;
        // The matrix's own drop stack is copied in rather than the given item, so a stored
        // selection always equals a drop.
        BiologicalLootMatrix.Drop drop = BiologicalLootMatrix.forEntity(target.id()).selected(item);
        if (drop == null)
            return false;
        selections.put(target.id(), drop.stack.func_77946_l());
        status = "output_selected";
        func_70296_d();
        return true;
    }

    private boolean nextOutput() {
        BiologicalTarget target = previewTarget();
        if (target == null)
            return false;
        BiologicalLootMatrix.Matrix matrix = BiologicalLootMatrix.forEntity(target.id());
        if (matrix.drops.isEmpty())
            return false;
        // indexOf gives -1 when nothing is selected, so the step lands on the first drop; from the
        // last of 3 drops, (2 + 1) % 3 wraps to 0.
        int index = matrix.drops.indexOf(matrix.selected(selections.get(target.id())));
        return selectOutput(target, matrix.drops.get((index + 1) % matrix.drops.size()).stack);
    }

    @Override
    boolean act(EntityPlayer player, int id) {
        // The select button cycles outputs only while the hub is active; other ids go to the
        // parent handler.
        if (id == BiologicalContainer.SELECT && isActive())
            return nextOutput();
        return super.act(player, id);
    }

    /**
     * Pairs a one-item template with source-specific ways to read, take and return counts. reserve
     * returns what was actually taken, which is the amount refund expects back.
     */
    abstract static class Input {
        final ItemStack stack;

        Input(ItemStack stack) {
            this.stack = stack.func_77946_l();
            // The count is forced to 1, so the stack serves only as a template for matching and
            // rebuilding.
            this.stack.field_77994_a = 1;
        }

        abstract BigNumber available();

        abstract BigNumber reserve(BigNumber amount);

        abstract void refund(BigNumber amount);
    }

    Input localInput(int slot) {
        ItemStack local = input[slot];
        return new Input(local) {
            @Override
            BigNumber available() {
                // Reads the slot live, so later changes since creation are seen.
                return BigNumber.valueOf(input[slot] == null ? 0L : input[slot].field_77994_a);
            }

            @Override
            BigNumber reserve(BigNumber amount) {
                // Nothing is taken if the slot was emptied or now holds another item.
                if (!BiologicalLootCache.sameItem(stack, input[slot]))
                    return new BigNumber(0L);
                ItemStack removed = func_70298_a(slot, (int) amount.quoteChunk(input[slot].field_77994_a));
                return BigNumber.valueOf(removed == null ? 0L : removed.field_77994_a);
            }

            @Override
            void refund(BigNumber amount) {
                int restored = (int) amount.quoteChunk(stack.func_77976_d());
                if (restored <= 0)
                    return;
                // An emptied slot is rebuilt from the template with the restored count; otherwise
                // the count is added to the stack already there.
                if (input[slot] == null) {
                    input[slot] = stack.func_77946_l();
                    input[slot].field_77994_a = restored;
                } else {
                    input[slot].field_77994_a += restored;
                }
                func_70296_d();
            }
        };
    }

    /**
     * The first non-empty local slot wins over any catch hub; adjacent hubs are tried in
     * ForgeDirection order.
     */
    private Input findInput() {
        for (int slot = 0; slot < input.length; slot++)
            if (input[slot] != null)
                return localInput(slot);
        BiologicalJointControllerTile joint = controller();
        Input linked = fromCapture(joint == null ? null : joint.capture());
        if (linked != null)
            return linked;
        if (field_145850_b == null)
            return null;
        // Without a linked capture source, fall back to any adjacent catch hub.
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            BiologicalHubTile other = BiologicalModule.tileAt(field_145850_b, field_145851_c + side.offsetX,
                    field_145848_d + side.offsetY, field_145849_e + side.offsetZ);
            if (other instanceof BiologicalCatchHubTile) {
                Input adjacent = fromCapture((BiologicalCatchHubTile) other);
                if (adjacent != null)
                    return adjacent;
            }
        }
        return null;
    }

    private Input fromCapture(BiologicalCatchHubTile capture) {
        if (capture == null || !capture.canSupply(this))
            return null;
        for (int index = 0; index < capture.cache.size(); index++) {
            BiologicalLootCache.Entry entry = capture.cache.get(index);
            // Only entries whose item maps to a catalogued target are offered, and the first such
            // entry is used.
            if (BiologicalCatalog.fromEgg(entry.item) == null)
                continue;
            return new Input(entry.item) {
                @Override
                BigNumber available() {
                    // A copy is returned, so callers cannot change the entry's count.
                    return entry.count.deepCopy();
                }

                @Override
                BigNumber reserve(BigNumber amount) {
                    // Supply permission is checked again here, since it can change between finding
                    // and reserving.
                    if (!capture.canSupply(BiologicalProcessingHubTile.this))
                        return new BigNumber(0L);
                    BigNumber removed = capture.cache.extract(entry, amount);
                    // The catch hub is marked dirty only when something was removed.
                    if (removed.signum() > 0)
                        capture.func_70296_d();
                    return removed;
                }

                @Override
                void refund(BigNumber amount) {
                    if (amount.signum() > 0) {
                        capture.cache.add(stack, amount);
                        capture.func_70296_d();
                    }
                }
            };
        }
        return null;
    }

    @Override
    void readExtra(NBTTagCompound tag) {
        // Cleared first, so selections missing from the tag do not survive a reload.
        selections.clear();
        NBTTagCompound encoded = tag.func_74775_l("selections");
        for (Object value : encoded.func_150296_c()) {
            String id = (String) value;
            ItemStack item = ItemStack.func_77949_a(encoded.func_74775_l(id));
            // Entries that do not load as an item stack are skipped.
            if (item != null)
                selections.put(id, item);
        }
    }

    @Override
    void writeExtra(NBTTagCompound tag, boolean portable) {
        NBTTagCompound encoded = new NBTTagCompound();
        for (Map.Entry<String, ItemStack> selection : selections.entrySet())
            encoded.func_74782_a(selection.getKey(), selection.getValue().func_77955_b(new NBTTagCompound()));
        tag.func_74782_a("selections", encoded);
    }
}
