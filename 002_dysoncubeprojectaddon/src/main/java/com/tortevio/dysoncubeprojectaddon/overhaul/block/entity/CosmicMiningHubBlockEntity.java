/*
 * Mines a planet picked by a seeded roll and turns its mass into exact stocks of items and fluids,
 * plus lightning and mana. tick() first checks ownership, then pushes outputs every fifth time
 * value. If the hub is running with a target, it pays WORK_ENERGY through the reservation system
 * and mines on every 20th paid cycle. Outputs go to neighbour handlers, a rotating batch of output
 * ports, the installed AE2Handler, lightning receivers and mana pools; outside code can also pull
 * through the extract-only item and fluid views. Screen actions come in through handleAction,
 * state goes out as split snapshots, and all working state is written to and read from the block
 * entity's tag.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.integration.ae2lt.LightningCapability;
import com.tortevio.dysoncubeprojectaddon.integration.botania.BotaniaManaBridge;
import com.tortevio.dysoncubeprojectaddon.integration.botania.ManaOutputBuffer;
import com.tortevio.dysoncubeprojectaddon.integration.ftbteams.FTBTeamsHubAccess;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.CosmicMiningHubSnapshotProtocol;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AbsoluteMiningInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.MiningOreMode;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingEnergyReservations;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingExportSettings;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputTransactions;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetDefinition;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetDefinitionRegistry;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetType;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightning;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightningResource;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryResource;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.world.HubOwnershipSavedData;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * The cosmic mining hub: it mines a distant planet chosen at random from the planet definitions.
 * While running it draws its work energy every tick from the selected Dyson sphere, its own store
 * and the laser input ports on its faces; every 20th powered cycle one seeded roll adds the mined
 * units to its exact inventory and, on gas giants, lightning, on symbiotic planets Botania mana. Every 5
 * ticks it pushes its output into neighbours, through its output ports, into AE2, into AE2LT lightning
 * receivers and into the Botania pools beside it and its mana ports. It is
 * also the energy source of the ore processing hubs and biological hubs next to it.
 */
public class CosmicMiningHubBlockEntity extends MiningGridBlockEntity {
    /**
     * This key is passed to every HubOwnershipSavedData call, so claims are looked up per hub
     * type.
     */
    private static final String OWNERSHIP_TYPE = "cosmic_mining_hub";
    /** Plain value: 10^5 FE per working tick, the cost of 001's first laser level. */
    private static final BigNumber WORK_ENERGY = BigNumber.valueOf(100_000L);
    /** Plain value: at most 8 output ports are served per push, rotating through the cluster. */
    private static final int PORT_BATCH = 8;
    /**
     * Upper bound on the length of the laser power's decimal text. At 96 digits, laserEfficiency
     * falls to 100 - 95 = 5 percent.
     */
    private static final int MAX_LASER_DIGITS = 96;
    /**
     * Divisor that turns the planet's mass in kilograms into Earth masses for the snapshot's
     * planetMass.
     */
    private static final BigDecimal EARTH_MASS_KG = new BigDecimal("5.9722E24");
    /** Plain value (001's default): the mana all pools together take from one push. */
    private static final long MANA_PER_PUSH = 1_000_000L;

    /** AE2 export, installed by the AE2 integration; without AE2 nothing is exported. */
    private static AE2Handler ae2Handler = AE2Handler.NONE;

    /**
     * Exact per-id stocks of mined items and fluids. mine() adds to them; the pushers, the output
     * views and takeItem remove from them.
     */
    private final AbsoluteMiningInventory inventory = new AbsoluteMiningInventory();
    /**
     * Per-resource AE2 export rules and cell targets, edited by the ae2_* actions and saved under
     * ae2ExportSettings.
     */
    private final OreProcessingExportSettings ae2ExportSettings = new OreProcessingExportSettings();
    /**
     * Lightning stock per tier. It receives this hub's m_6596_, the same method called here after
     * every state change.
     */
    private final PlanetaryLightning lightning = new PlanetaryLightning(this::m_6596_);
    /** Mana made but not yet taken by a pool (001's yield: one mana a mined unit). */
    private final ManaOutputBuffer mana = new ManaOutputBuffer();
    /**
     * The hub's own energy store, one of the processing energy sources. It is reached through the
     * local account methods and the three storage getters.
     */
    private final ProcessingEnergyBuffer energy = new ProcessingEnergyBuffer(this::m_6596_);
    /**
     * Built once and handed out by getOutputItems; it reads the live inventory on every call, so
     * it never holds its own copy.
     */
    private final IItemHandler outputItems = new OutputItems();
    /**
     * Built once and handed out by getOutputFluids; like the item view, it reads the live
     * inventory on every call.
     */
    private final IFluidHandler outputFluids = new OutputFluids();
    /**
     * Not final because loading replaces it with the object read from the tag.
     */
    private OreProcessingEnergyReservations reservations = new OreProcessingEnergyReservations();
    /**
     * Null until claimed. While it is null the hub works without any claim.
     */
    private UUID ownerUuid;
    /**
     * Once releaseOwnership sets it, the hub cannot become active, claim an owner or be used. It
     * is not written to the tag.
     */
    private boolean ownershipReleased;
    /** The target's planet definition id; "" while no target is chosen. */
    private String planetId = "";
    /**
     * Kept alongside the remaining mass to compute the screen's planet mass and remaining
     * percentage.
     */
    private BigDecimal initialMassKg = BigDecimal.ZERO;
    /**
     * takeMass lowers this and zeroes it once less than one unit is left, which ends the run in
     * mine().
     */
    private BigDecimal remainingMassKg = BigDecimal.ZERO;
    /**
     * Drawn by selectTarget to derive the planet and its mass, then mixed into every mining roll.
     */
    private long seed;
    /**
     * Paid work cycles since the target was chosen; selectTarget resets it to 0.
     */
    private long cycle;
    /**
     * Counts deliveries so the port batch rotates from one push to the next. It is not written to
     * the tag.
     */
    private long outputCycle;
    /**
     * Set only by setRunning and by loading, and both require a target with mass left.
     */
    private boolean running;
    /** Set once power was drawn for the target; the target is then kept until it is depleted. */
    private boolean committed;
    /**
     * Always positive, because setLaserPower refuses zero and anything that isn't plain digits.
     */
    private BigInteger laserPower = BigInteger.ONE;
    /**
     * Changed by the ore_mode action only when GregTech mining is available, and passed to every
     * roll and preview.
     */
    private MiningOreMode oreMode = MiningOreMode.NORMAL;
    /**
     * The sphere id the player picked. It may name a sphere that no longer exists, in which case
     * previewProcessingEnergySphereId falls back to another.
     */
    private String selectedSphere = "";
    /**
     * Status key sent in the snapshot; tick, mine, selectTarget and setRunning set it.
     */
    private String status = "no_target";
    /** Guards against a neighbour calling back into the hub while it is pushing. */
    private boolean delivering;

