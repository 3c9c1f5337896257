/*
 * Runs a server-side mining hub that, while running, pays an energy cost on each tick it works
 * and, on every 20th paid tick, rolls a planetary resource from its target and adds the mined
 * amount to a bulk inventory. Mined goods leave in several ways: through nine staged item slots
 * refilled from the bulk store, by pushes to neighbouring inventories and fluid handlers every
 * five ticks, through fluid drains on the bottom face, as mana, and through stored-item queries
 * for warehouse and ME views. An ore processing hub can pull inputs and energy from it only when
 * the requesting owner, the inventory identity and the hub's active registration all match. Both
 * work energy and processing energy are taken first from the selected Dyson sphere account, then
 * from local stored energy, then from adjacent laser energy input ports, with RF converted to EU
 * by Config.rfPerEu. All mutable state is written to and read back from NBT.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialProgress;
import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingHubTile;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereEnergyAccount;
import com.tortevio.dysoncubeprojectaddon.world.HubOwnershipSavedData;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidHandler;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

/**
 * Acts as a sided inventory over the staged slots, as a drain-only fluid handler over the bulk
 * fluids, and as a receive-only big-number energy store.
 */
public class CosmicMiningHubTile extends TileEntity implements ISidedInventory, IFluidHandler, IBigNumberEnergyStorage {
    /**
     * Count of staged item slots, each holding an ordinary ItemStack of at most 64 items taken out
     * of the unbounded bulk inventory.
     */
    static final int ITEM_SLOTS = 9;

    private final AbsoluteMiningInventory inventory = new AbsoluteMiningInventory();
    private final MiningAE2Rules meExports = new MiningAE2Rules();
    /**
     * Staged stacks, indexed 0 to ITEM_SLOTS - 1. A null entry means the slot is empty, and
     * fillOutputSlots refills only null entries.
     */
    private final ItemStack[] output = new ItemStack[ITEM_SLOTS];
    private final LaserPowerSystem laserPower = new LaserPowerSystem();
    private final MiningMana mana = new MiningMana();
    /**
     * World tick that manaDelivered belongs to. It starts at Long.MIN_VALUE so the first pushMana
     * call always resets the budget.
     */
    private long manaOutputTick = Long.MIN_VALUE;
    /**
     * Mana already sent during manaOutputTick, subtracted from MiningMana.outputLimit() so that
     * every call within one tick shares a single budget.
     */
    private int manaDelivered;
    /**
     * Set only while pushOutputs runs, so a nested call made during a delivery returns at once
     * instead of delivering again.
     */
    private boolean deliveringOutputs;
    private BigNumber energy = BigNumber.valueOf(0L);
    /**
     * RF already paid for but not yet used, carried between processing energy requests. It holds
     * the leftover from rounding EU up to whole units, and it is read back clamped to zero or
     * more.
     */
    private int processingRfCredit;
    private MiningTargetData target;
    private BigDecimal customStarEndEarthMass;
    private UUID owner;
    private String selectedSphere = "";
    private boolean running;
    private long cycle;
    /**
     * Set on the first tick that energy is actually paid for the current target. Once set, the
     * target cannot be replaced before it is depleted, and the custom mass cannot be changed.
     */
    private boolean committed;
    /**
     * Round-robin position in the bulk item id list, so refilled slots rotate across item kinds
     * instead of always taking the first id.
     */
    private int feedCursor;
    // Populated on the client when the server syncs the tile.
    NBTTagCompound view = new NBTTagCompound();

    /**
     * Replaces the client view with the synced tag. While the AE2 window is open and the token and
     * window numbers are unchanged, the previous "ae2" compound is carried over into the new tag
     * so the client keeps its existing AE2 data.
     */
    @SideOnly(Side.CLIENT)
    public void onDataPacket(NetworkManager manager, S35PacketUpdateTileEntity packet) {
        NBTTagCompound next = packet.func_148857_g();
        if (next == null) {
            return;
        }
        if (next.func_74767_n("ae2Open") && next.func_74762_e("token") == view.func_74762_e("token")
            && next.func_74762_e("window") == view.func_74762_e("window") && view.func_150297_b("ae2", 10)) {
            next.func_74782_a("ae2", view.func_74775_l("ae2"));
        }
        view = next;
    }

    /**
     * Text for a quantity with any trailing " FE" unit removed. A coefficient longer than 512
     * digits is first rebuilt in scientific form and rounded to 34 significant digits, which keeps
     * the display string short.
     */
    static String formatQuantity(BigNumber amount) {
        if (amount.getCoefficient().precision() > 512) {
            amount = BigNumber.scientific(
                amount.getCoefficient().round(MathContext.DECIMAL128).toString(),
                amount.toBigIntegerExponent().toString());
        }
        String formatted = amount.toDisplayString();
        return formatted.endsWith(" FE") ? formatted.substring(0, formatted.length() - 3) : formatted;
    }

