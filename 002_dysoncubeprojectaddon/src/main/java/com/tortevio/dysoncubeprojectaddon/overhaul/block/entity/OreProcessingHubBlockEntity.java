package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.integration.ftbteams.FTBTeamsHubAccess;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenOreProcessingHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.BigNumberNbt;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AbsoluteMiningInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingBatch;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingBatchTerms;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingCellInput;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingExportSettings;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputTransactions;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingMath;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingParallelQuota;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingSmeltSettings;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingUpgrades;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.world.HubOwnershipSavedData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

/**
 * Smelts the measured ores of the linked cosmic mining hub (or of an inserted processing cell) into
 * its own exact product ledger. Per-item smelt rules choose what is processed, the three upgrade
 * levels set batch size, output and energy, and a per-game-tick parallel quota caps automatic
 * batches and ME cooking orders together. Energy is always drawn from the linked mining hub. As a
 * MiningGridBlockEntity it holds an AE2 grid node, through which ME cooking orders find it.
 */
public class OreProcessingHubBlockEntity extends MiningGridBlockEntity {
    /** Base processing energy per input ore, as in 001 (RF_PER_INPUT). */
    public static final long ENERGY_PER_INPUT = 12_000L;
    private static final String OWNERSHIP_TYPE = "ore_processing_hub";
    /** At most this many products and rules go into one snapshot, to keep the packet bounded (a plain pick). */
    private static final int SNAPSHOT_LIMIT = 512;
    /**
     * Opens a processing cell stack as measured input; null means not a processing cell. Set by the
     * AE2 integration (the Dyson cells live there); without AE2 no cell is accepted.
     */
    private static Function<ItemStack, OreProcessingCellInput> processingCells = stack -> null;

    private final OreProcessingUpgrades upgrades = new OreProcessingUpgrades();
    private final OreProcessingSmeltSettings smeltSettings = new OreProcessingSmeltSettings();
    private final AbsoluteMiningInventory products = new AbsoluteMiningInventory();
    private final OreProcessingCellSlot processingCell = new OreProcessingCellSlot();
    private OreProcessingParallelQuota parallelQuota = new OreProcessingParallelQuota();
    private final MiningHubLookupCache<CosmicMiningHubBlockEntity> sourceCache = new MiningHubLookupCache<>();
    private final IItemHandler outputHandler = new OutputHandler();
    private UUID ownerUuid;
    private String status = "no_source";
    private BigNumber lastBatch = new BigNumber(0L);
    private BigNumber lastEnergy = new BigNumber(0L);
    private BigNumber totalProcessed = new BigNumber(0L);
    /**
     * The AE2 export settings a save from before the mining hub exported for its processors holds;
     * null once the mining hub took them over.
     */
    private OreProcessingExportSettings legacyExportSettings;

    public OreProcessingHubBlockEntity(BlockPos pos, BlockState state) {
        super(OverhaulContent.getOreProcessingHubBEType(), pos, state);
    }

    /** Sets how processing cell stacks are opened as input (the AE2 integration's Dyson cells). */
    public static void setProcessingCellInputs(Function<ItemStack, OreProcessingCellInput> opener) {
        processingCells = Objects.requireNonNull(opener);
    }

    // ---- ownership and links ----

    public UUID ownerUuid() {
        return ownerUuid;
    }

    /** The first user claims an ownerless hub; an owned hub keeps its owner. */
    public void setOwner(UUID owner) {
        if (owner == null || ownerUuid != null) return;
        ownerUuid = owner;
        sourceCache.invalidate();
        m_6596_();
    }

    public boolean canUse(Player player) {
        return player != null && f_58857_ != null && !f_58857_.f_46443_ && !m_58901_() && ownerUuid != null
                && (ownerUuid.equals(player.m_20148_())
                || FTBTeamsHubAccess.canAccess(player.m_20148_(), ownerUuid));
    }

    /** One ore processing hub works per owner, as in 001; the first to claim it holds the record. */
    public boolean isActiveHub() {
        if (m_58901_() || f_58857_ == null || f_58857_.f_46443_ || ownerUuid == null) return false;
        HubOwnershipSavedData ownership = HubOwnershipSavedData.get(f_58857_);
        return ownership != null && ownership.claim(OWNERSHIP_TYPE, ownerUuid, f_58857_.m_46472_(), f_58858_);
    }