    public CosmicMiningHubBlockEntity(BlockPos pos, BlockState state) {
        super(OverhaulContent.getCosmicMiningHubBEType(), pos, state);
    }

    /** Installs the AE2 export; null restores the one that does nothing. */
    public static void setAE2Handler(AE2Handler handler) {
        ae2Handler = handler == null ? AE2Handler.NONE : handler;
    }

    // ---- Work ----

    public void tick() {
        if (f_58857_ == null || f_58857_.f_46443_ || m_58901_()) return;
        // An owned hub works only while it holds its owner's claim; an unowned hub always works.
        if (ownerUuid != null && !isActiveHub()) {
            // An owned hub without its claim neither delivers nor mines, so its stock stays in
            // place until the claim returns.
            status = "inactive";
            return;
        }
        // Delivery runs before the running check, so a stopped or depleted hub keeps emptying its
        // inventory. A time value of 100 pushes; 101 to 104 do not.
        if (f_58857_.m_46467_() % 5L == 0L) deliverOutputs();
        PlanetDefinition planet = planet();
        if (!running || planet == null) return;
        // The cost is paid in full or not at all. On a shortfall the cycle count does not move, so
        // the next roll comes no closer.
        if (!consumeOreProcessingEnergy(WORK_ENERGY)) {
            status = "no_energy";
            return;
        }
        // The first paid tick locks the target: canSelectTarget then refuses a new one until this
        // target is depleted.
        committed = true;
        status = "running";
        // Because of the pre-increment, the 20th, 40th and later paid cycles mine. Since
        // selectTarget resets cycle, a fresh target mines first on its 20th paid tick.
        if (++cycle % 20L == 0L) mine(planet);
        // Marked every paid tick because cycle and status changed, even when no roll happened.
        m_6596_();
    }

    /**
     * One roll, seeded from the target seed, the cycle and the position, so a reload repeats the
     * same roll for the same cycle.
     */
    private void mine(PlanetDefinition planet) {
        // Multiplication binds tighter than XOR, so each position component is scaled before being
        // mixed with seed and cycle. The same position, target seed and cycle always rebuild the
        // same Random.
        Random random = new Random(seed ^ cycle ^ f_58858_.m_123341_() * 341873128712L
                ^ f_58858_.m_123343_() * 132897987541L ^ f_58858_.m_123342_());
        // The roll picks one item or fluid for the planet's base type under the current ore mode.
        PlanetaryResource.Output result = PlanetaryResource.roll(planet.baseType(), random,
                f_58857_.m_7654_(), oreMode);
        // An empty item that is not a fluid means nothing was rolled, so no mass is spent.
        if (result.item().m_41619_() && !result.isFluid()) return;
        // The laser output requests units, each costing the rolled mass kind's kilograms per unit;
        // the planet may supply fewer.
        BigNumber units = takeMass(laserOutput(), result.massKind().kgPerUnit());
        if (units.signum() > 0) {
            if (result.isFluid()) inventory.addFluid(result.fluid(), units);
            else inventory.addItem(result.item(), units);
            // Runs on every roll that mined at least one unit, with the base type and the
            // configured per-resource rate.
            lightning.produce(planet.baseType(), units, DCPConfig.GAS_GIANT_LIGHTNING_PER_RESOURCE.get());
            // One mana per mined unit, and only on symbiotic planets while the Botania bridge
            // reports itself available.
            if (planet.baseType() == PlanetType.SYMBIOTIC && BotaniaManaBridge.available()) mana.add(units);
        }
        // Checked even when nothing was mined, so a remainder below one unit stops the hub on this
        // roll.
        if (remainingMassKg.signum() <= 0) {
            running = false;
            status = "depleted";
        }
    }

    /**
     * Removes up to the requested whole units from the remaining mass. A leftover smaller than one
     * unit depletes the target.
     */
    private BigNumber takeMass(BigDecimal requestedUnits, BigDecimal unitMassKg) {
        // Whole units the remaining mass still holds: 10.5 kg at 2 kg a unit gives 5.
        BigDecimal available = remainingMassKg.divideToIntegralValue(unitMassKg);
        // Fractions of the request are dropped before the cap: 7.9 requested against 5 available
        // mines 5, and 0.9 requested mines 0.
        BigDecimal mined = requestedUnits.setScale(0, RoundingMode.DOWN).min(available);
        // A request below one unit while whole units remain mines nothing and leaves the mass
        // unchanged. With no whole unit left, the code falls through to zero the mass.
        if (mined.signum() <= 0 && available.signum() > 0) return new BigNumber(0L);
        remainingMassKg = remainingMassKg.subtract(mined.multiply(unitMassKg));
        // Example: 10.5 kg with 5 units of 2 kg taken leaves 0.5 kg. That is below 2 kg, so it is
        // cleared and the target reads as depleted.
        if (remainingMassKg.compareTo(unitMassKg) < 0) remainingMassKg = BigDecimal.ZERO;
        return BigNumber.fromBigDecimal(mined);
    }

    /** Units per roll: the laser power times its efficiency, one percent less per power of ten. */
    private BigDecimal laserOutput() {
        // Example: power 1000 has 4 digits, so efficiency is 97 and output is 1000 × 97 / 100 =
        // 970 units. Power 5 gives 5 × 100 / 100 = 5.
        return new BigDecimal(laserPower).multiply(BigDecimal.valueOf(laserEfficiency())).movePointLeft(2);
    }

    private int laserEfficiency() {
        // One percent is lost per digit after the first. The 96-digit limit keeps this at 5 or
        // more.
        return 100 - (laserPower.toString().length() - 1);
    }

    public PlanetDefinition planet() {
        // An empty id means no target, and the registry is not asked.
        return planetId.isEmpty() ? null : PlanetDefinitionRegistry.byId(planetId);
    }

    /** A new target only while stopped, and only before power was drawn or once it is used up. */
    public boolean canSelectTarget() {
        // Example: stopped, committed and with mass left gives false; the same hub after depletion
        // (mass 0) gives true.
        return !running && (!committed || planetId.isEmpty() || remainingMassKg.signum() <= 0);
    }

    private boolean selectTarget() {
        // Refused when canSelectTarget says no, when there is no level, or when the level's
        // f_46443_ is set.
        if (!canSelectTarget() || f_58857_ == null || f_58857_.f_46443_) return false;
        // A fresh seed for each selection; mine() also mixes it into every later roll.
        seed = ThreadLocalRandom.current().nextLong();
        // The planet and its mass come from the seed, so one seed always gives the same target.
        Random random = new Random(seed);
        // The planet and then its mass come from the same Random, so this call order decides which
        // mass a given seed yields.
        PlanetDefinition planet = PlanetDefinitionRegistry.random(random);
        planetId = planet.id();
        initialMassKg = planet.rollMassKg(random);
        remainingMassKg = initialMassKg;
        // A new target starts uncommitted and at cycle 0, so it can still be rerolled until the
        // first paid tick.
        committed = false;
        cycle = 0L;
        status = "target_selected";
        m_6596_();
        return true;
    }