    /**
     * Server tick. Nothing happens on the client, on an invalid tile, or when an owned hub is not
     * the active registered source, so an owned hub that loses its registration stops both output
     * and mining.
     */
    @Override
    public void func_145845_h() {
        if (field_145850_b == null || field_145850_b.field_72995_K || func_145837_r() || owner != null && !isActiveProcessingSource()) {
            return;
        }
        // Every fifth world tick the hub exports to ME, pushes items and fluids to its neighbours
        // and sends mana. Every eighth world tick it refills the staged slots.
        if (field_145850_b.func_82737_E() % 5L == 0L) {
            exportToME();
            pushOutputs(this, true, true);
            pushMana(this);
        }
        if (field_145850_b.func_82737_E() % 8L == 0L) {
            fillOutputSlots();
        }
        if (!running || target == null || target.depleted()) {
            return;
        }
        // Work is all-or-nothing: without the full tier cost available, the tick neither counts
        // toward a cycle nor marks the target committed.
        if (!drawWorkEnergy(true)) {
            return;
        }
        committed = true;
        // Only every 20th paid cycle yields output, so cycles 20, 40, 60 and so on mine. The seed
        // mixes the target seed, the cycle number and the block position, so a given hub and
        // target reproduce the same sequence of rolls.
        if (++cycle % 20L == 0L) {
            Random random = new Random(target.seed() ^ cycle
                ^ field_145851_c * 341873128712L ^ field_145849_e * 132897987541L ^ field_145848_d);
            PlanetaryResource.Output result = PlanetaryResource.roll(target.planet(), random);
            // The mined amount depends on the laser output and the rolled resource's kilograms per
            // unit. It is added as a fluid or an item by kind and also credited as produced mana
            // for the planet.
            BigNumber units = target.mine(laserPower.effectiveOutput(), result.kind.kg);
            if (result.isFluid()) {
                inventory.addFluid(result.fluid, units);
            } else {
                inventory.addItem(result.item, units);
            }
            mana.addProduced(target.planet(), units);
            // A target that runs out stops the hub, and setRunning will not restart it until a new
            // target is selected.
            if (target.depleted()) {
                running = false;
            }
        }
        func_70296_d();
    }

    /**
     * Delivers to the six neighbours of origin, which is this hub when called from the tick. The
     * flag is cleared in finally, so an exception thrown during delivery cannot leave later pushes
     * blocked.
     */
    void pushOutputs(TileEntity origin, boolean sendItems, boolean sendFluids) {
        if (deliveringOutputs) {
            return;
        }
        deliveringOutputs = true;
        try {
            pushAdjacentOutputs(origin, sendItems, sendFluids);
        } finally {
            deliveringOutputs = false;
        }
    }

    /**
     * Sends mana within a per-tick limit. For example, if outputLimit() is 100 and an earlier call
     * this tick delivered 30, this call may deliver at most 70, and the next world tick starts
     * again from 100.
     */
    void pushMana(TileEntity origin) {
        long now = field_145850_b.func_82737_E();
        if (now != manaOutputTick) {
            manaOutputTick = now;
            manaDelivered = 0;
        }
        int delivered = mana.push(field_145850_b, origin, MiningMana.outputLimit() - manaDelivered);
        if (delivered > 0) {
            manaDelivered += delivered;
            func_70296_d();
        }
    }

    BigNumber storedMana() {
        return mana.amount();
    }

    protected UUID ownerUuid() {
        return owner;
    }

    public final MiningAE2Rules meExports() {
        return meExports;
    }

    /**
     * Protected hook for ME export. In this class it does nothing, and the related AE2 queries
     * below report unavailable, not connected, no targets and no bound target.
     */
    protected void exportToME() {
    }

    protected boolean ae2ExportAvailable() {
        return false;
    }

    protected boolean ae2ExportConnected() {
        return false;
    }

    protected NBTTagList ae2ExportTargets(boolean force) {
        return new NBTTagList();
    }

    protected String bindAE2ExportTarget(int kind, String id) {
        return null;
    }

    /**
     * Registers this hub as the active processing source for its owner under the
     * "cosmic_mining_hub" key, and returns whether that registration holds.
     */
    protected boolean isActiveProcessingSource() {
        return HubOwnershipSavedData.activate("cosmic_mining_hub", owner, this);
    }

    /**
     * Accepts a non-null candidate only if the hub is unowned or already owned by that same
     * candidate, and only if activation succeeds. The owner field is written and the tile marked
     * dirty only on the first claim.
     */
    boolean claimProcessingOwner(UUID candidate) {
        if (candidate != null && (owner == null || owner.equals(candidate))
            && HubOwnershipSavedData.activate("cosmic_mining_hub", candidate, this)) {
            if (owner == null) {
                owner = candidate;
                func_70296_d();
            }
            return true;
        }
        return false;
    }

    void releaseOwnership() {
        HubOwnershipSavedData.release("cosmic_mining_hub", owner, this);
    }

    /**
     * Identity of the bulk inventory. Every processing request must present this identity together
     * with the owner.
     */
    public UUID oreProcessingInventoryIdentity() {
        return inventory.processingIdentity();
    }

    /**
     * Returns null instead of a state when the request fails the owner, identity or active-source
     * check.
     */
    public OreProcessingInputTransactions.State oreProcessingInputState(
        UUID requestingOwner, UUID inventoryId, UUID transaction) {
        return validProcessingSource(requestingOwner, inventoryId)
            ? inventory.processingInputState(transaction) : null;
    }