    public void releaseOwnership() {
        if (f_58857_ == null || f_58857_.f_46443_ || ownerUuid == null) return;
        HubOwnershipSavedData ownership = HubOwnershipSavedData.get(f_58857_);
        if (ownership != null) ownership.release(OWNERSHIP_TYPE, ownerUuid, f_58857_.m_46472_(), f_58858_);
    }

    public OreProcessingExportSettings legacyExportSettings() {
        return legacyExportSettings;
    }

    /** Called by the mining hub once it took the legacy settings over. */
    public void clearLegacyExportSettings() {
        legacyExportSettings = null;
        m_6596_();
    }

    /** True when the given mining hub is the one this processor draws ore and energy from. */
    public boolean isConnectedTo(CosmicMiningHubBlockEntity hub) {
        return hub != null && findMiningSource() == hub;
    }

    /**
     * The cosmic mining hub reachable through the mining port network (or adjacent), looked up at
     * most once every 5 ticks.
     */
    CosmicMiningHubBlockEntity findMiningSource() {
        if (f_58857_ == null || f_58857_.f_46443_ || m_58901_() || !isActiveHub()) return null;
        CosmicMiningHubBlockEntity hub = sourceCache.get(f_58857_.m_46467_(), ownerUuid,
                owner -> MiningConnectionResolver.findHub(this, owner));
        return hub == null || hub.m_58901_() ? null : hub;
    }

    // ---- automatic processing ----

    /** Server tick: one batch from the processing cell if one is inserted, else from the linked hub. */
    public void tick() {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        CosmicMiningHubBlockEntity source = findMiningSource();
        if (source == null) {
            status = "no_source";
            return;
        }
        long time = f_58857_.m_46467_();
        OreProcessingBatchTerms terms = upgrades.terms(ENERGY_PER_INPUT);
        BigNumber capacity = terms.parallelCapacity();
        BigNumber budget = parallelQuota.remaining(time, capacity);
        if (budget.signum() <= 0) {
            status = "parallel_limit";
            return;
        }
        if (!processingCell.stack().m_41619_()) processCell(source, terms, capacity, budget, time);
        else processLinked(source, terms, capacity, budget, time);
    }

    /**
     * Plans smeltable ores of the mining hub in its listing order under the smelt rules, takes them
     * exactly and charges the energy through OreProcessingBatchExecutor (which restores the inputs
     * on any failure), then credits the products.
     */
    private void processLinked(CosmicMiningHubBlockEntity source, OreProcessingBatchTerms terms,
                               BigNumber capacity, BigNumber budget, long time) {
        BigNumber energy = source.getAvailableOreProcessingEnergy();
        BigNumber remaining = minimum(budget, terms.maximumInput(energy)).deepCopy();
        if (remaining.signum() <= 0) {
            status = "needs_energy";
            return;
        }
        AbsoluteMiningInventory input = source.getAbsoluteMiningInventory();
        List<PlanEntry> plan = new ArrayList<>();
        String blocked = "no_ore";
        for (AbsoluteMiningInventory.ExactEntry entry : input.itemEntries()) {
            if (remaining.signum() <= 0) break;
            ItemStack output = smeltingResult(entry.id());
            if (output.m_41619_()) continue;
            BigNumber permitted = smeltSettings.quote(entry.id(), input.getItemAmount(entry.id()));
            BigNumber amount = minimum(permitted, remaining).deepCopy();
            if (amount.signum() <= 0) {
                blocked = "rule_blocked";
                continue;
            }
            plan.add(new PlanEntry(entry.id(), amount, output));
            remaining.subtract(amount.deepCopy());
        }
        if (plan.isEmpty()) {
            status = blocked;
            return;
        }
        OreProcessingBatchExecutor.Result result = OreProcessingBatchExecutor.execute(
                input, plan, terms::energyCost, source::consumeOreProcessingEnergy);
        if (!result.committed()) {
            status = result.inputUnavailable() ? "no_ore" : "needs_energy";
            return;
        }
        source.m_6596_();
        Map<ResourceLocation, BigNumber> balances = new LinkedHashMap<>();
        Map<ResourceLocation, BigNumber> processed = new LinkedHashMap<>();
        for (PlanEntry entry : result.entries()) {
            ResourceLocation outputId = BuiltInRegistries.f_257033_.m_7981_(entry.output().m_41720_());
            BigNumber balance = balances.computeIfAbsent(outputId, id -> products.getItemAmount(id).deepCopy());
            balance.add(terms.outputAmount(entry.inputAmount(), entry.output().m_41613_()));
            processed.merge(entry.inputId(), entry.inputAmount().deepCopy(), BigNumber::add);
        }
        products.replaceItemBalances(balances);
        finishBatch(processed, result.energyCost(), capacity, time);
    }