    private void setRunning(boolean value) {
        // A start without a target or without mass is refused silently; stopping always succeeds.
        running = value && planet() != null && remainingMassKg.signum() > 0;
        // Status is running, or no_target when there is no planet, or stopped otherwise. A
        // depleted hub that is toggled therefore reads stopped.
        status = running ? "running" : planet() == null ? "no_target" : "stopped";
        m_6596_();
    }

    /** Digits only, 1 to 96 of them, at least 1; anything else is refused. */
    private boolean setLaserPower(String text) {
        // Null becomes empty and is refused; surrounding whitespace is trimmed.
        String digits = text == null ? "" : text.trim();
        // The digit check runs before parsing, so text such as "+5" or "1e3" never reaches
        // BigInteger and is refused.
        if (digits.isEmpty() || digits.length() > MAX_LASER_DIGITS
                || !digits.chars().allMatch(c -> c >= '0' && c <= '9')) return false;
        BigInteger power = new BigInteger(digits);
        // All zeros, such as "000", parse to zero and are refused.
        if (power.signum() <= 0) return false;
        laserPower = power;
        m_6596_();
        return true;
    }

    // ---- Output ----

    private void deliverOutputs() {
        // This flag stops a neighbour that calls back into the hub during a push from starting a
        // nested delivery.
        if (delivering) return;
        delivering = true;
        try {
            // Advanced before the batch is chosen, so successive pushes serve different ports when
            // there are more than PORT_BATCH.
            outputCycle++;
            // The hub's own neighbours get first pick of both items and fluids.
            pushInto(this, true, true);
            List<BlockEntity> ports = new ArrayList<>(MiningConnectionResolver.findOutputPorts(this));
            for (BlockEntity port : MiningConnectionResolver.selectPortBatch(ports, outputCycle, PORT_BATCH)) {
                // A port that resolves to another hub is skipped. Item ports receive only items
                // and fluid ports only fluids.
                if (port instanceof MiningItemOutputPortBlockEntity itemPort && itemPort.findHub() == this) {
                    pushInto(port, true, false);
                } else if (port instanceof MiningFluidOutputPortBlockEntity fluidPort && fluidPort.findHub() == this) {
                    pushInto(port, false, true);
                }
            }
            // Once the local pushes are done, what remains is offered to AE2, then to lightning
            // receivers, then to mana pools.
            ae2Handler.push(this);
            LightningCapability.push(this);
            pushMana();
        } finally {
            // Reset in finally, so an exception in any push does not leave later deliveries
            // blocked.
            delivering = false;
        }
    }

    /**
     * Offers the stored mana to the pools beside the hub, then beside each mana port that finds this
     * hub, up to MANA_PER_PUSH in all; what they don't take stays stored.
     */
    private void pushMana() {
        // With no stored mana, the port lookup is skipped entirely.
        if (mana.getStored().signum() <= 0) return;
        // The hub's own position comes first, so pools beside the hub fill before any port's
        // pools.
        List<BlockPos> origins = new ArrayList<>(List.of(f_58858_));
        for (ManaOutputPortBlockEntity port : MiningConnectionResolver.findManaOutputPorts(this)) {
            if (port.findHub() == this) origins.add(port.m_58899_());
        }
        // Example: pools at the hub take 600,000 of the 1,000,000 budget, and the ports' pools
        // then share the 400,000 left.
        BigNumber budget = BigNumber.valueOf(MANA_PER_PUSH);
        for (BlockPos origin : origins) {
            if (budget.signum() <= 0) break;
            BigNumber delivered = mana.pushToAdjacentPools(f_58857_, origin, budget);
            if (delivered.signum() > 0) {
                // The budget is reduced in place; a new one is created on each push.
                budget.subtract(delivered);
                m_6596_();
            }
        }
    }

    /**
     * Pushes into the neighbours of origin. Hubs and ports are skipped so output never flows back
     * into the mining network; ore processing hubs take their input from the hub themselves.
     */
    private void pushInto(BlockEntity origin, boolean items, boolean fluids) {
        // origin is either the hub or one of its ports. Neighbours are looked up around origin,
        // but it is always this hub's inventory that gets pushed.
        for (Direction direction : Direction.values()) {
            BlockPos position = origin.m_58899_().m_121945_(direction);
            // Positions in unloaded chunks are skipped, not loaded.
            if (!f_58857_.m_46805_(position)) continue;
            BlockEntity target = f_58857_.m_7702_(position);
            if (target == null || target.m_58901_() || target instanceof CosmicMiningHubBlockEntity
                    || target instanceof MiningOutputPortBlockEntity || target instanceof ManaOutputPortBlockEntity
                    || target instanceof OreProcessingHubBlockEntity) continue;
            // Capabilities are requested on the neighbour's face that points back at origin.
            Direction face = direction.m_122424_();
            if (items) {
                IItemHandler handler = target.getCapability(ForgeCapabilities.ITEM_HANDLER, face).orElse(null);
                if (handler != null) pushItems(handler);
            }
            if (fluids) {
                IFluidHandler handler = target.getCapability(ForgeCapabilities.FLUID_HANDLER, face).orElse(null);
                if (handler != null) pushFluids(handler);
            }
        }
    }

    /** Offers each item a stack at a time; only what the handler accepted leaves the inventory. */
    private void pushItems(IItemHandler handler) {
        for (AbsoluteMiningInventory.ExactEntry entry : inventory.itemEntries()) {
            Item item = BuiltInRegistries.f_257033_.m_7745_(entry.id());
            // At most one stack is offered, bounded by the item's max stack size, however much is
            // stored.
            int offered = (int) Math.min(entry.amount().getEnergyStoredLong(), item.m_41459_());
            if (offered <= 0) continue;
            // The insert is simulated first, and accepted is what the handler would keep: 64
            // offered with 24 returned means 40 accepted.
            int accepted = offered - insert(handler, new ItemStack(item, offered), true).m_41613_();
            if (accepted <= 0) continue;
            // Only the accepted count leaves the inventory, and taken may still be lower than
            // that.
            long taken = inventory.extractItem(entry.id(), accepted, false);
            // Whatever the real insert rejects goes back through restoreMeasured, so nothing is
            // lost when the handler accepts less than it simulated.
            int left = insert(handler, new ItemStack(item, (int) taken), false).m_41613_();
            if (left > 0) inventory.restoreMeasured(entry.id(), true, BigNumber.valueOf(left));
            m_6596_();
        }
    }