    /**
     * Each processing mutation below first passes validProcessingSource, then the inventory call,
     * and marks the tile dirty only when both succeed.
     */
    public boolean applyOreProcessingInput(UUID requestingOwner, UUID inventoryId, UUID transaction,
            String item, BigNumber amount, OreProcessingInputTransactions.Action action) {
        if (!validProcessingSource(requestingOwner, inventoryId)
            || !inventory.applyProcessingInput(transaction, item, amount, action)) {
            return false;
        }
        func_70296_d();
        return true;
    }

    public boolean retainOreProcessingInput(
        UUID requestingOwner, UUID inventoryId, UUID transaction, boolean retain) {
        if (!validProcessingSource(requestingOwner, inventoryId)
            || !inventory.retainProcessingInput(transaction, retain)) {
            return false;
        }
        func_70296_d();
        return true;
    }

    public boolean changeAutomaticProcessingInputs(
        UUID requestingOwner, UUID inventoryId, Map<String, BigInteger> amounts, boolean refund) {
        if (!validProcessingSource(requestingOwner, inventoryId)
            || !inventory.changeAutomaticInputs(amounts, refund)) {
            return false;
        }
        func_70296_d();
        return true;
    }

    /**
     * An unowned hub never passes, because requestingOwner must be non-null and equal to owner.
     * The active-source check runs last, after the cheaper comparisons.
     */
    private boolean validProcessingSource(UUID requestingOwner, UUID inventoryId) {
        return requestingOwner != null && requestingOwner.equals(owner)
            && inventory.processingIdentity().equals(inventoryId) && isActiveProcessingSource();
    }

    /**
     * Primordial Qi stored in the celestial extension of the currently chosen energy sphere. It is
     * zero when the request is invalid, no sphere is found, or the sphere lacks that extension.
     */
    public BigInteger processingQiPoints(UUID requestingOwner, UUID inventoryId) {
        if (!validProcessingSource(requestingOwner, inventoryId)) return BigInteger.ZERO;
        DysonSphereProgressSavedData progress = DysonSphereProgressSavedData.get(field_145850_b);
        DysonSphereStructure sphere = progress.getSphere(energySourceId(progress));
        if (sphere == null || !sphere.hasExtension("dysoncubeproject_celestial")) {
            return BigInteger.ZERO;
        }
        return CelestialProgress.readFromNBT(
            sphere.getExtensionData("dysoncubeproject_celestial")).getPrimordialQi();
    }

    public BigInteger quoteProcessingEnergy(
        UUID requestingOwner, UUID inventoryId, BigInteger maximumRf) {
        return processingEnergy(requestingOwner, inventoryId, maximumRf, true);
    }

    /**
     * Draws only when the full cost can be paid; a partial quote draws nothing. A zero cost
     * succeeds without touching any store, because processingEnergy returns zero for it.
     */
    public boolean drawProcessingEnergy(
        UUID requestingOwner, UUID inventoryId, BigInteger costRf) {
        return validProcessingSource(requestingOwner, inventoryId) && costRf.signum() >= 0
            && processingEnergy(requestingOwner, inventoryId, costRf, false).equals(costRf);
    }