    /**
     * Processes the inserted cell's resources through OreProcessingBatch.processCell: the cell stack
     * is replaced by its debited copy only once the energy is paid.
     */
    private void processCell(CosmicMiningHubBlockEntity source, OreProcessingBatchTerms terms,
                             BigNumber capacity, BigNumber budget, long time) {
        OreProcessingCellInput cell = processingCells.apply(processingCell.stack());
        if (cell == null) {
            status = "invalid_cell";
            return;
        }
        List<OreProcessingBatch.Entry> entries = new ArrayList<>();
        for (AbsoluteMiningInventory.ExactEntry entry : cell.entries()) {
            ItemStack output = smeltingResult(entry.id());
            if (!output.m_41619_()) {
                entries.add(new OreProcessingBatch.Entry(entry.id(), output, smeltSettings.quote(entry.id(), budget)));
            }
        }
        OreProcessingBatch.Result result = OreProcessingBatch.processCell(cell, products, entries, terms, budget,
                request -> minimum(request, source.getAvailableOreProcessingEnergy()).deepCopy(),
                (cost, taken) -> {
                    ItemStack debited = cell.prepareDebit(taken);
                    if (debited.m_41619_() || cost.signum() > 0 && !source.consumeOreProcessingEnergy(cost)) {
                        return false;
                    }
                    processingCell.replace(debited);
                    return true;
                });
        if (result.processed().signum() <= 0) {
            status = "no_energy".equals(result.status()) ? "needs_energy" : result.status();
            return;
        }
        source.m_6596_();
        finishBatch(result.taken(), result.energyCost(), capacity, time);
    }

    /** Counts a committed automatic batch against the rules, the tick quota and the statistics. */
    private void finishBatch(Map<ResourceLocation, BigNumber> processed, BigNumber energy, BigNumber capacity,
                             long time) {
        BigNumber total = new BigNumber(0L);
        processed.forEach((id, amount) -> {
            smeltSettings.recordProcessed(id, amount);
            total.add(amount.deepCopy());
        });
        // A fractional measured batch cannot be held as whole quota; it is still processed.
        parallelQuota.consumeAutomatic(time, total, capacity, () -> { });
        recordStatistics(total, energy);
        status = "active";
        markExternalOutputChanged();
    }

    private void recordStatistics(BigNumber processed, BigNumber energy) {
        lastBatch = processed.deepCopy();
        lastEnergy = energy.deepCopy();
        totalProcessed = totalProcessed.deepCopy().add(processed.deepCopy());
    }

    // ---- products ----

    public AbsoluteMiningInventory getProductInventory() {
        return products;
    }

    /** Extract-only item view of the products, for neighbouring pipes and the capability. */
    public IItemHandler getOutputHandler() {
        return outputHandler;
    }

    /** Products changed outside the hub's own tick (ME export): save and refresh the grid storage. */
    public void markExternalOutputChanged() {
        m_6596_();
        refreshGridStorage();
    }

    /** Gives the player up to one stack of the product with the given item id. */
    public void extractProduct(ServerPlayer player, String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
        if (item == null || !canUse(player)) return;
        ItemStack stack = new ItemStack(item);
        long taken = products.extractItem(id, Math.min(64, stack.m_41741_()), false);
        if (taken <= 0L) return;
        stack.m_41764_((int) taken);
        player.m_150109_().m_36054_(stack);
        // What did not fit goes back into the ledger rather than onto the ground.
        if (!stack.m_41619_() && !products.restoreMeasured(id, true, BigNumber.valueOf(stack.m_41613_()))) {
            player.m_150109_().m_150079_(stack);
        }
        markExternalOutputChanged();
    }