    private static ItemStack insert(IItemHandler handler, ItemStack stack, boolean simulate) {
        ItemStack rest = stack;
        // Fills slots in index order, passing the remainder on, and stops as soon as nothing is
        // left.
        for (int slot = 0; slot < handler.getSlots() && !rest.m_41619_(); slot++) {
            rest = handler.insertItem(slot, rest, simulate);
        }
        return rest;
    }

    private void pushFluids(IFluidHandler handler) {
        for (AbsoluteMiningInventory.ExactEntry entry : inventory.fluidEntries()) {
            Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(entry.id());
            // Amounts are capped at Integer.MAX_VALUE because a FluidStack holds an int.
            int offered = (int) Math.min(entry.amount().getEnergyStoredLong(), Integer.MAX_VALUE);
            if (fluid == Fluids.f_76191_ || offered <= 0) continue;
            // Same simulate, extract, execute and restore sequence as pushItems, but without a
            // per-stack limit.
            int accepted = handler.fill(new FluidStack(fluid, offered), IFluidHandler.FluidAction.SIMULATE);
            if (accepted <= 0) continue;
            long taken = inventory.extractFluid(entry.id(), accepted, false);
            int filled = handler.fill(new FluidStack(fluid, (int) taken), IFluidHandler.FluidAction.EXECUTE);
            // Example: 1000 taken and 800 filled puts 200 back.
            if (filled < taken) inventory.restoreMeasured(entry.id(), false, BigNumber.valueOf(taken - filled));
            m_6596_();
        }
    }

    /** Gives the player up to one stack of a stored item. */
    private void takeItem(ServerPlayer player, String id) {
        // The id arrives with the screen action. It is ignored unless it parses and passes the
        // item registry check.
        ResourceLocation itemId = ResourceLocation.m_135820_(id);
        if (itemId == null || !BuiltInRegistries.f_257033_.m_7804_(itemId)) return;
        Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        // At most one stack leaves, and nothing happens when none of that item is stored.
        long taken = inventory.extractItem(itemId, item.m_41459_(), false);
        if (taken <= 0L) return;
        ItemStack stack = new ItemStack(item, (int) taken);
        player.m_150109_().m_36054_(stack);
        // Whatever is left in the stack after the player's inventory takes its share goes back to
        // the exact store.
        if (!stack.m_41619_()) inventory.restoreMeasured(itemId, true, BigNumber.valueOf(stack.m_41613_()));
        m_6596_();
    }

    public IItemHandler getOutputItems() {
        return outputItems;
    }

    public IFluidHandler getOutputFluids() {
        return outputFluids;
    }

    public AbsoluteMiningInventory getAbsoluteMiningInventory() {
        return inventory;
    }

    public OreProcessingExportSettings getAE2ExportSettings() {
        return ae2ExportSettings;
    }

    public List<OreProcessingHubBlockEntity> getConnectedProcessingHubs() {
        return MiningConnectionResolver.findProcessors(this);
    }

    /** Called after something outside took output, so the change is saved and AE2 remounts. */
    public void markExternalOutputChanged() {
        m_6596_();
        refreshGridStorage();
    }

    // ---- Lightning ----

    public PlanetaryLightning lightningInventory() {
        return lightning;
    }

    public BigNumber getStoredLightning(PlanetaryLightningResource resource) {
        // A null resource reads as an empty store instead of failing.
        return resource == null ? new BigNumber(0L) : lightning.stored(tier(resource));
    }

    public BigNumber extractLightning(PlanetaryLightningResource resource, BigNumber amount, boolean simulate) {
        return resource == null ? new BigNumber(0L) : lightning.extract(tier(resource), amount, simulate);
    }

    public void refundLightning(PlanetaryLightningResource resource, BigNumber amount) {
        if (resource != null) lightning.refund(tier(resource), amount);
    }

    public void refundLightning(PlanetaryLightningResource resource, long amount) {
        refundLightning(resource, BigNumber.valueOf(amount));
    }

    /** The two lightning enums name the same tiers. */
    private static PlanetaryLightning.Tier tier(PlanetaryLightningResource resource) {
        // Depends on both enums sharing constant names; a name missing from Tier makes valueOf
        // throw IllegalArgumentException.
        return PlanetaryLightning.Tier.valueOf(resource.name());
    }

    // ---- Ownership ----

    public UUID ownerUuid() {
        return ownerUuid;
    }

    /** Claims the hub for its owner; each owner runs one hub. See BiologicalHubBlockEntity. */
    public boolean isActiveHub() {
        // A released or ownerless hub, one without a level, or one whose m_58901_ or level
        // f_46443_ check is true is never active and never claims.
        if (ownershipReleased || m_58901_() || f_58857_ == null || f_58857_.f_46443_
                || ownerUuid == null) return false;
        HubOwnershipSavedData ownership = HubOwnershipSavedData.get(f_58857_);
        if (ownership == null) return false;
        // Common case: the claim is free or already held by this position, so the hub is active at
        // once.
        if (ownership.claim(OWNERSHIP_TYPE, ownerUuid, f_58857_.m_46472_(), f_58858_)) return true;
        // The recorded hub is released only when its block is known to be gone or to be another
        // owner's; an unloaded recorded position keeps its claim.
        boolean released = ownership.releaseIfKnownMissing(OWNERSHIP_TYPE, ownerUuid, active -> {
            // Anything that cannot be checked counts as not missing: no server here, no level for
            // the recorded dimension, or an unloaded chunk.
            if (f_58857_.m_7654_() == null) return false;
            ServerLevel activeLevel = f_58857_.m_7654_().m_129880_(active.m_122640_());
            if (activeLevel == null || !activeLevel.m_7232_(
                    active.m_122646_().m_123341_() >> 4, active.m_122646_().m_123343_() >> 4)) return false;
            // The recorded hub counts as gone if the block entity there is not a mining hub,
            // reports m_58901_, or has another owner.
            return !(activeLevel.m_7702_(active.m_122646_()) instanceof CosmicMiningHubBlockEntity activeHub)
                    || activeHub.m_58901_() || !ownerUuid.equals(activeHub.ownerUuid());
        });
        // The second claim is attempted only after the stale record was cleared.
        return released && ownership.claim(OWNERSHIP_TYPE, ownerUuid, f_58857_.m_46472_(), f_58858_);
    }

    /** Whether the saved ownership already names this hub, without claiming anything. */
    public boolean isRegisteredActiveHub() {
        if (ownershipReleased || m_58901_() || f_58857_ == null || f_58857_.f_46443_
                || ownerUuid == null) return false;
        HubOwnershipSavedData ownership = HubOwnershipSavedData.getExisting(f_58857_);
        // Only queries isActive and never claims, so calling it changes no saved ownership.
        return ownership != null && ownership.isActive(OWNERSHIP_TYPE, ownerUuid, f_58857_.m_46472_(), f_58858_);
    }