    /**
     * Pays maximumRf in a fixed order: carried credit, then sphere RF, then EU rounded up to whole
     * units from local energy and then adjacent ports. Example with maximum 100, credit 30, sphere
     * 20 and rfPerEu 4: 50 RF remains, so requiredEu is (50+4-1)/4 = 13, 13 EU pays 52 RF, and the
     * quote is 30+20+min(52,50) = 100. On commit the credit becomes 30-30+52-50 = 2.
     */
    private BigInteger processingEnergy(
        UUID requestingOwner, UUID inventoryId, BigInteger maximumRf, boolean simulate) {
        if (maximumRf.signum() <= 0
            || !validProcessingSource(requestingOwner, inventoryId)) return BigInteger.ZERO;
        BigInteger creditUsed = maximumRf.min(BigInteger.valueOf(processingRfCredit));
        BigInteger remainingRf = maximumRf.subtract(creditUsed);
        DysonSphereProgressSavedData progress = DysonSphereProgressSavedData.get(field_145850_b);
        DysonSphereEnergyAccount sphere = energySource(progress);
        BigInteger sphereRf = sphere == null ? BigInteger.ZERO
            : sphere.drawProcessingRf(remainingRf, true);
        remainingRf = remainingRf.subtract(sphereRf);
        // When rfPerEu is zero or negative no EU is requested, so only credit and sphere RF can
        // count toward the quote.
        BigInteger ratio = BigInteger.valueOf(Config.rfPerEu);
        BigInteger requiredEu = ratio.signum() <= 0 ? BigInteger.ZERO
            : remainingRf.add(ratio).subtract(BigInteger.ONE).divide(ratio);
        BigInteger localEu = quoteProcessingEu(energy, requiredEu);
        BigInteger missingEu = requiredEu.subtract(localEu);
        // Port amounts are only quoted during the scan and recorded in order, so nothing is
        // debited unless the whole quote is then committed.
        Map<LaserEnergyInputPort, BigInteger> portDebits = new LinkedHashMap<>();
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            if (missingEu.signum() == 0) {
                break;
            }
            int x = field_145851_c + side.offsetX;
            int y = field_145848_d + side.offsetY;
            int z = field_145849_e + side.offsetZ;
            if (!field_145850_b.func_72899_e(x, y, z)) {
                continue;
            }
            TileEntity tile = field_145850_b.func_147438_o(x, y, z);
            if (!(tile instanceof LaserEnergyInputPort) || tile.func_145837_r()) {
                continue;
            }
            LaserEnergyInputPort port = (LaserEnergyInputPort) tile;
            BigInteger available = quoteProcessingEu(port.getEnergyStored(), missingEu);
            if (available.signum() == 0) {
                continue;
            }
            missingEu = missingEu.subtract(available);
            portDebits.put(port, available);
        }
        BigInteger paidInRf = requiredEu.subtract(missingEu).multiply(ratio);
        BigInteger quoted = creditUsed.add(sphereRf).add(paidInRf.min(remainingRf));
        // Commits only when the quote covers the full request, and uses the exact amounts quoted
        // above from the sphere, local energy and each port. The RF bought beyond what was needed,
        // always less than one EU's worth, becomes the new credit.
        if (!simulate && quoted.equals(maximumRf)) {
            if (sphereRf.signum() > 0) {
                sphere.drawProcessingRf(sphereRf, false);
                progress.markProgressDirty();
            }
            if (localEu.signum() > 0) {
                energy.extract(BigNumber.valueOf(localEu));
            }
            portDebits.forEach((debitPort, amount) -> debitPort.draw(BigNumber.valueOf(amount), false));
            processingRfCredit = BigInteger.valueOf(processingRfCredit)
                .subtract(creditUsed).add(paidInRf).subtract(remainingRf).intValueExact();
            func_70296_d();
        }
        return quoted;
    }

    /**
     * Largest whole amount, up to maximum, that can be taken from stored. A trial extraction on a
     * copy must return exactly that amount, otherwise this reports zero rather than a partial
     * figure.
     */
    private static BigInteger quoteProcessingEu(BigNumber stored, BigInteger maximum) {
        BigInteger whole = stored.quoteBigInteger(maximum);
        BigNumber amount = BigNumber.valueOf(whole);
        return stored.deepCopy().extract(amount).compareTo(amount) == 0
            ? whole : BigInteger.ZERO;
    }

    /**
     * Item and fluid id lists are captured once, before the side loop. Neighbours that are hubs or
     * mining output ports are always skipped, and items are never pushed into an ore processing
     * hub.
     */
    private void pushAdjacentOutputs(TileEntity origin, boolean sendItems, boolean sendFluids) {
        List<String> itemIds = sendItems ? inventory.itemIds() : Collections.emptyList();
        List<String> fluidIds = sendFluids ? inventory.fluidIds() : Collections.emptyList();
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            int x = origin.field_145851_c + side.offsetX;
            int y = origin.field_145848_d + side.offsetY;
            int z = origin.field_145849_e + side.offsetZ;
            if (!field_145850_b.func_72899_e(x, y, z)) {
                continue;
            }
            TileEntity target = field_145850_b.func_147438_o(x, y, z);
            if (target == null || target.func_145837_r() || target instanceof CosmicMiningHubTile
                || target instanceof MiningOutputPort) {
                continue;
            }
            // Insertion uses the neighbour's face that touches origin, which is the opposite of
            // the direction scanned.
            ForgeDirection face = side.getOpposite();
            if (sendItems && target instanceof IInventory && !(target instanceof OreProcessingHubTile)) {
                IInventory destination = (IInventory) target;
                // Staged slots are emptied first; each slot shrinks by the amount the neighbour
                // accepted. Bulk items follow, at most 64 per id per neighbour, offered in
                // simulation and then debited only by the accepted count.
                for (int slot = 0; slot < output.length; slot++) {
                    ItemStack stack = output[slot];
                    if (stack != null) {
                        func_70298_a(slot, MiningOutputTransfer.insert(destination, stack, face));
                    }
                }
                for (String id : itemIds) {
                    ItemStack offered = inventory.extractItem(id, 64L, true);
                    int accepted = offered == null ? 0 : MiningOutputTransfer.insert(destination, offered, face);
                    if (accepted > 0) {
                        inventory.extractItem(id, accepted, false);
                        func_70296_d();
                    }
                }
            }
            if (sendFluids && target instanceof IFluidHandler) {
                IFluidHandler destination = (IFluidHandler) target;
                // Each fluid is offered in full in simulation, and only the amount the neighbour
                // accepted is drained for real.
                for (String id : fluidIds) {
                    FluidStack offered = inventory.extractFluid(id, Integer.MAX_VALUE, true);
                    int accepted = offered == null ? 0 : MiningOutputTransfer.fill(destination, offered, face);
                    if (accepted > 0) {
                        drainFluid(id, accepted, true);
                    }
                }
            }
        }
    }

    /**
     * Fills empty staged slots in order with up to 64 items each, rotating through ids. For
     * example, with ids [a, b, c] and the cursor at 2, the next empty slot gets c and the cursor
     * wraps to a on the following pull.
     */
    private void fillOutputSlots() {
        List<String> ids = inventory.itemIds();
        if (ids.isEmpty()) {
            return;
        }
        for (int slot = 0; slot < output.length; slot++) {
            if (output[slot] != null) {
                continue;
            }
            // Tries each id at most once per slot. If every id comes back empty, filling stops,
            // because the remaining slots would fail the same way.
            for (int attempts = 0; attempts < ids.size() && output[slot] == null; attempts++) {
                if (feedCursor >= ids.size()) {
                    feedCursor = 0;
                }
                output[slot] = inventory.extractItem(ids.get(feedCursor++), 64L, false);
            }
            if (output[slot] == null) {
                return;
            }
            func_70296_d();
        }
    }

    /**
     * Returns staged stacks to the bulk inventory so processing can use them. Stacks with NBT,
     * stacks with no resolvable item id and stacks the predicate rejects stay in their slots.
     */
    public void reclaimStagedProcessingInputs(
        UUID requestingOwner, UUID sourceId, Predicate<ItemStack> isSmeltable) {
        if (!validProcessingSource(requestingOwner, sourceId)) return;
        boolean changed = false;
        for (int slot = 0; slot < output.length; slot++) {
            ItemStack stack = output[slot];
            if (stack == null || stack.field_77994_a <= 0 || stack.func_77942_o()
                || AbsoluteMiningInventory.itemId(stack) == null || !isSmeltable.test(stack)) {
                continue;
            }
            inventory.addItem(stack, BigNumber.valueOf(stack.field_77994_a));
            output[slot] = null;
            changed = true;
        }
        if (changed) {
            func_70296_d();
        }
    }

    /**
     * Claiming runs only on the server and only for a player who passes canUse, so an owned hub
     * can be re-claimed only by its owner.
     */
    public boolean claim(EntityPlayer player) {
        if (!canUse(player) || field_145850_b.field_72995_K) {
            return false;
        }
        return claimProcessingOwner(player.func_110124_au());
    }

    /**
     * Requires the same world, this tile still present at its own position, no owner or the player
     * as owner, and a squared distance of at most 64 from the block centre, which is 8 blocks.
     */
    public boolean canUse(EntityPlayer player) {
        return player != null && field_145850_b != null && player.field_70170_p == field_145850_b
            && !func_145837_r()
            && field_145850_b.func_147438_o(field_145851_c, field_145848_d, field_145849_e) == this
            && (owner == null || owner.equals(player.func_110124_au()))
            && player.func_70092_e(field_145851_c + 0.5, field_145848_d + 0.5,
            field_145849_e + 0.5) <= 64.0;
    }

    boolean canSelectTarget() {
        return !running && (!committed || target == null || target.depleted());
    }

    /**
     * A new random target resets committed and the cycle count, so the 20-cycle rhythm starts
     * again for the new target.
     */
    boolean selectTarget(MiningStarTier tier) {
        if (!canSelectTarget() || field_145850_b == null || field_145850_b.field_72995_K) {
            return false;
        }
        target = createTarget(field_145850_b.field_73012_v.nextLong(), tier);
        committed = false;
        cycle = 0L;
        func_70296_d();
        return true;
    }

    /**
     * The stored custom mass applies only to STAR_END targets and only when one has been set.
     */
    MiningTargetData createTarget(long seed, MiningStarTier tier) {
        MiningTargetData next = MiningTargetData.create(seed, tier);
        return tier == MiningStarTier.STAR_END && customStarEndEarthMass != null
            ? next.withStarEndMass(customStarEndEarthMass) : next;
    }

    boolean canSetCustomMass() {
        return target != null && target.tier() == MiningStarTier.STAR_END
            && !committed && !running;
    }

    /**
     * An invalid mass text leaves both the target and the stored custom mass unchanged. A valid
     * mass updates the current target and is kept for later STAR_END targets.
     */
    boolean setCustomMass(String text) {
        if (!canSetCustomMass() || field_145850_b == null || field_145850_b.field_72995_K) {
            return false;
        }
        try {
            BigDecimal mass = MiningTargetData.parseStarEndMass(target.tier(), text);
            target = target.withStarEndMass(mass);
            customStarEndEarthMass = mass;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        func_70296_d();
        return true;
    }

    public MiningTargetData target() {
        return target;
    }

    public AbsoluteMiningInventory miningInventory() {
        return inventory;
    }

    /**
     * Reports bulk items first, then each non-empty staged slot separately. The key passed for a
     * staged slot is a single-item copy, and the full count goes in the second argument.
     */
    public void visitStoredItems(BiConsumer<ItemStack, BigInteger> visitor) {
        inventory.visitWholeItems(visitor);
        for (ItemStack stack : output) {
            if (stack != null && stack.field_77994_a > 0) {
                ItemStack key = stack.func_77946_l();
                key.field_77994_a = 1;
                visitor.accept(key, BigInteger.valueOf(stack.field_77994_a));
            }
        }
    }

    public void visitStoredFluids(BiConsumer<FluidStack, BigInteger> visitor) {
        inventory.visitWholeFluids(visitor);
    }

    /**
     * Counts staged stacks that match by item and by tag before debiting the bulk store for the
     * rest. With commit false nothing changes, so callers can quote the amount and then repeat the
     * call with commit true.
     */
    public long takeStoredItems(ItemStack key, long requested, boolean commit) {
        if (requested <= 0L) {
            return 0L;
        }
        long collected = 0L;
        for (int slot = 0; slot < output.length && collected < requested; slot++) {
            ItemStack stack = output[slot];
            if (stack != null && key.func_77969_a(stack) && ItemStack.func_77970_a(key, stack)) {
                int taken = (int) Math.min(requested - collected, stack.field_77994_a);
                if (taken > 0) {
                    if (commit) func_70298_a(slot, taken);
                    collected += taken;
                }
            }
        }
        collected += inventory.debitItems(key, requested - collected, commit);
        if (commit && collected > 0L) {
            func_70296_d();
        }
        return collected;
    }

    public long takeStoredFluids(FluidStack key, long requested, boolean commit) {
        long taken = inventory.debitFluids(key, requested, commit);
        if (commit && taken > 0L) {
            func_70296_d();
        }
        return taken;
    }

    MiningWarehouseView warehouseView() {
        return MiningWarehouseView.capture(inventory, output);
    }

    /**
     * Collects up to 64 items of one id, capped at the matched stack's maximum size. For example,
     * with a maximum of 16 the cap becomes 16, so two staged stacks of 10 yield 10 and then 6.
     * Whatever remains is taken from the bulk store.
     */
    ItemStack withdrawWarehouseItem(String id) {
        ItemStack result = null;
        int remaining = 64;
        for (int slot = 0; slot < output.length && remaining > 0; slot++) {
            ItemStack stack = output[slot];
            if (stack == null || !id.equals(MiningWarehouseView.stagedId(stack, slot))) {
                continue;
            }
            remaining = Math.min(remaining, stack.func_77976_d()
                - (result == null ? 0 : result.field_77994_a));
            ItemStack part = func_70298_a(slot, remaining);
            if (part == null) continue;
            if (result == null) {
                result = part;
            } else {
                result.field_77994_a += part.field_77994_a;
            }
            remaining -= part.field_77994_a;
        }
        ItemStack part = inventory.extractItem(id, remaining, false);
        if (part != null) {
            if (result == null) {
                result = part;
            } else {
                result.field_77994_a += part.field_77994_a;
            }
            func_70296_d();
        }
        return result;
    }

    public LaserPowerSystem laserPower() {
        return laserPower;
    }

    /**
     * Ignores a request to start when there is no target or the target is depleted.
     */
    public void setRunning(boolean value) {
        running = value && target != null && !target.depleted();
        func_70296_d();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Chooses the sphere in order of preference: the selected id if that sphere exists, then the
     * sphere keyed by the owner's UUID text, then the first id in sorted order. It returns the
     * empty string when no sphere exists.
     */
    String energySourceId(DysonSphereProgressSavedData progress) {
        if (progress.getSphere(selectedSphere) != null) {
            return selectedSphere;
        }
        if (owner != null && progress.getSphere(owner.toString()) != null) {
            return owner.toString();
        }
        List<String> ids = energySources(progress);
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /**
     * Sorted non-empty sphere ids, giving cycleEnergySource a stable order between calls.
     */
    List<String> energySources(DysonSphereProgressSavedData progress) {
        List<String> ids = new ArrayList<>();
        progress.forEachSphere((id, sphere) -> {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        });
        Collections.sort(ids);
        return ids;
    }

    boolean cycleEnergySource() {
        DysonSphereProgressSavedData progress = DysonSphereProgressSavedData.get(field_145850_b);
        List<String> ids = energySources(progress);
        if (ids.isEmpty()) {
            return false;
        }
        // Moves to the id after the current source. If the current id is not in the list, indexOf
        // gives -1, so the selection lands on the first id.
        selectedSphere = ids.get((ids.indexOf(energySourceId(progress)) + 1) % ids.size());
        func_70296_d();
        return true;
    }

    /**
     * Null when the chosen sphere is missing or its account is not a DysonSphereEnergyAccount;
     * both energy payers treat null as providing nothing.
     */
    DysonSphereEnergyAccount energySource(DysonSphereProgressSavedData progress) {
        DysonSphereStructure sphere = progress.getSphere(energySourceId(progress));
        return sphere != null && sphere.getEnergyAccount() instanceof DysonSphereEnergyAccount
            ? (DysonSphereEnergyAccount) sphere.getEnergyAccount() : null;
    }

    /**
     * Accepts an offer in full or not at all, with no capacity limit. When energy is already
     * stored, the offer is accepted only if BigNumber.isWithinPrecision holds for the stored
     * amount and the offer, and the return value is a copy of the offer.
     */
    @Override
    public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
        if (maximum == null || maximum.signum() <= 0 || !canReceive()
            || !energy.isZero() && !BigNumber.isWithinPrecision(energy, maximum)) {
            return BigNumber.valueOf(0L);
        }
        if (!simulate) {
            energy.add(maximum);
            func_70296_d();
        }
        return maximum.deepCopy();
    }

    public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
        return BigNumber.valueOf(0L);
    }

    public BigNumber getEnergyStored() {
        return energy.deepCopy();
    }

    /**
     * Simulated check that one work tick could be paid; nothing is drawn.
     */
    boolean hasWorkEnergy() {
        return target != null && drawWorkEnergy(false);
    }

    /**
     * Pays the tier's energy cost in the same source order as processing energy. The RF left after
     * the sphere is converted to EU, and one EU is added when the division left the product short
     * of the RF still owed.
     */
    private boolean drawWorkEnergy(boolean consume) {
        if (field_145850_b == null || field_145850_b.field_72995_K) {
            return false;
        }
        DysonSphereProgressSavedData progress = DysonSphereProgressSavedData.get(field_145850_b);
        DysonSphereEnergyAccount sphere = energySource(progress);
        BigNumber remainingRf = target.tier().energyCost();
        BigNumber fromSphere = sphere == null ? BigNumber.valueOf(0L)
            : sphere.extractForHub(remainingRf, 1, true);
        remainingRf.subtract(fromSphere);
        if (!remainingRf.isZero() && Config.rfPerEu <= 0) {
            return false;
        }
        BigNumber remaining = remainingRf.isZero() ? remainingRf
            : remainingRf.deepCopy().divideSmallInteger(Config.rfPerEu);
        if (!remainingRf.isZero()
            && remaining.deepCopy().multiplySmallInteger(Config.rfPerEu).compareTo(remainingRf) < 0) {
            remaining.add(BigNumber.valueOf(1L));
        }
        // The local share is measured on a copy, so the real store changes only in the consume
        // branch.
        BigNumber fromLocal = energy.deepCopy().extract(remaining);
        remaining.subtract(fromLocal);
        Map<LaserEnergyInputPort, BigNumber> debits = new LinkedHashMap<>();
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            int x = field_145851_c + side.offsetX;
            int y = field_145848_d + side.offsetY;
            int z = field_145849_e + side.offsetZ;
            if (!field_145850_b.func_72899_e(x, y, z)) {
                continue;
            }
            TileEntity tile = field_145850_b.func_147438_o(x, y, z);
            if (!(tile instanceof LaserEnergyInputPort) || tile.func_145837_r()) {
                continue;
            }
            LaserEnergyInputPort port = (LaserEnergyInputPort) tile;
            BigNumber available = port.draw(remaining, true);
            if (available.signum() > 0) {
                debits.put(port, available);
                remaining.subtract(available);
                if (remaining.isZero()) {
                    break;
                }
            }
        }
        // Any shortfall after all ports cancels the whole draw; no source has been debited at this
        // point.
        if (!remaining.isZero()) {
            return false;
        }
        if (consume) {
            if (fromSphere.signum() > 0) {
                sphere.extractForHub(fromSphere, 1, false);
                progress.markProgressDirty();
            }
            energy.extract(fromLocal);
            debits.forEach((debitPort, amount) -> debitPort.draw(amount, false));
        }
        return true;
    }

    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return field_145850_b == null || !field_145850_b.field_72995_K;
    }

    @Override
    public int fill(ForgeDirection side, FluidStack resource, boolean doFill) {
        return 0;
    }

    @Override
    public FluidStack drain(ForgeDirection side, FluidStack resource, boolean doDrain) {
        // Drains only from the bottom face on the server. The requested fluid is matched against
        // bulk fluids by looking up each stored id in the fluid registry.
        if (!canDrain(side, resource == null ? null : resource.getFluid()) || resource == null) {
            return null;
        }
        for (String id : inventory.fluidIds()) {
            Fluid fluid = FluidRegistry.getFluid(id);
            if (fluid != null && fluid == resource.getFluid()) {
                return drainFluid(id, resource.amount, doDrain);
            }
        }
        return null;
    }

    /**
     * Returns the first stored fluid, in id order, that yields anything up to maxDrain.
     */
    @Override
    public FluidStack drain(ForgeDirection side, int maxDrain, boolean doDrain) {
        if (!canDrain(side, null) || maxDrain <= 0) {
            return null;
        }
        for (String id : inventory.fluidIds()) {
            FluidStack result = drainFluid(id, maxDrain, doDrain);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * The inventory takes a simulate flag, so commit is inverted when passed. The tile is marked
     * dirty only for a real drain that returned fluid.
     */
    private FluidStack drainFluid(String id, int amount, boolean commit) {
        FluidStack drained = inventory.extractFluid(id, amount, !commit);
        if (commit && drained != null) {
            func_70296_d();
        }
        return drained;
    }

    @Override
    public boolean canFill(ForgeDirection side, Fluid fluid) {
        return false;
    }

    @Override
    public boolean canDrain(ForgeDirection side, Fluid fluid) {
        return side == ForgeDirection.DOWN && (field_145850_b == null || !field_145850_b.field_72995_K);
    }

    /**
     * Reports one tank per stored fluid on the bottom face only, each with capacity
     * Integer.MAX_VALUE. Other faces report no tanks.
     */
    @Override
    public FluidTankInfo[] getTankInfo(ForgeDirection side) {
        if (side != ForgeDirection.DOWN) {
            return new FluidTankInfo[0];
        }
        List<String> ids = inventory.fluidIds();
        FluidTankInfo[] result = new FluidTankInfo[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new FluidTankInfo(inventory.fluidStack(i), Integer.MAX_VALUE);
        }
        return result;
    }

    /**
     * The owner is written as two longs and only when one is set. The custom mass and the target
     * are also written only when present.
     */
    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74782_a("miningAE2Exports", meExports.save());
        mana.write(tag);
        if (owner != null) {
            tag.func_74772_a("OwnerMost", owner.getMostSignificantBits());
            tag.func_74772_a("OwnerLeast", owner.getLeastSignificantBits());
        }
        tag.func_74757_a("Running", running);
        tag.func_74757_a("Committed", committed);
        tag.func_74772_a("Cycle", cycle);
        tag.func_74782_a("Energy", energy.toTag());
        tag.func_74768_a("ProcessingRfCredit", processingRfCredit);
        tag.func_74778_a("SelectedSphere", selectedSphere);
        tag.func_74782_a("Inventory", inventory.save());
        tag.func_74778_a("LaserPower", laserPower.inputText());
        if (customStarEndEarthMass != null) {
            tag.func_74778_a("customStarEndEarthMass", customStarEndEarthMass.toString());
        }
        if (target != null) {
            tag.func_74782_a("Target", target.save());
        }
        NBTTagList stacks = new NBTTagList();
        for (int slot = 0; slot < output.length; slot++) {
            if (output[slot] == null) continue;
            NBTTagCompound entry = output[slot].func_77955_b(new NBTTagCompound());
            entry.func_74768_a("Slot", slot);
            stacks.func_74742_a(entry);
        }
        tag.func_74782_a("Output", stacks);
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        meExports.load(tag.func_74775_l("miningAE2Exports"));
        mana.read(tag);
        // Tag type 99 matches any numeric tag, so the owner is restored whenever an OwnerMost
        // number is present.
        owner = tag.func_150297_b("OwnerMost", 99)
            ? new UUID(tag.func_74763_f("OwnerMost"), tag.func_74763_f("OwnerLeast")) : null;
        running = tag.func_74767_n("Running");
        cycle = tag.func_74763_f("Cycle");
        // When the Committed key is absent, committed is taken as true if any cycle had already
        // run.
        committed = tag.func_74764_b("Committed") ? tag.func_74767_n("Committed") : cycle > 0L;
        energy = BigNumber.fromTag(tag.func_74775_l("Energy"));
        // A negative saved credit is read back as zero.
        processingRfCredit = Math.max(0, tag.func_74762_e("ProcessingRfCredit"));
        selectedSphere = tag.func_74779_i("SelectedSphere");
        inventory.load(tag.func_74775_l("Inventory"));
        laserPower.restore(null, tag.func_74779_i("LaserPower"));
        customStarEndEarthMass = null;
        // An unreadable custom mass is dropped, leaving no custom mass in place.
        if (tag.func_150297_b("customStarEndEarthMass", 8)) {
            try {
                customStarEndEarthMass = MiningTargetData.parseStarEndMass(MiningStarTier.STAR_END,
                    tag.func_74779_i("customStarEndEarthMass"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        target = tag.func_150297_b("Target", 10) ? MiningTargetData.load(tag.func_74775_l("Target")) : null;
        // A hub cannot load as running without a live target.
        if (target == null || target.depleted()) {
            running = false;
        }
        // Slots are cleared first so that slots missing from the saved list end up empty. Entries
        // whose slot index is out of range are ignored.
        Arrays.fill(output, null);
        NBTTagList stacks = tag.func_150295_c("Output", 10);
        for (int i = 0; i < stacks.func_74745_c(); i++) {
            NBTTagCompound entry = stacks.func_150305_b(i);
            int slot = entry.func_74762_e("Slot");
            if (slot >= 0 && slot < output.length) {
                output[slot] = ItemStack.func_77949_a(entry);
            }
        }
    }

    @Override
    public int func_70302_i_() {
        return ITEM_SLOTS;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return slot < 0 || slot >= ITEM_SLOTS ? null : output[slot];
    }

    /**
     * Takes up to amount from the slot and nulls the slot when it empties, so slot emptiness is
     * always tested by null.
     */
    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = func_70301_a(slot);
        if (stack == null || amount <= 0) {
            return null;
        }
        ItemStack taken = stack.func_77979_a(Math.min(amount, stack.field_77994_a));
        if (stack.field_77994_a == 0) {
            output[slot] = null;
        }
        func_70296_d();
        return taken;
    }

    /**
     * Takes the whole stack by asking for Integer.MAX_VALUE items.
     */
    @Override
    public ItemStack func_70304_b(int slot) {
        return func_70298_a(slot, Integer.MAX_VALUE);
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        if (slot >= 0 && slot < ITEM_SLOTS) {
            output[slot] = stack;
            func_70296_d();
        }
    }

    @Override
    public String func_145825_b() {
        return "tile.dysoncubeproject_addon.cosmic_mining_hub.name";
    }

    @Override
    public boolean func_145818_k_() {
        return false;
    }

    @Override
    public int func_70297_j_() {
        return 64;
    }

    @Override
    public boolean func_70300_a(EntityPlayer player) {
        return canUse(player);
    }

    @Override
    public void func_70295_k_() {
    }

    @Override
    public void func_70305_f() {
    }

    /**
     * Automation cannot insert into any slot and can extract only from the bottom face (side 0),
     * and only from a slot that holds a stack.
     */
    @Override
    public boolean func_94041_b(int slot, ItemStack stack) {
        return false;
    }

    @Override
    public int[] func_94128_d(int side) {
        return side == 0 ? slots() : new int[0];
    }

    @Override
    public boolean func_102007_a(int slot, ItemStack stack, int side) {
        return false;
    }

    @Override
    public boolean func_102008_b(int slot, ItemStack stack, int side) {
        return side == 0 && func_70301_a(slot) != null;
    }

    private int[] slots() {
        int size = func_70302_i_();
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }
}