    // ---- processing cell ----

    /** Moves one processing cell from the player's inventory slot into the hub. */
    public void insertProcessingCell(ServerPlayer player, int slot) {
        if (canUse(player) && processingCell.insertFrom(player.m_150109_(), slot,
                stack -> processingCells.apply(stack) != null)) {
            m_6596_();
        }
    }

    public void takeProcessingCell(ServerPlayer player) {
        if (!canUse(player) || processingCell.stack().m_41619_()) return;
        player.m_150109_().m_150079_(processingCell.remove());
        m_6596_();
    }

    // ---- smelt rules and upgrades ----

    /**
     * Sets the rule of one item, of every eligible item ("" value) or of the eligible items in an
     * item tag ("#namespace:path"). The slot is the mode index (OFF, ALL, LIMITED). Returns how many
     * rules were set.
     */
    public int configureSmelt(ServerPlayer player, String value, int slot, String limit) {
        OreProcessingSmeltSettings.Mode[] modes = OreProcessingSmeltSettings.Mode.values();
        if (!canUse(player) || slot < 0 || slot >= modes.length) return 0;
        Set<ResourceLocation> targets = new LinkedHashSet<>();
        if (value.isEmpty()) {
            targets.addAll(eligibleItems().keySet());
        } else if (value.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.m_135820_(value.substring(1));
            if (tagId == null) return 0;
            TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, tagId);
            for (ResourceLocation id : eligibleItems().keySet()) {
                Item item = BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
                if (item != null && new ItemStack(item).m_204117_(tag)) targets.add(id);
            }
        } else {
            ResourceLocation id = ResourceLocation.m_135820_(value);
            if (id == null || !eligibleItems().containsKey(id) && !smeltSettings.configuredItems().contains(id)) {
                return 0;
            }
            targets.add(id);
        }
        if (targets.isEmpty() || !smeltSettings.configure(targets, modes[slot], limit)) return 0;
        m_6596_();
        return targets.size();
    }

    public void resetSmeltCount(ServerPlayer player, String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id != null && canUse(player) && smeltSettings.reset(id)) m_6596_();
    }

    /**
     * "buy" purchases one replacement Qi point with processing energy (guarded by the purchase
     * revision the client saw); any other mode allocates upgrade points (OreProcessingUpgrades).
     */
    public void applyUpgrade(ServerPlayer player, String mode, long revision) {
        if (!canUse(player)) return;
        CosmicMiningHubBlockEntity source = findMiningSource();
        boolean changed;
        if ("buy".equals(mode)) {
            changed = source != null && upgrades.purchase(revision, source::consumeOreProcessingEnergy);
        } else {
            BigNumber stored = source == null ? new BigNumber(0L) : source.getAvailableOreProcessingEnergy();
            changed = upgrades.allocate(mode, spherePoints(), pendingInput(), stored, ENERGY_PER_INPUT);
        }
        if (changed) m_6596_();
    }

    /** Primordial Qi of the owner's sphere; none without an owner or a sphere. */
    private BigInteger spherePoints() {
        DysonSphereProgressSavedData data = f_58857_ == null || ownerUuid == null ? null
                : DysonSphereProgressSavedData.getExisting(f_58857_);
        DysonSphereStructure sphere = data == null ? null : data.getSphere(ownerUuid.toString());
        return sphere == null ? BigInteger.ZERO : sphere.getPrimordialQi();
    }

    /** Smeltable ids of the linked hub and the inserted cell, with the amounts held. */
    private Map<ResourceLocation, BigNumber> eligibleItems() {
        Map<ResourceLocation, BigNumber> result = new LinkedHashMap<>();
        CosmicMiningHubBlockEntity source = findMiningSource();
        if (source != null) {
            AbsoluteMiningInventory input = source.getAbsoluteMiningInventory();
            for (AbsoluteMiningInventory.ExactEntry entry : input.itemEntries()) {
                if (!smeltingResult(entry.id()).m_41619_()) {
                    result.merge(entry.id(), input.getItemAmount(entry.id()).deepCopy(), BigNumber::add);
                }
            }
        }
        OreProcessingCellInput cell = processingCell.stack().m_41619_() ? null
                : processingCells.apply(processingCell.stack());
        if (cell != null) {
            for (AbsoluteMiningInventory.ExactEntry entry : cell.entries()) {
                if (!smeltingResult(entry.id()).m_41619_()) result.putIfAbsent(entry.id(), new BigNumber(0L));
            }
        }
        return result;
    }

    /** What the current rules would let through, summed over the eligible items. */
    private BigNumber pendingInput() {
        BigNumber pending = new BigNumber(0L);
        eligibleItems().forEach((id, amount) -> pending.add(smeltSettings.quote(id, amount)));
        return pending;
    }

    /** Furnace result of one unit of the item, or the empty stack. */
    private ItemStack smeltingResult(ResourceLocation itemId) {
        Item item = f_58857_ == null ? null : BuiltInRegistries.f_257033_.m_6612_(itemId).orElse(null);
        if (item == null) return ItemStack.f_41583_;
        SimpleContainer container = new SimpleContainer(new ItemStack(item));
        return f_58857_.m_7465_().m_44015_(RecipeType.f_44108_, container, f_58857_)
                .map(recipe -> recipe.m_5874_(container, f_58857_.m_9598_()))
                .orElse(ItemStack.f_41583_);
    }

    // ---- ME cooking orders ----

    /** Identity of the parallel quota account; orders remember it to find this machine again. */
    public UUID cookingParallelAccountId() {
        return parallelQuota.identity();
    }

    /**
     * Prices cooking {@code input} here: the smelting or blasting recipe (the bound one when an id is
     * given), its output, the terms, and what input, energy, rule allowance and parallel quota are
     * available now. Null when the player may not use the hub, no mining hub is linked or no
     * cooking recipe accepts the input.
     */
    public CookingBatchState previewCookingBatch(Player player, Item input, ResourceLocation recipeId) {
        if (input == null || !canUse(player)) return null;
        CosmicMiningHubBlockEntity source = findMiningSource();
        CookingRecipe recipe = cookingRecipe(input, recipeId);
        if (source == null || recipe == null) return null;
        ItemStack output = recipe.value().m_5874_(new SimpleContainer(new ItemStack(input)), f_58857_.m_9598_());
        if (output.m_41619_()) return null;
        ResourceLocation inputId = BuiltInRegistries.f_257033_.m_7981_(input);
        AbsoluteMiningInventory inventory = source.getAbsoluteMiningInventory();
        OreProcessingBatchTerms terms = upgrades.terms(ENERGY_PER_INPUT);
        BigNumber available = inventory.getItemAmount(inputId).deepCopy();
        return new CookingBatchState(recipe, output, terms, available,
                source.getAvailableOreProcessingEnergy().deepCopy(), smeltSettings.quote(inputId, available),
                parallelQuota.remaining(f_58857_.m_46467_(), terms.parallelCapacity()), source, inventory,
                parallelQuota.identity());
    }

    /** Reserves parallel quota under a fresh id for a quoted batch; null when refused. */
    public UUID reserveCookingParallel(Player player, Item input, ResourceLocation recipeId, BigNumber operations) {
        CookingBatchState state = previewCookingBatch(player, input, recipeId);
        if (state == null) return null;
        return parallelQuota.reserve(f_58857_.m_46467_(), operations, state.terms().parallelCapacity(), this::m_6596_);
    }

    /** Reserves parallel quota under the order's id; repeating the same reservation succeeds. */
    public boolean reserveCookingParallel(UUID account, UUID reservation, Player player, Item input,
                                          ResourceLocation recipeId, BigNumber operations) {
        if (!cookingAccount(account)) return false;
        CookingBatchState state = previewCookingBatch(player, input, recipeId);
        return state != null && parallelQuota.reserve(reservation, f_58857_.m_46467_(), operations,
                state.terms().parallelCapacity(), this::m_6596_);
    }

    public OreProcessingParallelQuota.Receipt cookingParallelReceipt(UUID account, UUID reservation) {
        return cookingAccount(account) ? parallelQuota.receipt(reservation) : null;
    }

    /** keep true protects the receipt from pruning; false lets it go. */
    public boolean retainCookingParallel(UUID account, UUID reservation, boolean keep) {
        if (!cookingAccount(account)) return false;
        boolean done = keep ? parallelQuota.protect(reservation) : parallelQuota.release(reservation);
        if (done) m_6596_();
        return done;
    }

    public boolean refundCookingParallel(UUID account, UUID reservation) {
        return cookingAccount(account) && parallelQuota.refund(reservation, this::m_6596_);
    }

    /**
     * Completes the held quota as this tick's usage. The first completion also counts the input
     * against its smelt rule and in the statistics; a repeat changes nothing more.
     */
    public boolean completeCookingParallel(UUID account, UUID reservation, ResourceLocation input, BigNumber energy) {
        if (!cookingAccount(account) || f_58857_ == null) return false;
        OreProcessingParallelQuota.Receipt before = parallelQuota.receipt(reservation);
        if (!parallelQuota.complete(reservation, f_58857_.m_46467_(), this::m_6596_)) return false;
        if (before != null && before.phase() == OreProcessingParallelQuota.Phase.PENDING) {
            BigNumber amount = before.amount().toFluxValue();
            smeltSettings.recordProcessed(input, amount);
            recordStatistics(amount, energy);
        }
        return true;
    }

    /**
     * The mining hub's input inventory for an order, or null when the account is not this
     * machine's or the inventory identity changed since the order was made.
     */
    public OreProcessingInputInventory cookingInputInventory(UUID account, UUID inputIdentity,
                                                             CosmicMiningHubBlockEntity hub) {
        if (!cookingAccount(account) || hub == null || hub.m_58901_() || inputIdentity == null) return null;
        AbsoluteMiningInventory inventory = hub.getAbsoluteMiningInventory();
        return inventory != null && inputIdentity.equals(inventory.processingInputIdentity()) ? inventory : null;
    }

    public boolean retainCookingInput(UUID account, UUID inputIdentity, UUID transaction,
                                      CosmicMiningHubBlockEntity hub, boolean keep) {
        OreProcessingInputInventory inventory = cookingInputInventory(account, inputIdentity, hub);
        return inventory != null && inventory.retainProcessingInput(transaction, keep);
    }

    /** Debits, refunds or completes the order's input exactly once in the mining hub's journal. */
    public boolean applyCookingInput(UUID account, UUID inputIdentity, UUID transaction,
                                     CosmicMiningHubBlockEntity hub, ResourceLocation input, BigNumber amount,
                                     OreProcessingInputTransactions.Action action) {
        OreProcessingInputInventory inventory = cookingInputInventory(account, inputIdentity, hub);
        if (inventory == null || !inventory.applyProcessingInput(transaction, input, amount, action)) return false;
        hub.m_6596_();
        return true;
    }

    private boolean cookingAccount(UUID account) {
        return account != null && account.equals(parallelQuota.identity()) && f_58857_ != null && !m_58901_();
    }

    /** The bound recipe when an id is given (smelting or blasting, accepting the input), else smelting. */
    private CookingRecipe cookingRecipe(Item input, ResourceLocation recipeId) {
        if (f_58857_ == null) return null;
        SimpleContainer container = new SimpleContainer(new ItemStack(input));
        if (recipeId == null) {
            return f_58857_.m_7465_().m_44015_(RecipeType.f_44108_, container, f_58857_)
                    .map(recipe -> new CookingRecipe(recipe.m_6423_(), recipe)).orElse(null);
        }
        return f_58857_.m_7465_().m_44043_(recipeId)
                .filter(recipe -> recipe instanceof AbstractCookingRecipe
                        && (recipe.m_6671_() == RecipeType.f_44108_ || recipe.m_6671_() == RecipeType.f_44109_))
                .map(recipe -> (AbstractCookingRecipe) recipe)
                .filter(recipe -> recipe.m_5818_(container, f_58857_))
                .map(recipe -> new CookingRecipe(recipeId, recipe)).orElse(null);
    }

    // ---- snapshot ----

    public void openGui(ServerPlayer player) {
        sendSnapshot(player, 0L, -1);
    }

    /** Sends the hub's state; requestId lets the screen match the reply to its request. */
    public void sendSnapshot(ServerPlayer player, long requestId, int bulkChanged) {
        if (canUse(player)) DysonCubeProject.sendTo(createSnapshot(requestId, bulkChanged), player);
    }

    ClientboundOpenOreProcessingHubPacket createSnapshot(long requestId, int bulkChanged) {
        CosmicMiningHubBlockEntity source = findMiningSource();
        OreProcessingBatchTerms terms = upgrades.terms(ENERGY_PER_INPUT);
        BigNumber energy = source == null ? new BigNumber(0L) : source.getAvailableOreProcessingEnergy();
        BigNumber cost = upgrades.purchaseCost();
        ClientboundOpenOreProcessingHubPacket packet = new ClientboundOpenOreProcessingHubPacket();
        packet.blockPos = f_58858_.m_121878_();
        packet.requestId = requestId;
        packet.bulkChanged = bulkChanged;
        packet.status = status;
        packet.linked = source != null;
        packet.parallelLevel = terms.parallelLevel().toString();
        packet.outputLevel = terms.outputLevel().toString();
        packet.energyLevel = terms.energyLevel().toString();
        packet.parallelCapacity = NumberUtils.getCompactBigNumber(terms.parallelCapacity());
        packet.outputMultiplier = NumberUtils.getCompactBigNumber(OreProcessingMath.outputMultiplier(terms.outputLevel()));
        packet.energyPerInput = NumberUtils.getCompactBigNumber(terms.energyCost(new BigNumber(1L)));
        packet.upgradePoints = upgrades.remaining(spherePoints()).toString();
        packet.purchasedPoints = upgrades.purchased().toString();
        packet.purchaseCost = NumberUtils.getCompactBigNumber(cost);
        packet.purchaseRevision = upgrades.purchaseRevision();
        packet.purchaseAffordable = source != null && energy.compareTo(cost) >= 0;
        packet.availableEnergy = NumberUtils.getCompactBigNumber(energy);
        packet.pending = NumberUtils.getCompactBigNumber(pendingInput());
        packet.lastBatch = NumberUtils.getCompactBigNumber(lastBatch);
        packet.lastEnergy = NumberUtils.getCompactBigNumber(lastEnergy);
        packet.totalProcessed = NumberUtils.getCompactBigNumber(totalProcessed);
        packet.rules = ruleRows();
        packet.products = productRows();
        packet.processingCell = processingCell.stack().m_41619_() ? new CompoundTag()
                : processingCell.stack().m_41739_(new CompoundTag());
        return packet;
    }

    /** One row per eligible or configured item: id, stock and describe() ("MODE,limit,processed"). */
    private CompoundTag ruleRows() {
        Map<ResourceLocation, BigNumber> eligible = eligibleItems();
        Set<ResourceLocation> ids = new TreeSet<>(Comparator.comparing(ResourceLocation::toString));
        ids.addAll(eligible.keySet());
        ids.addAll(smeltSettings.configuredItems());
        ListTag rows = new ListTag();
        for (ResourceLocation id : ids) {
            if (rows.size() >= SNAPSHOT_LIMIT) break;
            CompoundTag row = new CompoundTag();
            row.m_128359_("id", id.toString());
            row.m_128359_("stock", NumberUtils.getCompactBigNumber(eligible.getOrDefault(id, new BigNumber(0L))));
            row.m_128359_("rule", smeltSettings.describe(id));
            rows.add(row);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("rows", rows);
        tag.m_128405_("count", ids.size());
        return tag;
    }

    private CompoundTag productRows() {
        ListTag rows = new ListTag();
        List<AbsoluteMiningInventory.ExactEntry> entries = products.itemEntries();
        for (AbsoluteMiningInventory.ExactEntry entry : entries) {
            if (rows.size() >= SNAPSHOT_LIMIT) break;
            CompoundTag row = new CompoundTag();
            row.m_128359_("id", entry.id().toString());
            row.m_128359_("amount", NumberUtils.getCompactBigNumber(products.getItemAmount(entry.id())));
            rows.add(row);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("rows", rows);
        tag.m_128405_("count", entries.size());
        return tag;
    }

    // ---- saving ----

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (ownerUuid != null) tag.m_128362_("ownerUuid", ownerUuid);
        upgrades.save(tag);
        tag.m_128365_("smeltSettings", smeltSettings.save());
        tag.m_128365_("products", products.save());
        processingCell.save(tag, f_58857_ == null ? null : f_58857_.m_9598_());
        parallelQuota.write(tag);
        tag.m_128365_("lastBatch", lastBatch.toTag());
        tag.m_128365_("lastEnergy", lastEnergy.toTag());
        tag.m_128365_("totalProcessed", totalProcessed.toTag());
        if (legacyExportSettings != null) tag.m_128365_("ae2ExportSettings", legacyExportSettings.save());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        ownerUuid = tag.m_128403_("ownerUuid") ? tag.m_128342_("ownerUuid") : null;
        upgrades.load(tag);
        smeltSettings.load(tag.m_128469_("smeltSettings"));
        products.load(tag.m_128469_("products"));
        processingCell.load(tag, f_58857_ == null ? null : f_58857_.m_9598_());
        parallelQuota = OreProcessingParallelQuota.read(tag);
        lastBatch = BigNumberNbt.read(tag, "lastBatch", new BigNumber(0L));
        lastEnergy = BigNumberNbt.read(tag, "lastEnergy", new BigNumber(0L));
        totalProcessed = BigNumberNbt.read(tag, "totalProcessed", new BigNumber(0L));
        legacyExportSettings = null;
        if (tag.m_128425_("ae2ExportSettings", Tag.TAG_COMPOUND)) {
            legacyExportSettings = new OreProcessingExportSettings();
            try {
                legacyExportSettings.load(tag.m_128469_("ae2ExportSettings"));
            } catch (RuntimeException invalid) {
                legacyExportSettings = null;
            }
        }
        sourceCache.invalidate();
    }

    /** Ties return the first argument; callers copy before changing the result. */
    private static BigNumber minimum(BigNumber first, BigNumber second) {
        return first.compareTo(second) <= 0 ? first : second;
    }

    /** One planned input of a batch: the ore id, the exact amount taken and the smelting result per unit. */
    public record PlanEntry(ResourceLocation inputId, BigNumber inputAmount, ItemStack output) {
    }

    /** A cooking recipe with its id (the 1.20.1 recipe carries its id itself). */
    public record CookingRecipe(ResourceLocation id, AbstractCookingRecipe value) {
    }

    /**
     * Everything an ME cooking quote rests on, taken at one moment. {@link #matches} tells whether a
     * fresh preview still gives the same figures from the same source.
     */
    public record CookingBatchState(CookingRecipe recipe, ItemStack output, OreProcessingBatchTerms terms,
                                    BigNumber available, BigNumber energy, BigNumber permitted,
                                    BigNumber parallelAvailable, CosmicMiningHubBlockEntity source,
                                    OreProcessingInputInventory inventory, UUID parallelAccount) {
        public boolean matches(CookingBatchState other) {
            return other != null && recipe.id().equals(other.recipe.id()) && recipe.value() == other.recipe.value()
                    && ItemStack.m_41728_(output, other.output) && terms.equals(other.terms)
                    && available.compareTo(other.available) == 0 && energy.compareTo(other.energy) == 0
                    && permitted.compareTo(other.permitted) == 0
                    && parallelAvailable.compareTo(other.parallelAvailable) == 0
                    && source == other.source && inventory == other.inventory
                    && Objects.equals(parallelAccount, other.parallelAccount);
        }
    }

    /**
     * Slots are the products in ledger order, each shown as at most one stack. Insertion is refused;
     * extraction takes from the ledger.
     */
    private final class OutputHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return products.itemEntries().size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            ResourceLocation id = productAt(slot);
            Item item = id == null ? null : BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
            if (item == null) return ItemStack.f_41583_;
            ItemStack stack = new ItemStack(item);
            long shown = products.extractItem(id, stack.m_41741_(), true);
            if (shown <= 0L) return ItemStack.f_41583_;
            stack.m_41764_((int) shown);
            return stack;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ResourceLocation id = productAt(slot);
            Item item = id == null || amount <= 0 ? null : BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
            if (item == null) return ItemStack.f_41583_;
            ItemStack stack = new ItemStack(item);
            long taken = products.extractItem(id, Math.min(amount, stack.m_41741_()), simulate);
            if (taken <= 0L) return ItemStack.f_41583_;
            stack.m_41764_((int) taken);
            if (!simulate) markExternalOutputChanged();
            return stack;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        private ResourceLocation productAt(int slot) {
            List<AbsoluteMiningInventory.ExactEntry> entries = products.itemEntries();
            return slot < 0 || slot >= entries.size() ? null : entries.get(slot).id();
        }
    }
}