    /**
     * Takes an ownerless hub for the candidate, or confirms the candidate's own hub; it succeeds
     * only when the claim is won. An existing owner is never replaced.
     */
    public boolean claimOrMatchOwner(UUID candidate) {
        // && binds tighter than ||, so this refuses a null candidate, a released hub, or a hub
        // owned by someone else.
        if (candidate == null || ownershipReleased || ownerUuid != null && !ownerUuid.equals(candidate)) return false;
        UUID previous = ownerUuid;
        // The candidate is set first because isActiveHub claims for ownerUuid. On failure the old
        // value is restored, so a lost claim leaves the hub ownerless.
        ownerUuid = candidate;
        if (!isActiveHub()) {
            ownerUuid = previous;
            return false;
        }
        // Only a newly set owner marks the hub changed; confirming the existing owner does not.
        if (previous == null) m_6596_();
        return true;
    }

    public void releaseOwnership() {
        // Set before the early returns, so even an ownerless hub or one without a level stops
        // being usable.
        ownershipReleased = true;
        if (f_58857_ == null || f_58857_.f_46443_ || ownerUuid == null) return;
        HubOwnershipSavedData ownership = HubOwnershipSavedData.get(f_58857_);
        // The release carries this hub's type, owner, dimension and position.
        if (ownership != null) ownership.release(OWNERSHIP_TYPE, ownerUuid, f_58857_.m_46472_(), f_58858_);
    }

    /** The owner or a teammate, in this level, within 8 blocks. */
    public boolean canUse(Player player) {
        // 64 is 8 squared. Only a greater value fails, so a player exactly 8 blocks away is still
        // allowed.
        return player != null && f_58857_ != null && !f_58857_.f_46443_ && !m_58901_()
                && player.m_9236_() == f_58857_ && !ownershipReleased && ownerUuid != null
                && (ownerUuid.equals(player.m_20148_()) || FTBTeamsHubAccess.canAccess(player.m_20148_(), ownerUuid))
                && !(player.m_20183_().m_123331_(f_58858_) > 64.0);
    }

    // ---- Processing energy ----

    /** The selected sphere, else the one named after the owner, else the first id in order. */
    public String previewProcessingEnergySphereId() {
        DysonSphereProgressSavedData data = f_58857_ == null ? null : DysonSphereProgressSavedData.getExisting(f_58857_);
        // Without saved sphere data, the stored choice is returned unchecked.
        if (data == null) return selectedSphere;
        List<String> ids = sphereIds(data);
        if (ids.contains(selectedSphere)) return selectedSphere;
        if (ownerUuid != null && ids.contains(ownerUuid.toString())) return ownerUuid.toString();
        // Example: ids [a, b], selection "x" gone and no sphere named after the owner gives "a".
        // With no ids at all, the stale selection is returned.
        return ids.isEmpty() ? selectedSphere : ids.get(0);
    }

    private static List<String> sphereIds(DysonSphereProgressSavedData data) {
        // Sorting keeps the fallback and the cycling order the same between calls; empty ids are
        // left out.
        return data.getSpheres().keySet().stream().filter(id -> !id.isEmpty()).sorted().toList();
    }

    private void cycleEnergySource() {
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.getExisting(f_58857_);
        List<String> ids = data == null ? List.of() : sphereIds(data);
        if (ids.isEmpty()) return;
        // Example: ids [a, b, c] with preview c gives index 2, and (2 + 1) % 3 = 0 selects a. A
        // preview not in the list gives indexOf -1, which also selects a.
        selectedSphere = ids.get((ids.indexOf(previewProcessingEnergySphereId()) + 1) % ids.size());
        m_6596_();
    }

    /** Everything the hub can draw on now: sphere, own store and laser input ports. */
    public BigNumber getAvailableOreProcessingEnergy() {
        BigNumber total = new BigNumber(0L);
        // Sums what each captured source reports, converted with toFluxValue; nothing is reserved
        // or drawn.
        for (OreProcessingEnergyReservations.Snapshot source : OreProcessingHubEnergySources.capture(this)) {
            total.add(source.available().toFluxValue());
        }
        return total;
    }

    /** Draws the whole amount from the sources in order, or nothing. */
    public boolean consumeOreProcessingEnergy(BigNumber amount) {
        // A null, zero or negative cost counts as paid.
        if (amount == null || amount.signum() <= 0) return true;
        // A null id means no reservation was made and nothing was drawn.
        UUID id = reservations.prepare(amount, OreProcessingHubEnergySources.capture(this), this::m_6596_);
        if (id == null) return false;
        // If the debit fails partway, REFUND hands back what was taken, so a failed payment draws
        // nothing.
        if (!applyOreProcessingEnergyReservation(id, OreProcessingInputTransactions.Action.DEBIT).reserved()) {
            applyOreProcessingEnergyReservation(id, OreProcessingInputTransactions.Action.REFUND);
            return false;
        }
        // COMPLETE runs only after a full debit.
        applyOreProcessingEnergyReservation(id, OreProcessingInputTransactions.Action.COMPLETE);
        return true;
    }

    public boolean prepareOreProcessingEnergy(UUID reservation, BigNumber amount) {
        return reservations.prepare(reservation, amount, OreProcessingHubEnergySources.capture(this), this::m_6596_);
    }

    public OreProcessingEnergyReservations.Result applyOreProcessingEnergyReservation(
            UUID reservation, OreProcessingInputTransactions.Action action) {
        return reservations.apply(reservation, action,
                source -> OreProcessingHubEnergySources.resolve(this, source), this::m_6596_);
    }

    public boolean retainProcessingEnergyReservation(UUID reservation, boolean keep) {
        // true protects the reservation and false releases it. The hub is marked changed only when
        // that took effect.
        boolean done = keep ? reservations.protect(reservation) : reservations.release(reservation);
        if (done) m_6596_();
        return done;
    }

    public OreProcessingEnergyReservations.Reservation processingEnergyReservation(UUID reservation) {
        return reservations.get(reservation);
    }

    public UUID localProcessingEnergyAccountId() {
        return energy.accountId();
    }

    public BigNumber getLocalUpgradeEnergy() {
        return energy.stored();
    }

    public OreProcessingInputTransactions.Receipt localProcessingEnergyReceipt(UUID account, UUID transactionId) {
        return energy.receipt(account, transactionId);
    }

    public boolean applyLocalProcessingEnergy(UUID account, UUID transactionId, BigNumber amount,
                                              OreProcessingInputTransactions.Action action) {
        return energy.apply(account, transactionId, amount, action);
    }

    public boolean retainLocalProcessingEnergy(UUID account, UUID transactionId, boolean keep) {
        return energy.retain(account, transactionId, keep);
    }

    public IBigNumberEnergyStorage getBigEnergyStorage() {
        return energy.bigStorage();
    }

    public IFNEnergyStorage getFluxEnergyStorage() {
        return energy.fluxStorage();
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return energy.forgeStorage();
    }

    // ---- Screen ----

