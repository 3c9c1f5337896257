/*
 * Turns catalogued spawn eggs into one chosen predicted drop per target, paying energy for each
 * batch. On the server, tick checks canOperate, advances a cycle counter and calls processInput on
 * every fifth cycle. processInput picks a source through findInput (local slots first, then the
 * joint controller's capture hub, then adjacent capture hubs), predicts drops and passes the
 * source's reserve and refund callbacks to settleInput. settleInput takes exactly one batch,
 * consumes energy and adds output, refunding the input when a step fails. Output choices are kept
 * per target in selectedOutputs and saved to NBT with the input slots, processed total and status.
 * Snapshot packets carry this state to a player.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenBiologicalHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalCatalog;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalLootInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalLootSimulator;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalTarget;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalUpgradeMath;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public final class BiologicalProcessingHubBlockEntity extends BiologicalHubBlockEntity {
    /**
     * Static hooks shared by every instance. They default to a no-op and to "never connected"
     * until setAE2OutputHandler replaces them.
     */
    private static Consumer<BiologicalProcessingHubBlockEntity> ae2OutputHandler = ignored -> {
    };
    private static Predicate<BiologicalProcessingHubBlockEntity> ae2TargetConnected = ignored -> false;
    /**
     * Nine input slots that admit only non-empty SpawnEggItem stacks, with no catalog check. Eggs
     * the catalog does not know can sit here and are reported as unsupported_input.
     */
    private final ItemStackHandler input = new ItemStackHandler(9) {
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof SpawnEggItem;
        }
    };
    /**
     * Two views over the same storage: combinedHandler lists the input slots followed by the
     * output inventory's slots, and inputHandler lists only the input slots.
     */
    private final IItemHandler combinedHandler = new CombinedHandler(false);
    private final IItemHandler inputHandler = new CombinedHandler(true);
    /**
     * Running count of eggs consumed, not of items produced. processed() hands out a copy.
     */
    private BigNumber processed = new BigNumber(0L);
    /**
     * Last outcome reported in snapshots. It is overwritten by tick, processInput, settleInput and
     * selectOutput, and restored from NBT with a "no_input" fallback.
     */
    private String status = "no_input";
    /**
     * Keyed by target id. Each target keeps one chosen drop, and a new choice replaces the old
     * one.
     */
    private final Map<ResourceLocation, ItemStack> selectedOutputs = new HashMap<>();

    public BiologicalProcessingHubBlockEntity(BlockPos pos, BlockState state) {
        this(OverhaulContent.getBiologicalProcessingHubBEType(), pos, state);
    }

    BiologicalProcessingHubBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, "biological_processing_hub");
    }

    @Override
    public void tick() {
        if (f_58857_ == null || f_58857_.f_46443_)
            return;
        if (!canOperate()) {
            // Separates "no controller at all" from "controller found but canOperate failed".
            status = jointControllerPosition() == null ? "inactive" : "structure_incomplete";
            return;
        }
        importLegacyProgress(new BigNumber(0L), processed);
        advanceCycle();
        // Processing runs only on cycles divisible by five, for example cycles 5, 10 and 15. All
        // other cycles return here.
        if (cycle() % 5 != 0)
            return;
        // The finally block makes the AE2 handler run after every processing attempt, whatever the
        // status and even when processInput throws.
        try {
            processInput();
        } finally {
            ae2OutputHandler.accept(this);
        }
    }

    private void processInput() {
        ProcessingInput source = findInput();
        if (source == null) {
            // An egg the catalog does not know is passed over, and named when nothing else is.
            status = firstInputSlot(false) >= 0 ? "unsupported_input" : "no_input";
            return;
        }
        // findInput only returns catalogued eggs, so this lookup normally succeeds. The null check
        // still covers a failed lookup.
        BiologicalTarget target = BiologicalCatalog.findByEgg(source.stack()).orElse(null);
        if (target == null) {
            status = "unsupported_input";
            return;
        }
        // Checked before predicting, so a stopped hub does no prediction work.
        if (!isRunning()) {
            status = "stopped";
            return;
        }
        BiologicalLootSimulator.Result prediction = BiologicalLootSimulator.predict(
                (ServerLevel) f_58857_, target, f_58858_);
        // The available supplier is evaluated now, so settleInput sees the source's current amount
        // rather than the amount seen when the source was found.
        settleInput(target, prediction, source.available().get(), source.reserve(), source.refund());
    }

    /**
     * Reports how much of a capture hub's stack this hub would claim over four processing
     * intervals, or zero when any precondition fails. Nothing is reserved or consumed here. The
     * batch and energy checks match the ones settleInput applies.
     */
    BigNumber protectedCaptureInput(BiologicalCatchHubBlockEntity capture, ItemStack stack, BigNumber available) {
        if (capture == null || stack == null || stack.m_41619_() || available == null
                || available.signum() <= 0 || !isActiveHub() || !isRunning()
                || !capture.canSupply(this) || !(f_58857_ instanceof ServerLevel serverLevel)) {
            return new BigNumber(0L);
        }
        ProcessingInput source = findInput();
        // The capture hub must be the one findInput would draw from right now, and the stack must
        // match by ItemStack.m_150942_.
        if (source == null || source.capture() != capture
                || !ItemStack.m_150942_(stack, source.stack())) {
            return new BigNumber(0L);
        }
        BiologicalTarget target = BiologicalCatalog.findByEgg(stack).orElse(null);
        if (target == null) {
            return new BigNumber(0L);
        }
        BiologicalLootSimulator.Result prediction = BiologicalLootSimulator.predict(serverLevel, target, f_58858_);
        if (!prediction.supported() || selectedOutput(target.id(), prediction.drops()) == null) {
            return new BigNumber(0L);
        }
        boolean ascension = ascensionEnabled();
        // The batch is the smaller of the available amount and the parallel cap. For example, 10
        // available with a cap of 4 gives a batch of 4.
        BigNumber batch = minimum(available,
                BiologicalUpgradeMath.parallel(parallelUpgradeLevel(), ascension));
        BigNumber cost = BiologicalUpgradeMath.energy(batch, energyUpgradeLevel(), ascension);
        if (batch.signum() <= 0 || getAvailableEnergy().compareTo(cost) < 0) {
            return new BigNumber(0L);
        }
        // Reserve four batches' worth of input, capped by what is available
        BigNumber intervalDemand = batch.deepCopy();
        // With a batch of 4, intervalDemand grows to 16. With 10 available, the method returns 10.
        for (int cycle = 1; cycle < 4; cycle++) {
            intervalDemand.add(batch.deepCopy());
        }
        return minimum(available, intervalDemand);
    }

    /**
     * The checks run in order and each one sets its own status. reserve must return exactly the
     * batch, and anything less is given back through refund.
     */
    void settleInput(BiologicalTarget target, BiologicalLootSimulator.Result prediction,
            BigNumber available, Function<BigNumber, BigNumber> reserve, Consumer<BigNumber> refund) {
        if (!isRunning()) {
            status = "stopped";
            return;
        }
        if (!prediction.supported()) {
            status = "prediction_unsupported:" + prediction.reason();
            return;
        }
        BiologicalLootSimulator.PredictedDrop selectedDrop =
                selectedOutput(target.id(), prediction.drops());
        if (selectedDrop == null) {
            status = "select_output";
            return;
        }
        boolean ascension = ascensionEnabled();
        BigNumber batch = minimum(available,
                BiologicalUpgradeMath.parallel(parallelUpgradeLevel(), ascension));
        if (batch.signum() <= 0) {
            status = "no_input";
            return;
        }
        BigNumber cost = BiologicalUpgradeMath.energy(batch, energyUpgradeLevel(), ascension);
        if (getAvailableEnergy().compareTo(cost) < 0) {
            status = "no_energy";
            return;
        }
        // reserve gets a copy, so the callee cannot change batch, which is compared and reused
        // below.
        BigNumber reserved = reserve.apply(batch.deepCopy());
        // The batch is all-or-nothing. If a batch of 4 reserves only 3, those 3 are refunded and
        // the status becomes no_input.
        if (reserved == null || reserved.compareTo(batch) != 0) {
            if (reserved != null && reserved.signum() > 0)
                refund.accept(reserved);
            status = "no_input";
            return;
        }
        boolean energyConsumed;
        try {
            // If consumeEnergy throws, the reserved input is refunded before the failure is
            // rethrown. Any refund failure is attached as suppressed, so the original failure is
            // the one that surfaces.
            energyConsumed = consumeEnergy(cost);
        } catch (RuntimeException | Error failure) {
            try {
                refund.accept(reserved.deepCopy());
            } catch (RuntimeException | Error refundFailure) {
                // addSuppressed throws IllegalArgumentException when given the throwable itself,
                // so the same object is not added.
                if (refundFailure != failure)
                    failure.addSuppressed(refundFailure);
            }
            throw failure;
        }
        if (!energyConsumed) {
            refund.accept(reserved);
            status = "no_energy";
            return;
        }
        BigNumber outputAmount =
                BiologicalUpgradeMath.outputAmount(batch, outputUpgradeLevel(), ascension);
        // Total output is outputAmount times amountPerInput. For example, an outputAmount of 8
        // with 3 per input adds 24 of the selected drop.
        getOutputInventory().add(selectedDrop.stack(),
                outputAmount.deepCopy().multiply(selectedDrop.amountPerInput()));
        processed.add(batch.deepCopy());
        recordProcessing(batch);
        status = "processed";
        m_6596_();
    }

    /**
     * Local slots win over any capture hub. The controller's capture hub is tried before adjacent
     * ones.
     */
    private ProcessingInput findInput() {
        int slot = firstInputSlot(true);
        if (slot >= 0) {
            // The lambdas capture slot and stack as they are now. available re-reads the slot on
            // each call.
            ItemStack stack = input.getStackInSlot(slot).m_255036_(1);
            return new ProcessingInput(stack,
                    () -> BigNumber.valueOf(input.getStackInSlot(slot).m_41613_()),
                    amount -> reserveLocalInput(slot, stack, amount),
                    amount -> {
                        // The refund goes back into the same slot. Whatever the slot will not take
                        // goes to the output inventory, so refunded eggs are kept.
                        ItemStack remainder = input.insertItem(slot,
                                stack.m_255036_((int) amount.quoteChunk(Integer.MAX_VALUE)),
                                false);
                        if (!remainder.m_41619_()) {
                            getOutputInventory().add(remainder, BigNumber.valueOf(remainder.m_41613_()));
                        }
                    }, null);
        }
        // Without a level, or while this is not the active hub, only local slots are used.
        if (f_58857_ == null || !isActiveHub())
            return null;
        BiologicalJointControllerBlockEntity controller = jointController();
        if (controller != null && controller.operates(this)) {
            BiologicalCatchHubBlockEntity capture = controller.capture();
            ProcessingInput connected = capture == null ? null : findCaptureInput(capture);
            if (connected != null)
                return connected;
        }
        // Directions are tried in enum order (DOWN, UP, NORTH, SOUTH, WEST, EAST), and the first
        // adjacent capture hub with a catalogued egg wins. Only positions passing m_46805_ are
        // examined.
        for (Direction direction : Direction.values()) {
            BlockPos adjacent = f_58858_.m_121945_(direction);
            if (f_58857_.m_46805_(adjacent)
                    && f_58857_.m_7702_(adjacent) instanceof BiologicalCatchHubBlockEntity capture
                    && capture.canSupply(this)) {
                ProcessingInput connected = findCaptureInput(capture);
                if (connected != null)
                    return connected;
            }
        }
        return null;
    }

    /**
     * Refuses with zero if the hub is not active or the slot no longer matches the stack findInput
     * saw. A simulated extraction predicts what should remain before the real extraction runs.
     */
    private BigNumber reserveLocalInput(int slot, ItemStack stack, BigNumber amount) {
        ItemStack original = input.getStackInSlot(slot).m_41777_();
        if (!isActiveHub() || !ItemStack.m_150942_(stack, original))
            return new BigNumber(0L);
        int requested = (int) amount.quoteChunk(Integer.MAX_VALUE);
        // Example: the slot holds 10 and 4 are requested, so expectedRemaining is 6. If the real
        // extraction throws and the slot now holds 6, the original 10 is restored. If it still
        // holds 10, nothing was taken and nothing is restored.
        ItemStack expectedRemaining = original.m_41777_();
        expectedRemaining.m_41774_(input.extractItem(slot, requested, true).m_41613_());
        try {
            return BigNumber.valueOf(input.extractItem(slot, requested, false).m_41613_());
        } catch (RuntimeException | Error extractionFailure) {
            // Put the original stack back if the failed extraction already removed items
            if (ItemStack.m_41728_(input.getStackInSlot(slot), expectedRemaining)) {
                try {
                    input.setStackInSlot(slot, original);
                } catch (RuntimeException | Error restorationFailure) {
                    if (restorationFailure != extractionFailure)
                        extractionFailure.addSuppressed(restorationFailure);
                }
            }
            throw extractionFailure;
        }
    }

    /**
     * Uses the first catalogued egg entry in the capture hub's output inventory. available
     * simulates extracting the amount in that snapshot entry, and reserve extracts for real.
     * refund adds the eggs back to the capture inventory and calls m_6596_ on the capture hub.
     */
    private ProcessingInput findCaptureInput(BiologicalCatchHubBlockEntity capture) {
        if (!capture.canSupply(this))
            return null;
        for (BiologicalLootInventory.EntrySnapshot entry : capture.getOutputInventory().entries()) {
            ItemStack stack = entry.stack();
            if (BiologicalCatalog.findByEgg(stack).isEmpty())
                continue;
            return new ProcessingInput(stack,
                    () -> capture.extractForProcessing(this, stack, entry.amount(), true),
                    amount -> capture.extractForProcessing(this, stack, amount, false),
                    amount -> {
                        capture.getOutputInventory().add(stack, amount);
                        capture.m_6596_();
                    }, capture);
        }
        return null;
    }

    /**
     * With catalogued set, returns the first slot holding a known egg. Otherwise it returns the
     * first non-empty slot. It returns -1 when no slot qualifies.
     */
    private int firstInputSlot(boolean catalogued) {
        for (int i = 0; i < input.getSlots(); i++) {
            if (!input.getStackInSlot(i).m_41619_()
                    && (!catalogued || BiologicalCatalog.findByEgg(input.getStackInSlot(i)).isPresent()))
                return i;
        }
        return -1;
    }

    /**
     * Returns a copy either way, so callers can mutate the result without touching the arguments.
     * On a tie, left is copied.
     */
    private static BigNumber minimum(BigNumber left, BigNumber right) {
        return left.compareTo(right) <= 0 ? left.deepCopy() : right.deepCopy();
    }

    /**
     * The handler a block capability hands out for the life of this hub, so never null: while this
     * is not the active hub its slots read empty and take nothing.
     */
    public IItemHandler getItemHandler() {
        return combinedHandler;
    }

    /**
     * Null while this is not the active hub.
     */
    public IItemHandler getInputHandler() {
        return isActiveHub() ? inputHandler : null;
    }

    public BigNumber processed() {
        return processed.deepCopy();
    }

    public String status() {
        return status;
    }

    public ItemStackHandler input() {
        return input;
    }

    /**
     * Applies the index to whatever target is previewed now, with no expected-target check.
     */
    public boolean selectOutput(int index) {
        return selectOutput(null, index);
    }

    /**
     * The index refers to the drops predicted at this moment. A non-null expectedTarget makes the
     * call fail if the previewed target has changed, so a choice made for one target is never
     * stored under another.
     */
    public boolean selectOutput(ResourceLocation expectedTarget, int index) {
        if (!(f_58857_ instanceof ServerLevel serverLevel))
            return false;
        BiologicalTarget target = previewTarget();
        if (target == null || expectedTarget != null && !expectedTarget.equals(target.id()))
            return false;
        BiologicalLootSimulator.Result prediction = BiologicalLootSimulator.predict(
                serverLevel, target, f_58858_);
        BiologicalLootSimulator.PredictedDrop selected =
                BiologicalLootSimulator.selectDrop(prediction.drops(), index);
        if (!prediction.supported() || selected == null)
            return false;
        selectOutput(target.id(), selected.stack());
        return true;
    }

    /**
     * Prefers the target of the current input. With no input it falls back to the target the
     * controller's capture hub has selected.
     */
    private BiologicalTarget previewTarget() {
        ProcessingInput source = findInput();
        if (source != null)
            return BiologicalCatalog.findByEgg(source.stack()).orElse(null);
        BiologicalJointControllerBlockEntity controller = jointController();
        return controller == null || controller.capture() == null
                ? null
                : controller.capture().selectedTarget();
    }

    /**
     * Overwrites any earlier choice for targetId.
     */
    void selectOutput(ResourceLocation targetId, ItemStack selected) {
        selectedOutputs.put(targetId, selected.m_255036_(1));
        status = "output_selected";
        m_6596_();
    }

    /**
     * A stored choice that is no longer among the predicted drops is removed, and m_6596_ is
     * called only when something was actually removed. A null result makes settleInput report
     * select_output.
     */
    private BiologicalLootSimulator.PredictedDrop selectedOutput(
            ResourceLocation targetId, List<BiologicalLootSimulator.PredictedDrop> drops) {
        ItemStack selected = selectedOutputs.get(targetId);
        BiologicalLootSimulator.PredictedDrop matching = findDrop(drops, selected);
        if (matching == null) {
            if (selectedOutputs.remove(targetId) != null) {
                m_6596_();
            }
            return null;
        }
        return matching;
    }

    private static BiologicalLootSimulator.PredictedDrop findDrop(
            List<BiologicalLootSimulator.PredictedDrop> drops, ItemStack selected) {
        if (selected == null || selected.m_41619_())
            return null;
        for (BiologicalLootSimulator.PredictedDrop drop : drops) {
            if (ItemStack.m_150942_(drop.stack(), selected))
                return drop;
        }
        return null;
    }

    /**
     * Gives the snapshot's selected index, or -1 when nothing is chosen or the choice is not among
     * the drops.
     */
    private static int selectedOutputIndex(List<BiologicalLootSimulator.PredictedDrop> drops,
            ItemStack selected) {
        if (selected == null || selected.m_41619_())
            return -1;
        for (int i = 0; i < drops.size(); i++) {
            if (ItemStack.m_150942_(drops.get(i).stack(), selected))
                return i;
        }
        return -1;
    }

    public void openGui(Player player) {
        if (player instanceof ServerPlayer serverPlayer && canUse(player))
            sendSnapshot(serverPlayer);
    }

    public void sendSnapshot(ServerPlayer player) {
        sendSnapshot(player, 0);
    }

    public void sendSnapshot(ServerPlayer player, long requestId) {
        if (!canUse(player))
            return;
        DysonCubeProject.sendTo(createSnapshot(requestId), player);
    }

    /**
     * selected is empty when nothing can be previewed. Output options and the selected index are
     * filled in only when the prediction is supported, and otherwise stay an empty tag and -1.
     */
    ClientboundOpenBiologicalHubPacket createSnapshot(long requestId) {
        BiologicalTarget preview = previewTarget();
        String selected = preview == null ? "" : preview.id().toString();
        CompoundTag outputOptions = new CompoundTag();
        int selectedOutputIndex = -1;
        if (!selected.isEmpty() && f_58857_ instanceof ServerLevel serverLevel) {
            // The id string is parsed back to find the target, so a preview whose target the
            // catalog cannot find yields no options.
            BiologicalTarget target = BiologicalCatalog.find(ResourceLocation.m_135820_(selected)).orElse(null);
            if (target != null) {
                BiologicalLootSimulator.Result prediction = BiologicalLootSimulator.predict(serverLevel, target, f_58858_);
                if (prediction.supported()) {
                    ListTag options = new ListTag();
                    for (int i = 0; i < prediction.drops().size(); i++) {
                        BiologicalLootSimulator.PredictedDrop drop = prediction.drops().get(i);
                        CompoundTag option = new CompoundTag();
                        option.m_128365_("stack", drop.stack().m_41739_(new CompoundTag()));
                        option.m_128359_("amount", NumberUtils.getCompactBigNumber(drop.amountPerInput()));
                        options.add(option);
                    }
                    outputOptions.m_128365_("options", options);
                    selectedOutputIndex = selectedOutputIndex(prediction.drops(), selectedOutputs.get(target.id()));
                }
            }
        }
        return withMetrics(new ClientboundOpenBiologicalHubPacket(f_58858_.m_121878_(), true, selected, "",
                outputOptions, selectedOutputIndex, status, NumberUtils.getCompactBigNumber(getAvailableEnergy()),
                parallelUpgradeLevel().toString(), outputUpgradeLevel().toString(), energyUpgradeLevel().toString(),
                NumberUtils.getCompactBigNumber(getOutputInventory().total()),
                isRunning(), ascensionEnabled(), ascensionUnlocked(), getAE2ExportSettings().targetDimension(),
                getAE2ExportSettings().targetPosition(),
                isAE2Connected(), requestId),
                5);
    }

    /**
     * Null arguments reset the hooks to their defaults, so neither static field is ever null.
     */
    public static void setAE2OutputHandler(
            Consumer<BiologicalProcessingHubBlockEntity> handler,
            Predicate<BiologicalProcessingHubBlockEntity> connected) {
        ae2OutputHandler = handler == null ? ignored -> {
        } : handler;
        ae2TargetConnected = connected == null ? ignored -> false : connected;
    }

    public boolean isAE2Connected() {
        return ae2TargetConnected.test(this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        saveBase(tag);
        tag.m_128365_("input", input.serializeNBT());
        tag.m_128365_("processed", processed.toTag());
        tag.m_128359_("status", status);
        ListTag selections = new ListTag();
        selectedOutputs.forEach((targetId, stack) -> {
            CompoundTag selection = new CompoundTag();
            selection.m_128359_("target", targetId.toString());
            selection.m_128365_("stack", stack.m_41739_(new CompoundTag()));
            selections.add(selection);
        });
        tag.m_128365_("selectedOutputs", selections);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        loadBase(tag);
        if (tag.m_128425_("input", Tag.TAG_COMPOUND))
            input.deserializeNBT(tag.m_128469_("input"));
        // readEnergy supplies zero when no processed value can be read.
        processed = readEnergy(tag, "processed", new BigNumber(0L));
        // An empty status falls back to no_input.
        status = tag.m_128461_("status");
        if (status.isEmpty())
            status = "no_input";
        // Clearing first makes a load replace the selections rather than merge with them.
        selectedOutputs.clear();
        if (tag.m_128425_("selectedOutputs", Tag.TAG_LIST)) {
            ListTag selections = tag.m_128437_("selectedOutputs", Tag.TAG_COMPOUND);
            for (int i = 0; i < selections.size(); i++) {
                CompoundTag selection = selections.m_128728_(i);
                ResourceLocation targetId = ResourceLocation.m_135820_(
                        selection.m_128461_("target"));
                // Entries whose id does not parse, or that lack a stack compound, are skipped.
                // Empty stacks are skipped below.
                if (targetId == null || !selection.m_128425_("stack", Tag.TAG_COMPOUND))
                    continue;
                ItemStack stack = ItemStack.m_41712_(selection.m_128469_("stack"));
                if (!stack.m_41619_()) {
                    selectedOutputs.put(targetId, stack.m_255036_(1));
                }
            }
        }
    }

    /**
     * capture is null for local slots and holds the source hub otherwise. protectedCaptureInput
     * compares it by identity.
     */
    private record ProcessingInput(ItemStack stack, Supplier<BigNumber> available,
                                   Function<BigNumber, BigNumber> reserve,
                                   Consumer<BigNumber> refund,
                                   BiologicalCatchHubBlockEntity capture) {
    }

    /**
     * Slots 0 to 8 map to the input slots, and higher indices map to the output inventory shifted
     * by the input slot count. For example, slot 12 is output slot 3.
     */
    private final class CombinedHandler implements IItemHandler {
        private final boolean inputOnly;

        private CombinedHandler(boolean inputOnly) {
            this.inputOnly = inputOnly;
        }

        private int outputOffset() {
            return input.getSlots();
        }

        private boolean accessible(int slot) {
            // Every slot reads empty and refuses items while this is not the active hub.
            return slot >= 0 && slot < getSlots() && isActiveHub();
        }

        @Override
        public int getSlots() {
            return input.getSlots() + (inputOnly ? 0 : getOutputInventory().getSlots());
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            if (!accessible(slot))
                return ItemStack.f_41583_;
            return slot < outputOffset()
                    ? input.getStackInSlot(slot)
                    : getOutputInventory().getStackInSlot(slot - outputOffset());
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (!accessible(slot))
                return stack;
            // Output slots take nothing, and the stack is returned unchanged.
            return slot < outputOffset() ? input.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!accessible(slot))
                return ItemStack.f_41583_;
            ItemStack extracted = slot < outputOffset()
                    ? input.extractItem(slot, amount, simulate)
                    : getOutputInventory().extract(slot - outputOffset(), amount, simulate);
            // m_6596_ is called only on a real, non-empty extraction. Output slots have no change
            // callback of their own here.
            if (!simulate && !extracted.m_41619_())
                m_6596_();
            return extracted;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Unlike the other methods, this one ignores isActiveHub. Output slots report
            // Integer.MAX_VALUE.
            if (slot < 0 || slot >= getSlots())
                return 0;
            return slot < outputOffset() ? input.getSlotLimit(slot) : Integer.MAX_VALUE;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Output slots never accept items, and input slots defer to the egg-only rule.
            return accessible(slot) && slot < outputOffset()
                    && input.isItemValid(slot, stack);
        }
    }
}