    public void openGui(ServerPlayer player) {
        // canUse is checked here and again inside sendSnapshot.
        if (canUse(player)) sendSnapshot(player, 0L);
    }

    /** Sends the snapshot in parts, each small enough for one packet. */
    public void sendSnapshot(ServerPlayer player, long requestId) {
        if (!canUse(player)) return;
        String dimension = f_58857_.m_46472_().m_135782_().toString();
        // Each part goes out as its own message to the same player.
        CosmicMiningHubSnapshotProtocol.split(createSnapshot(requestId), dimension)
                .forEach(part -> DysonCubeProject.sendTo(part, player));
    }

    /**
     * Applies one screen action. Unknown actions, such as "refresh", change nothing. The AE2
     * actions carry the resource id in value, the enabled flag in slot and the limit or the
     * encoded cell target in amount.
     */
    public void handleAction(ServerPlayer player, String action, String value, int slot, String amount) {
        // Every action, refresh included, is ignored for a player who fails canUse.
        if (!canUse(player)) return;
        switch (action) {
            case "toggle_running" -> setRunning(!running);
            case "select_target" -> selectTarget();
            case "set_laser_power" -> setLaserPower(value);
            case "ore_mode" -> {
                // Without GregTech mining, the mode stays as it is and nothing is marked changed.
                if (PlanetaryResource.isGregTechMiningAvailable()) {
                    oreMode = oreMode.next();
                    m_6596_();
                }
            }
            case "energy_source_next" -> cycleEnergySource();
            case "take_item" -> takeItem(player, value);
            // slot carries the enabled flag: only 1 enables, and any other number disables.
            case "ae2_mined_item_rule" -> configureRule(value, OreProcessingExportSettings.Kind.MINED_ITEM, slot, amount);
            case "ae2_processed_item_rule" ->
                    configureRule(value, OreProcessingExportSettings.Kind.PROCESSED_ITEM, slot, amount);
            case "ae2_fluid_rule" -> configureRule(value, OreProcessingExportSettings.Kind.FLUID, slot, amount);
            // Map.of fixes which kinds are set. Mined rules also cover the lightning tier ids
            // through minedRuleIds.
            case "ae2_all_item_rules" -> configureAll(Map.of(
                    OreProcessingExportSettings.Kind.MINED_ITEM, minedRuleIds(),
                    OreProcessingExportSettings.Kind.PROCESSED_ITEM, processedIds()), slot, amount);
            case "ae2_all_fluid_rules" -> configureAll(Map.of(
                    OreProcessingExportSettings.Kind.FLUID, fluidRuleIds()), slot, amount);
            case "ae2_reset_item" -> resetRule(value, OreProcessingExportSettings.Kind.MINED_ITEM);
            case "ae2_reset_processed_item" -> resetRule(value, OreProcessingExportSettings.Kind.PROCESSED_ITEM);
            case "ae2_reset_fluid" -> resetRule(value, OreProcessingExportSettings.Kind.FLUID);
            case "ae2_cell_mined_item" -> bindCell(value, OreProcessingExportSettings.Kind.MINED_ITEM, amount);
            case "ae2_cell_processed_item" -> bindCell(value, OreProcessingExportSettings.Kind.PROCESSED_ITEM, amount);
            case "ae2_cell_fluid" -> bindCell(value, OreProcessingExportSettings.Kind.FLUID, amount);
            case "ae2_combine_legacy_conflicts" -> combineLegacyConflicts();
            default -> {
            }
        }
    }

    private void configureRule(String id, OreProcessingExportSettings.Kind kind, int enabled, String limit) {
        ResourceLocation resource = ResourceLocation.m_135820_(id);
        // Only a parsable id is configured, and the hub is marked changed only when configure
        // reports a change.
        if (resource != null && ae2ExportSettings.configure(resource, kind, enabled == 1, limit)) m_6596_();
    }

    private void configureAll(Map<OreProcessingExportSettings.Kind, ? extends Collection<ResourceLocation>> ids,
                              int enabled, String limit) {
        if (ae2ExportSettings.configureAll(ids, enabled == 1, limit)) m_6596_();
    }

    private void resetRule(String id, OreProcessingExportSettings.Kind kind) {
        ResourceLocation resource = ResourceLocation.m_135820_(id);
        if (resource != null && ae2ExportSettings.reset(resource, kind)) m_6596_();
    }

    /** An empty target returns the rule to automatic choice; others must still bind on AE2. */
    private void bindCell(String id, OreProcessingExportSettings.Kind kind, String encoded) {
        ResourceLocation resource = ResourceLocation.m_135820_(id);
        if (resource == null) return;
        AE2StorageCellTarget target = null;
        // An empty encoded target skips decoding and leaves target null, which returns the rule to
        // automatic choice.
        if (!encoded.isEmpty()) {
            AE2StorageCellTarget requested = AE2StorageCellTarget.decode(encoded);
            // If the target doesn't decode or the AE2 handler won't bind it, the rule is left
            // unchanged. With NONE installed, every bind is refused.
            target = requested == null ? null : ae2Handler.bind(this, requested);
            if (target == null) return;
        }
        if (ae2ExportSettings.setCellTarget(resource, kind, target)) m_6596_();
    }

    /**
     * Takes over the AE2 export settings that connected ore processing hubs kept from older saves,
     * where they fit with the hub's own; returns how many conflict, which the screen offers to combine.
     */
    private int mergeLegacyProcessorSettings() {
        int conflicts = 0;
        for (OreProcessingHubBlockEntity processor : getConnectedProcessingHubs()) {
            OreProcessingExportSettings legacy = processor.legacyExportSettings();
            if (legacy == null) continue;
            // A true result is counted as a conflict, and those legacy settings stay on the
            // processor for combineLegacyConflicts.
            if (ae2ExportSettings.mergeLegacyProcessorSettings(legacy, true)) {
                conflicts++;
            } else {
                // When merged without conflict, the processor's copy is cleared so it is not
                // merged again.
                processor.clearLegacyExportSettings();
                m_6596_();
            }
        }
        return conflicts;
    }

    /** Combines the conflicting legacy settings into the hub's: the hub's target stays, shared rules add up. */
    private void combineLegacyConflicts() {
        for (OreProcessingHubBlockEntity processor : getConnectedProcessingHubs()) {
            OreProcessingExportSettings legacy = processor.legacyExportSettings();
            // Only a legacy set that combined successfully is cleared from its processor.
            if (legacy != null && ae2ExportSettings.combineLegacyProcessorSettings(legacy, true)) {
                processor.clearLegacyExportSettings();
                m_6596_();
            }
        }
    }

    /** Stored items, the target's possible items and the lightning tiers. */
    private Set<ResourceLocation> minedRuleIds() {
        // LinkedHashSet keeps stored items first, then preview items, then tier ids, and drops
        // duplicates.
        Set<ResourceLocation> ids = new LinkedHashSet<>(ids(inventory.itemEntries()));
        ids.addAll(previewItems());
        for (PlanetaryLightning.Tier tier : PlanetaryLightning.Tier.values()) ids.add(tier.id());
        return ids;
    }

    private Set<ResourceLocation> fluidRuleIds() {
        Set<ResourceLocation> ids = new LinkedHashSet<>(ids(inventory.fluidEntries()));
        ids.addAll(previewFluids());
        return ids;
    }

    private Set<ResourceLocation> processedIds() {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (OreProcessingHubBlockEntity processor : getConnectedProcessingHubs()) {
            // Collected from the products of every connected processing hub.
            ids.addAll(ids(processor.getProductInventory().itemEntries()));
        }
        return ids;
    }

    private List<ResourceLocation> previewItems() {
        PlanetDefinition planet = planet();
        // No target or no level gives an empty preview.
        return planet == null || f_58857_ == null ? List.of()
                : PlanetaryResource.preview(planet.baseType(), f_58857_.m_7654_(), oreMode).items();
    }

    private List<ResourceLocation> previewFluids() {
        PlanetDefinition planet = planet();
        return planet == null || f_58857_ == null ? List.of()
                : PlanetaryResource.preview(planet.baseType(), f_58857_.m_7654_(), oreMode).fluids();
    }

    private static List<ResourceLocation> ids(List<AbsoluteMiningInventory.ExactEntry> entries) {
        return entries.stream().map(AbsoluteMiningInventory.ExactEntry::id).toList();
    }

    ClientboundOpenCosmicMiningHubPacket createSnapshot(long requestId) {
        ClientboundOpenCosmicMiningHubPacket packet = new ClientboundOpenCosmicMiningHubPacket();
        packet.blockPos = f_58858_.m_121878_();
        packet.requestId = requestId;
        PlanetDefinition planet = planet();
        if (planet != null) {
            packet.planetId = planet.id();
            packet.planetName = planet.displayName();
            packet.planetType = planet.baseType().id();
            packet.planetCategory = planet.category().name().toLowerCase(java.util.Locale.ROOT);
            // Example: 1.19444E25 kg / 5.9722E24 gives 2 Earth masses. DECIMAL64 keeps 16
            // significant digits, and trailing zeros are stripped.
            packet.planetMass = initialMassKg.divide(EARTH_MASS_KG, MathContext.DECIMAL64).stripTrailingZeros().toPlainString();
            // Example: initial 1000 and remaining 250 give 250 × 100 / 1000 = 25.0000. A zero
            // initial mass shows "0" instead of being divided.
            packet.remainingPercent = initialMassKg.signum() <= 0 ? "0" : remainingMassKg.multiply(BigDecimal.valueOf(100))
                    .divide(initialMassKg, 4, RoundingMode.HALF_UP).toPlainString();
            packet.resourceLightning = join(PlanetaryLightning.tiers(planet.baseType()).stream()
                    .map(tier -> tier.id().toString()).toList());
        }
        packet.running = running;
        packet.canSelectTarget = canSelectTarget();
        packet.status = status;
        packet.laserPower = laserPower.toString();
        packet.laserEfficiency = Integer.toString(laserEfficiency());
        packet.oreMode = oreMode.id();
        packet.gregTechAvailable = PlanetaryResource.isGregTechMiningAvailable();
        packet.energySphere = previewProcessingEnergySphereId();
        packet.availableEnergy = NumberUtils.getCompactBigNumber(getAvailableOreProcessingEnergy());
        packet.workEnergy = NumberUtils.getCompactBigNumber(WORK_ENERGY);
        packet.itemAmounts = amounts(inventory.itemEntries());
        packet.fluidAmounts = amounts(inventory.fluidEntries());
        packet.resourceItems = join(ids(inventory.itemEntries()).stream().map(ResourceLocation::toString).toList());
        packet.minedExportItems = join(previewItems().stream().map(ResourceLocation::toString).toList());
        packet.resourceFluids = join(ids(inventory.fluidEntries()).stream().map(ResourceLocation::toString).toList());
        packet.fluidExportItems = join(previewFluids().stream().map(ResourceLocation::toString).toList());
        packet.processedResourceItems = join(processedIds().stream().map(ResourceLocation::toString).toList());
        packet.lightningInventory = join(java.util.Arrays.stream(PlanetaryLightning.Tier.values())
                .map(tier -> tier.id() + "," + NumberUtils.getCompactBigNumber(lightning.stored(tier))).toList());
        packet.legacyLightningInventory = NumberUtils.getCompactBigNumber(lightning.legacyStored());
        // Building a snapshot also merges legacy processor settings, so opening or refreshing the
        // screen can change the hub and mark it changed.
        packet.ae2LegacyTargetConflicts = mergeLegacyProcessorSettings();
        packet.ae2ItemRules = ae2ExportSettings.encodeRules(OreProcessingExportSettings.Kind.MINED_ITEM);
        packet.ae2ProcessedItemRules = ae2ExportSettings.encodeRules(OreProcessingExportSettings.Kind.PROCESSED_ITEM);
        packet.ae2FluidRules = ae2ExportSettings.encodeRules(OreProcessingExportSettings.Kind.FLUID);
        // With NONE installed, this is an empty string and ae2TargetConnected is false.
        packet.ae2StorageCells = ae2Handler.storageCells(this);
        packet.ae2TargetConnected = ae2Handler.connected(this);
        return packet;
    }

    private static String amounts(List<AbsoluteMiningInventory.ExactEntry> entries) {
        // Each entry becomes "id,amount", and entries are joined by ";".
        return join(entries.stream().map(entry -> entry.id() + "," + NumberUtils.getCompactBigNumber(entry.amount())).toList());
    }

    private static String join(List<String> values) {
        return values.stream().collect(Collectors.joining(";"));
    }

    // ---- Saving ----

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The owner is written only when set; loading reads a missing key as no owner.
        if (ownerUuid != null) tag.m_128362_("ownerUuid", ownerUuid);
        energy.save(tag);
        reservations.write(tag);
        lightning.save(tag);
        mana.write(tag, "botaniaMana");
        tag.m_128365_("inventory", inventory.save());
        tag.m_128365_("ae2ExportSettings", ae2ExportSettings.save());
        // Masses are stored as decimal strings, so they survive the round trip exactly.
        tag.m_128359_("planet", planetId);
        tag.m_128359_("initialMass", initialMassKg.toString());
        tag.m_128359_("remainingMass", remainingMassKg.toString());
        tag.m_128356_("seed", seed);
        tag.m_128356_("cycle", cycle);
        tag.m_128379_("running", running);
        tag.m_128379_("committed", committed);
        tag.m_128359_("laserPower", laserPower.toString());
        tag.m_128359_("oreMode", oreMode.id());
        tag.m_128359_("selectedSphere", selectedSphere);
        tag.m_128359_("status", status);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key gives a null owner, so an unclaimed hub reloads unclaimed.
        ownerUuid = tag.m_128403_("ownerUuid") ? tag.m_128342_("ownerUuid") : null;
        energy.load(tag);
        // The loaded object replaces the field's object.
        reservations = OreProcessingEnergyReservations.read(tag);
        lightning.load(tag);
        mana.read(tag, "botaniaMana");
        inventory.load(tag.m_128469_("inventory"));
        // A damaged settings tag falls back to no rules instead of failing the whole load.
        try {
            ae2ExportSettings.load(tag.m_128469_("ae2ExportSettings"));
        } catch (RuntimeException invalid) {
            ae2ExportSettings.clear();
        }
        planetId = tag.m_128461_("planet");
        initialMassKg = decimal(tag.m_128461_("initialMass"));
        remainingMassKg = decimal(tag.m_128461_("remainingMass"));
        seed = tag.m_128454_("seed");
        cycle = tag.m_128454_("cycle");
        committed = tag.m_128471_("committed");
        // A save cannot resume running without a target that still has mass left.
        running = tag.m_128471_("running") && !planetId.isEmpty() && remainingMassKg.signum() > 0;
        // setLaserPower checks the saved text again, and an invalid value falls back to power 1.
        if (!setLaserPower(tag.m_128461_("laserPower"))) laserPower = BigInteger.ONE;
        oreMode = MiningOreMode.byId(tag.m_128461_("oreMode"));
        selectedSphere = tag.m_128461_("selectedSphere");
        // A missing status reads as no_target.
        status = tag.m_128461_("status").isEmpty() ? "no_target" : tag.m_128461_("status");
    }

    private static BigDecimal decimal(String text) {
        try {
            // Negative values are clamped to zero, and text that doesn't parse reads as zero.
            return new BigDecimal(text).max(BigDecimal.ZERO);
        } catch (RuntimeException invalid) {
            return BigDecimal.ZERO;
        }
    }

    // ---- Handlers ----

    /** Extract-only view of the stored items, one slot per item, a stack at a time. */
    private final class OutputItems implements IItemHandler {
        private List<AbsoluteMiningInventory.ExactEntry> entries() {
            // An owned hub without its claim exposes no slots, so pipes cannot drain an inactive
            // hub; an unowned hub exposes everything.
            return ownerUuid == null || isActiveHub() ? inventory.itemEntries() : List.of();
        }

        @Override
        public int getSlots() {
            // Slot count follows the current entries, so slot numbers shift when an item runs out.
            return entries().size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            List<AbsoluteMiningInventory.ExactEntry> entries = entries();
            if (slot < 0 || slot >= entries.size()) return ItemStack.f_41583_;
            Item item = BuiltInRegistries.f_257033_.m_7745_(entries.get(slot).id());
            // Shows at most one stack, capped by the item's max stack size.
            return new ItemStack(item, (int) Math.min(entries.get(slot).amount().getEnergyStoredLong(), item.m_41459_()));
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Insertion is refused by returning the whole stack.
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            List<AbsoluteMiningInventory.ExactEntry> entries = entries();
            if (slot < 0 || slot >= entries.size() || amount <= 0) return ItemStack.f_41583_;
            ResourceLocation id = entries.get(slot).id();
            Item item = BuiltInRegistries.f_257033_.m_7745_(id);
            // Extraction is capped at one stack even when amount asks for more.
            long taken = inventory.extractItem(id, Math.min(amount, item.m_41459_()), simulate);
            if (taken <= 0L) return ItemStack.f_41583_;
            // Only a real extraction marks the hub changed.
            if (!simulate) m_6596_();
            return new ItemStack(item, (int) taken);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    /** Drain-only view of the stored fluids, one tank per fluid. */
    private final class OutputFluids implements IFluidHandler {
        private List<AbsoluteMiningInventory.ExactEntry> entries() {
            // Same ownership gate as the item view: an owned, inactive hub shows no tanks.
            return ownerUuid == null || isActiveHub() ? inventory.fluidEntries() : List.of();
        }

        @Override
        public int getTanks() {
            return entries().size();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            List<AbsoluteMiningInventory.ExactEntry> entries = entries();
            if (tank < 0 || tank >= entries.size()) return FluidStack.EMPTY;
            return new FluidStack(BuiltInRegistries.f_257020_.m_7745_(entries.get(tank).id()),
                    (int) Math.min(entries.get(tank).amount().getEnergyStoredLong(), Integer.MAX_VALUE));
        }

        @Override
        public int getTankCapacity(int tank) {
            // Reports the int maximum as capacity; larger stored amounts show capped in
            // getFluidInTank.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return false;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Filling is refused, so the view only drains.
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource == null || resource.isEmpty()) return FluidStack.EMPTY;
            for (AbsoluteMiningInventory.ExactEntry entry : entries()) {
                // The first entry whose fluid matches is drained, and the requested amount is
                // passed through unchanged.
                if (BuiltInRegistries.f_257020_.m_7745_(entry.id()) == resource.getFluid()) {
                    return drain(entry.id(), resource.getAmount(), action);
                }
            }
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            List<AbsoluteMiningInventory.ExactEntry> entries = entries();
            // A drain by amount alone takes from the first stored fluid.
            return entries.isEmpty() || maxDrain <= 0 ? FluidStack.EMPTY : drain(entries.get(0).id(), maxDrain, action);
        }

        private FluidStack drain(ResourceLocation id, int amount, FluidAction action) {
            // The simulate flag is passed through, so a simulated drain leaves the stock as it is.
            long taken = inventory.extractFluid(id, amount, action.simulate());
            if (taken <= 0L) return FluidStack.EMPTY;
            if (action.execute()) m_6596_();
            return new FluidStack(BuiltInRegistries.f_257020_.m_7745_(id), (int) taken);
        }
    }

    /**
     * The hub's AE2 side, supplied by the AE2 integration (MiningHubAE2Output or its wireless
     * form): push the output into the grid, report the link, list the cells a rule may be bound
     * to (';'-joined encoded targets) and check a requested cell.
     */
    public interface AE2Handler {
        /**
         * The fallback used when no AE2 handler is installed. Every method keeps its default, so
         * nothing is pushed, nothing reports connected, no cells are listed and every bind returns
         * null.
         */
        AE2Handler NONE = new AE2Handler() {
        };

        default void push(CosmicMiningHubBlockEntity hub) {
        }

        default boolean connected(CosmicMiningHubBlockEntity hub) {
            return false;
        }

        default String storageCells(CosmicMiningHubBlockEntity hub) {
            return "";
        }

        /** The cell to bind, or null when the requested one is not available. */
        default AE2StorageCellTarget bind(CosmicMiningHubBlockEntity hub, AE2StorageCellTarget requested) {
            return null;
        }
    }
}
