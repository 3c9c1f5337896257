/*
 * Runs a processing hub in two modes that share one eight-slot inventory, an RF buffer fed in EU
 * through the BigNumber energy interface, and two input and two output fluid tanks. In manual
 * mode, items in the input slots are resolved into a recipe plan that advances one tick at a time.
 * Energy is checked before every tick but deducted only when the plan completes. When the input
 * slots are empty, the hub processes the linked mining hub's stored items in BigInteger-sized
 * batches instead. The products of those batches go into a warehouse, are staged into output slots
 * flagged in a bitmask, and are pushed into neighbouring inventories every fifth tick. Smelt
 * rules, upgrades, the warehouse, the job and its progress are all written to and read back from
 * NBT.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import com.buuz135.dysoncubeproject.Config;
import com.tortevio.dysoncubeprojectaddon.mining.CosmicMiningHubTile;
import com.tortevio.dysoncubeprojectaddon.mining.MiningOutputTransfer;
import com.tortevio.dysoncubeprojectaddon.mining.MiningProcessingConnection;
import com.tortevio.dysoncubeprojectaddon.world.HubOwnershipSavedData;

import cpw.mods.fml.common.registry.GameRegistry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidHandler;
import net.minecraftforge.oredict.OreDictionary;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

/**
 * Through the sided inventory, the bottom face (side 0) exposes only the output slots and every
 * other face exposes only the input slots. Energy can only be received, never extracted. Fluids
 * fill the input tanks from any face except the bottom, while draining reads the output tanks from
 * the bottom, or the input tanks from the top only while paused.
 */
public class OreProcessingHubTile extends TileEntity implements ISidedInventory, IBigNumberEnergyStorage, IFluidHandler {
    static final int INPUT = 0;
    static final int PRODUCT = 1;
    /**
     * The input and output slot numbers interleave in the inventory array. Position i in each
     * array forms one row, as inputSlot(row) and outputSlot(row) show, and a plan's
     * remainingItems[i] is written back to INPUT_SLOTS[i].
     */
    private static final int[] INPUT_SLOTS = {0, 2, 3, 4};
    private static final int[] OUTPUT_SLOTS = {1, 5, 6, 7};
    static final int INPUT_COUNT = INPUT_SLOTS.length;
    static final int OUTPUT_COUNT = OUTPUT_SLOTS.length;
    static final int FLUID_INPUT_COUNT = 2;
    static final int FLUID_OUTPUT_COUNT = 2;
    static final int TANK_CAPACITY_MB = 64_000;
    static final int RF_PER_INPUT = 12_000;
    /**
     * 12,000 RF times four inputs times 16 gives a buffer of 768,000 RF, and no plan costing more
     * than this is ever accepted.
     */
    static final int CAPACITY_RF = RF_PER_INPUT * INPUT_COUNT * 16;
    /**
     * Used for recipe resolution only when the tile has no world; otherwise the world's own random
     * is used.
     */
    private static final Random OFFLINE_RANDOM = new Random();

    /**
     * Each constant carries a translation suffix for display. status() reports PAUSED whenever the
     * hub is not running, whatever value is stored here.
     */
    enum Status {
        PAUSED("paused"),
        EMPTY("empty"),
        NO_RECIPE("no_recipe"),
        OUTPUT_FULL("output_full"),
        NEEDS_ENERGY("needs_energy"),
        ACTIVE("active"),
        RULE_BLOCKED("rule_blocked"),
        UNSUPPORTED("unsupported");
        final String translation;

        Status(String translation) {
            this.translation = translation;
        }
    }

    /**
     * The recipe strategy behind manual processing. The public constructor binds it to
     * OreProcessingRecipeResolver::resolve, and the package-private constructor accepts any other
     * implementation. Unless overridden, supportsItem delegates to the resolver's static check.
     */
    interface RecipeSource {
        OreProcessingRecipeResolver.Result resolve(ItemStack[] inputs, FluidStack[] fluids, Random random, int rfPerEu, OreProcessingSmeltSettings rules);

        default boolean supportsItem(String itemId, ItemStack[] inputs, FluidStack[] fluids, int rfPerEu) {
            return OreProcessingRecipeResolver.supportsItem(itemId, inputs, fluids, rfPerEu);
        }
    }

    /**
     * Indexed directly by slot number, from 0 to 7, and reached through both the INPUT_SLOTS and
     * OUTPUT_SLOTS tables.
     */
    private final ItemStack[] inventory = new ItemStack[INPUT_COUNT + OUTPUT_COUNT];
    /**
     * fillTanks keeps each tank at or below TANK_CAPACITY_MB, and readTanks drops any saved tank
     * that is out of that range.
     */
    private final FluidStack[] inputFluids = new FluidStack[FLUID_INPUT_COUNT];
    private final FluidStack[] outputFluids = new FluidStack[FLUID_OUTPUT_COUNT];
    private final OreProcessingSmeltSettings smeltRules = new OreProcessingSmeltSettings();
    private final LinkedProcessingUpgrades upgrades = new LinkedProcessingUpgrades();
    private final LinkedProcessingProducts products = new LinkedProcessingProducts();
    private final RecipeSource recipeSource;
    private UUID owner;
    private boolean running;
    private int energyRf;
    /**
     * The manual recipe currently in progress, or null while idle. Any change to the inputs that
     * the plan no longer matches throws it away, together with its progress.
     */
    private OreProcessingRecipePlan job;
    // linkedOutputSlots is a bitmask of output slots holding products staged from the linked warehouse
    private int progress, retryTicks, deliveryTicks, linkedOutputSlots;
    /**
     * Figures shown in the linked view. The last batch and its cost are reset on load, while the
     * running total is saved as two's-complement bytes.
     */
    private BigInteger lastLinkedBatch = BigInteger.ZERO, lastLinkedCost = BigInteger.ZERO, totalLinkedProcessed = BigInteger.ZERO;
    private Status status = Status.EMPTY;

    public OreProcessingHubTile() {
        this(OreProcessingRecipeResolver::resolve);
    }

    OreProcessingHubTile(RecipeSource recipeSource) {
        this.recipeSource = recipeSource;
    }

    /**
     * Runs once per tick. Nothing at all happens unless the ownership registry activates this hub
     * for its owner. Products are delivered every fifth tick and staged on every tick, and both
     * happen even while the hub is paused. Any occupied input slot puts the hub in manual mode,
     * which takes priority; otherwise the hub processes linked items.
     */
    @Override
    public void func_145845_h() {
        if (!HubOwnershipSavedData.activate("ore_processing_hub", owner, this)) return;
        if (++deliveryTicks >= 5) { deliveryTicks = 0; deliverLinkedProducts(); }
        stageLinkedProducts();
        if (!running) return;
        boolean manual = false;
        for (int slot : INPUT_SLOTS) if (inventory[slot] != null) { manual = true; break; }
        if (manual) { processOne(); return; }
        // Every input slot is empty at this point, so a leftover manual plan could never match
        // again. Clearing it resets progress before linked processing begins.
        if (job != null) clearJob();
        CosmicMiningHubTile mining = findMiningSource();
        if (mining == null) status = Status.EMPTY; else processLinked(mining);
    }

    /**
     * Re-checks activation, so any path that looks up the mining source fails with null when
     * another hub holds the owner's slot.
     */
    CosmicMiningHubTile findMiningSource() {
        return HubOwnershipSavedData.activate("ore_processing_hub", owner, this) ? MiningProcessingConnection.findSource(this, owner) : null;
    }

    void releaseOwnership() { HubOwnershipSavedData.release("ore_processing_hub", owner, this); }

    /**
     * Plans and commits a single linked batch. Each mining item is probed with a one-item dry-run
     * extract, mapped to its rule id, and capped by the rule quote. The upgrades then limit how
     * many inputs run in parallel and how many the energy can afford. Nothing changes on the
     * mining hub until every product fits in the warehouse and the full energy cost has been
     * quoted.
     */
    private void processLinked(CosmicMiningHubTile source) {
        status = Status.EMPTY;
        // Staged inputs with a cooking result are pulled back into the mining inventory first, so
        // the amounts read below include them.
        reclaimStagedInputs(source);
        List<LinkedInput> inputs = new ArrayList<>();
        Map<String, BigInteger> planned = new LinkedHashMap<>();
        BigInteger requested = BigInteger.ZERO;
        for (String id : source.miningInventory().itemIds()) {
            ItemStack probe = source.miningInventory().extractItem(id, 1, true);
            if (probe == null) continue;
            String rule = itemId(probe);
            // Several mining ids can share one rule id. used holds the amount already planned for
            // that rule, so the quote is asked for the combined amount. For example, if a rule
            // allows 100 and a first id planned 70, a second id holding 50 gets available 120, a
            // quote of 100 and canBatch 30.
            BigInteger used = planned.getOrDefault(rule, BigInteger.ZERO);
            BigInteger available = source.miningInventory().wholeItemAmount(id).add(used);
            BigInteger canBatch = smeltRules.quote(rule, available).subtract(used);
            // RULE_BLOCKED is set only while the status is still EMPTY, and it is left in place if
            // the loop later finds nothing else to process.
            if (canBatch.signum() <= 0) { if (status == Status.EMPTY) status = Status.RULE_BLOCKED; continue; }
            ItemStack output = OreProcessingRecipeResolver.linkedCookingResult(probe);
            // Items without a cooking result are skipped silently and leave the status unchanged.
            if (output == null) continue;
            inputs.add(new LinkedInput(id, rule, new LinkedProcessingProducts.Key(output), output.field_77994_a, canBatch));
            planned.put(rule, used.add(canBatch));
            requested = requested.add(canBatch);
        }
        // Returns with the status still EMPTY or RULE_BLOCKED.
        if (inputs.isEmpty()) return;
        UUID energyOwner = source.oreProcessingInventoryIdentity();
        // First the parallel limit is applied to the requested count. The energy cost of that
        // count is then quoted, and maximumInput turns the energy that can be drawn back into a
        // number of inputs no greater than the affordable count.
        BigInteger affordable = upgrades.parallelLimit(requested);
        BigInteger energyCap = source.quoteProcessingEnergy(owner, energyOwner, upgrades.energyCost(affordable, RF_PER_INPUT));
        BigInteger remaining = upgrades.maximumInput(energyCap, RF_PER_INPUT, affordable);
        if (remaining.signum() == 0) { status = Status.NEEDS_ENERGY; return; }
        BigInteger total = remaining;
        Map<LinkedProcessingProducts.Key, BigInteger> generated = new LinkedHashMap<>();
        Map<String, BigInteger> processedByRule = new LinkedHashMap<>();
        Map<String, BigInteger> debits = new LinkedHashMap<>();
        // The input budget goes to the inputs in mining inventory order: each one takes as much as
        // remains, until the budget runs out.
        for (LinkedInput input : inputs) {
            if (remaining.signum() == 0) break;
            BigInteger amount = remaining.min(input.amount);
            BigInteger output = upgrades.output(amount, input.outputPerInput);
            // A null output returns before anything has been debited, drawn or added, leaving the
            // status at OUTPUT_FULL.
            if (output == null) { status = Status.OUTPUT_FULL; return; }
            generated.merge(input.output, output, BigInteger::add);
            processedByRule.merge(input.rule, amount, BigInteger::add);
            debits.put(input.key, amount);
            remaining = remaining.subtract(amount);
        }
        // Every product total is checked against warehouse capacity before any side effect, so a
        // batch is either committed in full or not at all.
        for (Map.Entry<LinkedProcessingProducts.Key, BigInteger> entry : generated.entrySet()) if (!products.canAdd(entry.getKey(), entry.getValue())) { status = Status.OUTPUT_FULL; return; }
        // The cost is re-quoted for the total actually assigned, which can be less than the cap
        // quoted earlier.
        BigInteger rf = upgrades.energyCost(total, RF_PER_INPUT);
        if (!source.quoteProcessingEnergy(owner, energyOwner, rf).equals(rf)) { status = Status.NEEDS_ENERGY; return; }
        // Inputs are debited before energy is drawn, so a failed draw can be undone by the same
        // call with the restore flag set to true. Products are added only after both steps
        // succeed.
        if (!source.changeAutomaticProcessingInputs(owner, energyOwner, debits, false)) { status = Status.EMPTY; return; }
        if (!source.drawProcessingEnergy(owner, energyOwner, rf)) { source.changeAutomaticProcessingInputs(owner, energyOwner, debits, true); status = Status.NEEDS_ENERGY; return; }
        generated.forEach(products::add);
        smeltRules.recordProcessed(processedByRule);
        lastLinkedBatch = total;
        lastLinkedCost = rf;
        totalLinkedProcessed = totalLinkedProcessed.add(total);
        // Stages part of the new products into the output slots straight away instead of waiting
        // for the next tick.
        stageLinkedProducts();
        status = Status.ACTIVE;
        func_70296_d();
    }

    /**
     * Reports only the warehouse amount; product already staged in output slots is not counted.
     */
    BigInteger storedProduct(ItemStack output) { return products.amount(new LinkedProcessingProducts.Key(output)); }

    /**
     * Allocates upgrade points using the Qi points currently reported by the mining hub. It fails
     * when no linked source exists.
     */
    boolean allocateLinkedUpgrade(int index, boolean all) {
        CosmicMiningHubTile source = findMiningSource();
        if (source == null || !upgrades.allocate(index,
            source.processingQiPoints(owner, source.oreProcessingInventoryIdentity()), all)) return false;
        func_70296_d();
        return true;
    }

    /**
     * The caller must pass the purchase count it saw. A request made with an outdated count is
     * refused, so sending the same request twice buys at most one point. The purchase cost is
     * drawn from the mining hub's processing energy before the point is recorded.
     */
    boolean buyLinkedPoint(BigInteger expectedQiPoints) {
        if (!upgrades.purchased().equals(expectedQiPoints)) return false;
        CosmicMiningHubTile source = findMiningSource();
        BigInteger price = upgrades.purchaseCost();
        if (source == null || price == null
            || !source.drawProcessingEnergy(owner,
                source.oreProcessingInventoryIdentity(), price)) return false;
        upgrades.purchase();
        func_70296_d();
        return true;
    }

    /**
     * Applies a single action from the linked view and returns the full state needed to redraw it.
     * If there is no mining source, the result is an empty compound without the Linked flag.
     * Pending is the sum of each stored item's rule quote, recomputed after a rule change so that
     * it reflects the new rules.
     */
    NBTTagCompound linkedRequest(EntityPlayer player, OreProcessingNetwork.LinkedRequest request) {
        CosmicMiningHubTile source = findMiningSource();
        NBTTagCompound response = new NBTTagCompound();
        if (source == null) return response;
        reclaimStagedInputs(source);
        UUID energyOwner = source.oreProcessingInventoryIdentity();
        BigInteger qi = source.processingQiPoints(owner, energyOwner);
        Map<String, BigInteger> storedItems = linkedSmeltable(source);
        BigInteger storedTotal = storedItems.entrySet().stream()
            .map(entry -> smeltRules.quote(entry.getKey(), entry.getValue()))
            .reduce(BigInteger.ZERO, BigInteger::add);
        boolean changed = true;
        // BUY goes ahead only when the value sent, as decimal text, equals the current purchase
        // count.
        if (request.action == OreProcessingNetwork.LinkedRequest.BUY) {
            changed = request.value.equals(upgrades.purchased().toString())
                && buyLinkedPoint(upgrades.purchased());
        } else if (request.action == OreProcessingNetwork.LinkedRequest.ALLOCATE || request.action == OreProcessingNetwork.LinkedRequest.MAXIMIZE) {
            changed = upgrades.allocate(request.option, qi, request.action == OreProcessingNetwork.LinkedRequest.MAXIMIZE);
            if (changed) func_70296_d();
        } else if (request.action == OreProcessingNetwork.LinkedRequest.EVENLY) {
            changed = upgrades.allocateEvenly(qi);
            if (changed) func_70296_d();
        } else if (request.action == OreProcessingNetwork.LinkedRequest.SMART) {
            // Smart allocation is given the stored total together with how much of that total's
            // energy cost the mining hub can currently supply.
            BigInteger affordable = source.quoteProcessingEnergy(owner, energyOwner,
                storedTotal.multiply(BigInteger.valueOf(RF_PER_INPUT)));
            changed = upgrades.allocateSmartly(qi, storedTotal, affordable, RF_PER_INPUT);
            if (changed) func_70296_d();
        } else if (request.action == OreProcessingNetwork.LinkedRequest.SET_RULE || request.action == OreProcessingNetwork.LinkedRequest.SET_ALL || request.action == OreProcessingNetwork.LinkedRequest.SET_CATEGORY) {
            // The option is used as an index into Mode values. An index out of range changes
            // nothing and reports zero changed rules.
            int changedRules = request.option < OreProcessingSmeltSettings.Mode.values().length
                ? setLinkedRules(source, request, storedItems,
                OreProcessingSmeltSettings.Mode.values()[request.option]) : 0;
            changed = changedRules > 0;
            if (request.action != 6) response.func_74768_a("BulkChanged", changedRules);
            if (changed) {
                // Any mode other than OFF also starts the hub, so the new rules take effect
                // without a separate toggle.
                if (request.option != OreProcessingSmeltSettings.Mode.OFF.ordinal()) setRunning(true);
                func_70296_d();
                storedTotal = storedItems.entrySet().stream()
                    .map(entry -> smeltRules.quote(entry.getKey(), entry.getValue()))
                    .reduce(BigInteger.ZERO, BigInteger::add);
            }
        } else if (request.action == OreProcessingNetwork.LinkedRequest.TAKE_PRODUCT) changed = takeLinkedProduct(player, request.selection);
        else if (request.action == OreProcessingNetwork.LinkedRequest.RESET_RULE) changed = resetRule(request.selection);

        BigInteger price = upgrades.purchaseCost();
        BigInteger allocated = upgrades.allocated();
        response.func_74757_a("Linked", true);
        response.func_74757_a("Accepted", changed);
        response.func_74757_a("Affordable", price != null && source.quoteProcessingEnergy(
            owner, energyOwner, price).equals(price));
        response.func_74778_a("Purchased", displayCount(upgrades.purchased()));
        // When there is no purchase cost, Cost falls back to a text built from eight times the
        // purchased count; for example, three purchases give "1E24".
        response.func_74778_a("Cost", price == null
            ? "1E" + upgrades.purchased().multiply(BigInteger.valueOf(8)) : displayCount(price));
        // Qi shows the points left after allocation, never below zero. Spare is the part of
        // upgrades.available(qi) above that figure, also clamped at zero.
        BigInteger remainingQi = qi.subtract(allocated).max(BigInteger.ZERO);
        response.func_74778_a("Qi", displayCount(remainingQi));
        response.func_74778_a("Spare", displayCount(upgrades.available(qi).subtract(remainingQi).max(BigInteger.ZERO)));
        // Three upgrade indexes are reported. Power is built the same way as the fallback cost, so
        // level 2 shows as "1E16".
        for (int index = 0; index < 3; index++) {
            response.func_74778_a("Level" + index, displayCount(upgrades.level(index)));
            response.func_74778_a("Power" + index, "1E" + displayCount(
                upgrades.level(index).multiply(BigInteger.valueOf(8))));
        }
        response.func_74778_a("Pending", displayCount(storedTotal));
        response.func_74778_a("Batch", displayCount(lastLinkedBatch));
        response.func_74778_a("Energy", displayCount(lastLinkedCost));
        response.func_74778_a("TotalProcessed", displayCount(totalLinkedProcessed));
        populateLinkedItems(response, storedItems, request.ruleOffset);
        populateLinkedProducts(response, request.productRow);
        return response;
    }

    /**
     * Asks the mining hub to return staged processing inputs, limited to stacks that have a linked
     * cooking result.
     */
    private void reclaimStagedInputs(CosmicMiningHubTile source) {
        source.reclaimStagedProcessingInputs(owner, source.oreProcessingInventoryIdentity(),
            stack -> OreProcessingRecipeResolver.linkedCookingResult(stack) != null);
    }

    private Map<String, BigInteger> linkedSmeltable(CosmicMiningHubTile source) {
        return linkedSmeltable(source, stack -> true);
    }

    /**
     * Totals the whole stored amount for each rule id across every mining id that passes the
     * predicate and has a cooking result. An id whose dry-run probe yields nothing gives a null
     * rule and is skipped.
     */
    private Map<String, BigInteger> linkedSmeltable(CosmicMiningHubTile source, java.util.function.Predicate<ItemStack> categoryMatches) {
        Map<String, BigInteger> result = new LinkedHashMap<>();
        for (String id : source.miningInventory().itemIds()) {
            ItemStack probe = source.miningInventory().extractItem(id, 1, true);
            String rule = itemId(probe);
            if (rule != null && categoryMatches.test(probe)
                && OreProcessingRecipeResolver.linkedCookingResult(probe) != null) {
                result.merge(rule, source.miningInventory().wholeItemAmount(id), BigInteger::add);
            }
        }
        return result;
    }

    /**
     * Returns how many rules were changed. SET_RULE affects only an id that is currently stored
     * and eligible. SET_ALL affects every eligible id. SET_CATEGORY needs a non-blank category and
     * affects every stored smeltable item in it. A false result from configureAll counts as zero.
     */
    private int setLinkedRules(CosmicMiningHubTile source, OreProcessingNetwork.LinkedRequest request,
        Map<String, BigInteger> eligible, OreProcessingSmeltSettings.Mode mode) {
        if (request.action == OreProcessingNetwork.LinkedRequest.SET_RULE) {
            return eligible.containsKey(request.selection)
                && smeltRules.configure(request.selection, mode, request.value) ? 1 : 0;
        }
        String category = request.action == OreProcessingNetwork.LinkedRequest.SET_CATEGORY
            ? request.selection.trim() : "";
        if (request.action == OreProcessingNetwork.LinkedRequest.SET_CATEGORY && category.isEmpty()) return 0;
        java.util.Set<String> targets = category.isEmpty() ? eligible.keySet()
            : linkedSmeltable(source, stack -> inSmeltingCategory(stack, category)).keySet();
        return smeltRules.configureAll(targets, mode, request.value) ? targets.size() : 0;
    }

    /**
     * Matches a category either against an ore dictionary name exactly, or as a "c:" or "forge:"
     * tag path. For example, "#c:ores/iron" loses the '#', gives the path "ores/iron", and matches
     * the name "oreIron". Other namespaces give an empty path and can only match exactly.
     */
    private static boolean inSmeltingCategory(ItemStack stack, String rawCategory) {
        String category = rawCategory.startsWith("#") ? rawCategory.substring(1) : rawCategory;
        String path = category.startsWith("c:") || category.startsWith("forge:")
            ? category.substring(category.indexOf(':') + 1) : "";
        for (int dictionaryId : OreDictionary.getOreIDs(stack)) {
            String name = OreDictionary.getOreName(dictionaryId);
            if (name.equals(category)
                || matchesOreDictionaryTag(name, path, "ores", "ore")
                || matchesOreDictionaryTag(name, path, "raw_materials", "rawMaterial")
                || matchesOreDictionaryTag(name, path, "raw_materials", "rawOre")) return true;
        }
        return false;
    }

    /**
     * The name has to be the prefix followed directly by an uppercase letter, so "ore" does not
     * match "orchid" or "ore" alone. A path equal to the bare category matches every material.
     * Otherwise camel case is turned into snake case, so "oreNetherQuartz" must have the path
     * "ores/nether_quartz".
     */
    private static boolean matchesOreDictionaryTag(String name, String path,
        String categoryPath, String prefix) {
        if (!name.startsWith(prefix) || name.length() == prefix.length()
            || !Character.isUpperCase(name.charAt(prefix.length()))) return false;
        if (path.equals(categoryPath)) return true;
        String materialPath = name.substring(prefix.length())
            .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
            .toLowerCase(java.util.Locale.ROOT);
        return path.equals(categoryPath + "/" + materialPath);
    }

    /**
     * Rows come from a sorted union of the eligible ids and the ids that already have rules, so a
     * configured item stays listed after its stock runs out. The offset is clamped to the last
     * valid offset. Ids without a rule show mode 0, an empty limit and zero processed. Count
     * reports the full list size for paging.
     */
    private void populateLinkedItems(NBTTagCompound response, Map<String, BigInteger> eligible, int requestedOffset) {
        java.util.Set<String> keys = new java.util.TreeSet<>(eligible.keySet());
        keys.addAll(smeltRules.configuredItems());
        int offset = Math.min(OreProcessingNetwork.LinkedRequest.lastRuleOffset(keys.size()), requestedOffset);
        NBTTagList rows = new NBTTagList();
        Iterator<String> iterator = keys.iterator();
        for (int skip = 0; skip < offset; skip++) iterator.next();
        while (rows.func_74745_c() < OreProcessingNetwork.LinkedRequest.RULE_VISIBLE_ROWS && iterator.hasNext()) {
            String id = iterator.next();
            OreProcessingSmeltSettings.Rule rule = smeltRules.rule(id);
            NBTTagCompound row = new NBTTagCompound();
            row.func_74778_a("Id", id);
            row.func_74768_a("Mode", rule == null ? 0 : rule.mode.ordinal());
            row.func_74778_a("Limit", rule == null ? "" : rule.limitText);
            row.func_74778_a("Processed", rule == null ? "0" : displayCount(rule.processed));
            rows.func_74742_a(row);
        }
        response.func_74782_a("Rows", rows);
        response.func_74768_a("Count", keys.size());
    }

    /**
     * Only output slots flagged as linked count here, so manual outputs never appear among linked
     * products. Staged slot stacks and warehouse amounts are merged per key.
     */
    private Map<LinkedProcessingProducts.Key, BigInteger> linkedProductBalances() {
        Map<LinkedProcessingProducts.Key, BigInteger> balances = new LinkedHashMap<>();
        for (int slot : OUTPUT_SLOTS) {
            ItemStack output = inventory[slot];
            if (output != null && isLinkedOutput(slot)) balances.merge(new LinkedProcessingProducts.Key(output), BigInteger.valueOf(output.field_77994_a), BigInteger::add);
        }
        for (LinkedProcessingProducts.Key key : products.keys()) balances.merge(key, products.amount(key), BigInteger::add);
        return balances;
    }

    /**
     * Clamps the requested row and skips row times PRODUCT_COLUMNS entries, then sends at most 32
     * entries. StoredProducts still sums every entry, including the skipped ones.
     */
    private void populateLinkedProducts(NBTTagCompound response, int requestedRow) {
        Map<LinkedProcessingProducts.Key, BigInteger> totals = linkedProductBalances();
        int rows = OreProcessingNetwork.LinkedRequest.totalProductRows(totals.size());
        int row = Math.min(requestedRow, OreProcessingNetwork.LinkedRequest.lastProductRow(rows));
        int index = 0, first = row * OreProcessingNetwork.LinkedRequest.PRODUCT_COLUMNS;
        BigInteger stored = BigInteger.ZERO;
        NBTTagList list = new NBTTagList();
        for (Map.Entry<LinkedProcessingProducts.Key, BigInteger> entry : totals.entrySet()) {
            stored = stored.add(entry.getValue());
            if (index++ < first || list.func_74745_c() >= 32) continue;
            LinkedProcessingProducts.Key key = entry.getKey();
            ItemStack icon = key.stack.func_77946_l();
            // The icon's NBT tag is removed before it is sent, but the Key string still contains
            // the tag's hash, so variants that look the same can be told apart.
            icon.func_77982_d(null);
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74782_a("Stack", icon.func_77955_b(new NBTTagCompound()));
            tag.func_74778_a("Key", productIdentifier(key));
            tag.func_74778_a("Amount", displayCount(entry.getValue()));
            list.func_74742_a(tag);
        }
        response.func_74782_a("Products", list);
        response.func_74768_a("ProductRow", row);
        response.func_74768_a("ProductRows", rows);
        response.func_74778_a("StoredProducts", displayCount(stored));
    }

    /**
     * Visits warehouse keys first and then every occupied output slot, linked or manual, each in
     * its own call. The same item can therefore be reported more than once. Slot stacks are passed
     * as copies of size 1 together with their real count.
     */
    public void visitStoredProducts(java.util.function.BiConsumer<ItemStack, BigInteger> visitor) {
        for (LinkedProcessingProducts.Key key : products.keys()) visitor.accept(key.stack.func_77946_l(), products.amount(key));
        for (int slot : OUTPUT_SLOTS) {
            ItemStack output = inventory[slot];
            if (output != null && output.field_77994_a > 0) {
                ItemStack stored = output.func_77946_l();
                stored.field_77994_a = 1;
                visitor.accept(stored, BigInteger.valueOf(output.field_77994_a));
            }
        }
    }

    /**
     * Takes from the warehouse first and then from any matching output slot, in slot order, until
     * the amount is met. With commit false, the slots are counted but not emptied. Nothing is
     * taken on the client or from an invalidated tile.
     */
    public long takeStoredProducts(ItemStack template, long amount, boolean commit) {
        if (amount <= 0 || !serverSide() || func_145837_r()) return 0;
        LinkedProcessingProducts.Key key = new LinkedProcessingProducts.Key(template);
        long taken = products.withdraw(key, amount, commit);
        for (int slot : OUTPUT_SLOTS) {
            ItemStack output = inventory[slot];
            if (taken == amount) break;
            if (output == null || !key.matches(output)) continue;
            int part = (int) Math.min(amount - taken, output.field_77994_a);
            if (part > 0) {
                if (commit) func_70298_a(slot, part);
                taken += part;
            }
        }
        if (commit && taken > 0) func_70296_d();
        return taken;
    }

    public boolean canExportTo(CosmicMiningHubTile mining) {
        return mining != null && findMiningSource() == mining;
    }

    /**
     * Debits the warehouse first, up to the amount asked for, and then takes the rest from the
     * output slots. Since the warehouse balance for this key is already used up at that point, the
     * inner withdraw finds nothing more and only the slots add to the total. The remainder is
     * clamped to Long.MAX_VALUE before conversion.
     */
    public BigInteger reserveProduct(ItemStack template, BigInteger amount) {
        if (amount.signum() <= 0 || !serverSide() || func_145837_r()) return BigInteger.ZERO;
        LinkedProcessingProducts.Key key = new LinkedProcessingProducts.Key(template);
        BigInteger warehouse = products.amount(key).min(amount);
        if (warehouse.signum() > 0) products.debit(key, warehouse);
        long fromSlots = takeStoredProducts(template,
            amount.subtract(warehouse).min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact(), true);
        BigInteger taken = warehouse.add(BigInteger.valueOf(fromSlots));
        if (taken.signum() > 0) func_70296_d();
        return taken;
    }

    /**
     * Refunds always go to the warehouse, even if the product was taken from a slot; staging can
     * later move it back.
     */
    public void refundProduct(ItemStack template, BigInteger amount) {
        if (amount.signum() <= 0) return;
        products.add(new LinkedProcessingProducts.Key(template), amount);
        func_70296_d();
    }

    /**
     * Gives the player at most one stack of the product. The product is chosen by its identifier
     * string, and if two keys share the same identifier the request is refused. The amount
     * inserted is measured from what is left of the offered stack. Those items are taken from the
     * warehouse first, and any shortfall comes from linked output slots. For example, with 40
     * inserted and 10 in the warehouse, 30 are removed from the slots.
     */
    private boolean takeLinkedProduct(EntityPlayer player, String productKey) {
        LinkedProcessingProducts.Key match = null;
        BigInteger available = BigInteger.ZERO;
        for (Map.Entry<LinkedProcessingProducts.Key, BigInteger> entry : linkedProductBalances().entrySet()) {
            if (!productIdentifier(entry.getKey()).equals(productKey)) continue;
            if (match != null) return false;
            match = entry.getKey();
            available = entry.getValue();
        }
        if (match == null) return false;
        ItemStack stack = match.stack.func_77946_l();
        int requested = available.min(BigInteger.valueOf(Math.min(64, stack.func_77976_d()))).intValueExact();
        stack.field_77994_a = requested;
        player.field_71071_by.func_70441_a(stack);
        int inserted = requested - stack.field_77994_a;
        if (inserted <= 0) return false;

        ItemStack remainder = products.take(match, inserted);
        int remaining = inserted - (remainder == null ? 0 : remainder.field_77994_a);
        for (int slot : OUTPUT_SLOTS) {
            ItemStack output = inventory[slot];
            if (remaining <= 0) break;
            if (output != null && isLinkedOutput(slot) && match.matches(output)) {
                int removed = Math.min(remaining, output.field_77994_a);
                func_70298_a(slot, removed);
                remaining -= removed;
            }
        }
        func_70296_d();
        return true;
    }

    /**
     * The format is numeric item id, then "@" and the damage, then "#" and the tag's hash code, or
     * 0 when the stack has no tag.
     */
    private static String productIdentifier(LinkedProcessingProducts.Key key) {
        ItemStack stack = key.stack;
        return Item.func_150891_b(stack.func_77973_b()) + "@" + stack.func_77960_j() + "#"
            + (stack.func_77942_o() ? stack.func_77978_p().hashCode() : 0);
    }

    // Very long numbers are shortened to scientific notation
    private static String displayCount(BigInteger value) {
        // Counts of up to 256 digits are returned unchanged. Longer ones keep the first digit, the
        // next six digits truncated rather than rounded, and an exponent of the digit count minus
        // one. A 300-digit value starting 1234567 becomes "1.234567E299".
        String digits = value.toString();
        if (digits.length() <= 256) return digits;
        return digits.substring(0, 1) + "." + digits.substring(1, 7) + "E" + (digits.length() - 1);
    }

    /**
     * Moves warehouse stock into output slots that are empty, or that are linked and already hold
     * the same item, filling each up to the smaller of 64 and the item's maximum stack size. Slots
     * filled this way are flagged as linked. Occupied manual slots are never used.
     */
    private void stageLinkedProducts() {
        for (LinkedProcessingProducts.Key key : products.keys()) {
            for (int slot : OUTPUT_SLOTS) {
                ItemStack output = inventory[slot];
                if (output != null && (!isLinkedOutput(slot) || !key.matches(output))) continue;
                int requested = Math.min(func_70297_j_(), key.stack.func_77976_d());
                if (output != null) requested -= output.field_77994_a;
                ItemStack extracted = products.take(key, requested);
                if (extracted == null) continue;
                if (output == null) inventory[slot] = extracted;
                else output.field_77994_a += extracted.field_77994_a;
                linkedOutputSlots |= 1 << slot;
                func_70296_d();
            }
        }
    }

    /**
     * Only linked slot stacks and the warehouse are pushed, never manual outputs. For each loaded
     * neighbour that is an inventory, slot stacks go first. After them, each warehouse key is
     * offered as one stack, capped at Integer.MAX_VALUE. The offer is re-read from the warehouse
     * for every neighbour, so a later neighbour only sees what is left.
     */
    private void deliverLinkedProducts() {
        if (field_145850_b == null) return;
        List<LinkedProcessingProducts.Key> stored = products.keys();
        if (stored.isEmpty() && linkedOutputSlots == 0) return;
        for (ForgeDirection direction : ForgeDirection.VALID_DIRECTIONS) {
            int x = field_145851_c + direction.offsetX, y = field_145848_d + direction.offsetY, z = field_145849_e + direction.offsetZ;
            if (!field_145850_b.func_72899_e(x, y, z)) continue;
            TileEntity tile = field_145850_b.func_147438_o(x, y, z);
            if (!(tile instanceof IInventory) || tile == this || tile.func_145837_r()) continue;
            IInventory inventory = (IInventory) tile;
            // The insert is told the neighbour's own face that touches this hub, which is the
            // opposite of the direction used to find it.
            ForgeDirection entered = direction.getOpposite();
            for (int slot : OUTPUT_SLOTS) {
                ItemStack output = this.inventory[slot];
                if (output == null || !isLinkedOutput(slot)) continue;
                int moved = MiningOutputTransfer.insert(inventory, output, entered);
                if (moved > 0) func_70298_a(slot, moved);
            }
            for (LinkedProcessingProducts.Key key : stored) {
                ItemStack offer = key.stack.func_77946_l();
                offer.field_77994_a = products.amount(key).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValueExact();
                if (offer.field_77994_a == 0) continue;
                int moved = MiningOutputTransfer.insert(inventory, offer, entered);
                if (moved > 0) {
                    products.take(key, moved);
                    func_70296_d();
                }
            }
        }
    }

    private boolean isLinkedOutput(int slot) {
        return (linkedOutputSlots & 1 << slot) != 0;
    }

    /**
     * One planned linked input. key is the mining inventory id to debit, rule is the smelt rule id
     * it counts against, and amount is how many of it the batch will process.
     */
    private static final class LinkedInput {
        final String key, rule;
        final LinkedProcessingProducts.Key output;
        final int outputPerInput;
        final BigInteger amount;

        LinkedInput(String key, String rule, LinkedProcessingProducts.Key output, int outputPerInput, BigInteger amount) {
            this.key = key;
            this.rule = rule;
            this.output = output;
            this.outputPerInput = outputPerInput;
            this.amount = amount;
        }
    }

    /**
     * Advances manual processing by one tick and returns true only on the tick a plan completes. A
     * failed resolve waits 19 ticks before the next attempt, unless something marks the tile
     * changed first. Energy for the whole plan has to be present on every tick but is deducted
     * only at completion. The plan is checked against the rules on every tick, so changing a rule
     * can pause a plan partway through.
     */
    boolean processOne() {
        if (!running) {
            status = Status.PAUSED;
            return false;
        }
        ItemStack[] inputs = inputItems();
        // The plan is compared against copies of the current slots and tanks, so an inserted or
        // removed item drops both the plan and its progress.
        if (job != null && !job.matches(inputs, inputFluids)) clearJob();
        if (job == null) {
            if (Arrays.stream(inputs).noneMatch(item -> item != null)) {
                status = Status.EMPTY;
                return false;
            }
            if (retryTicks > 0) {
                retryTicks--;
                return false;
            }
            Random random = field_145850_b == null ? OFFLINE_RANDOM : field_145850_b.field_73012_v;
            OreProcessingRecipeResolver.Result result = recipeSource.resolve(inputs, inputFluids, random, rfPerEu(), smeltRules);
            if (result.plan == null) {
                status = result.state == OreProcessingRecipeResolver.State.UNSUPPORTED ? Status.UNSUPPORTED
                    : result.state == OreProcessingRecipeResolver.State.RULE_BLOCKED ? Status.RULE_BLOCKED : Status.NO_RECIPE;
                retryTicks = 19;
                return false;
            }
            job = result.plan;
            // Plans that are invalid, cost more than the whole buffer, or do not match the inputs
            // they were built from are rejected. A cost above capacity could never be paid.
            if (!job.valid() || job.energyRf > CAPACITY_RF || !job.matches(inputs, inputFluids)) {
                job = null;
                status = Status.UNSUPPORTED;
                retryTicks = 19;
                return false;
            }
            func_70296_d();
        }
        if (!smeltRules.allows(job.processedItems)) {
            status = Status.RULE_BLOCKED;
            return false;
        }

        ItemStack[] nextItems = null;
        FluidStack[] nextFluids = null;
        // Output room is checked on the first tick and again on the last tick. For a duration of
        // 200, that means at progress 0 and at 199, which is the tick that completes the plan. The
        // arrays built on the last tick are the ones written back, so completion never uses null
        // arrays.
        if (progress == 0 || progress >= job.duration - 1) {
            nextItems = outputItems();
            nextFluids = copyFluids(outputFluids);
            if (!placeItems(nextItems, job.itemOutputs) || !placeFluids(nextFluids, job.fluidOutputs)) {
                status = Status.OUTPUT_FULL;
                return false;
            }
        }
        // The check is against the full plan cost, so the plan stalls without progress until the
        // buffer holds all of it.
        if (energyRf < job.energyRf) {
            status = Status.NEEDS_ENERGY;
            return false;
        }

        status = Status.ACTIVE;
        if (++progress < job.duration) {
            func_70296_d();
            return false;
        }

        for (int i = 0; i < INPUT_COUNT; i++) inventory[INPUT_SLOTS[i]] = copy(job.remainingItems[i]);
        for (int i = 0; i < OUTPUT_COUNT; i++) {
            // A slot whose stack changes loses its linked flag. Merged manual output therefore
            // stops being delivered or shown as a linked product.
            if (!ItemStack.func_77989_b(inventory[OUTPUT_SLOTS[i]], nextItems[i])) linkedOutputSlots &= ~(1 << OUTPUT_SLOTS[i]);
            inventory[OUTPUT_SLOTS[i]] = nextItems[i];
        }
        System.arraycopy(job.remainingFluids, 0, inputFluids, 0, FLUID_INPUT_COUNT);
        System.arraycopy(nextFluids, 0, outputFluids, 0, FLUID_OUTPUT_COUNT);
        energyRf -= job.energyRf;
        smeltRules.recordProcessed(job.processedItems);
        clearJob();
        return true;
    }

    /**
     * Also marks the tile changed, which resets retryTicks so that a new plan can be resolved on
     * the next tick.
     */
    private void clearJob() {
        job = null;
        progress = 0;
        func_70296_d();
    }

    /**
     * Changes the given array in place, so callers pass copies and can discard them when the
     * result is false. Stacks with the same item, damage and tags are topped up to the smaller of
     * 64 and the maximum stack size first, and the rest goes into empty slots. For example, 100
     * items with 50 already in a slot become 64, then 64 in a new slot, then 22 in another.
     */
    private static boolean placeItems(ItemStack[] slots, ItemStack[] outputs) {
        for (ItemStack output : outputs) {
            if (output == null) continue;
            int remaining = output.field_77994_a;
            int limit = Math.min(64, output.func_77976_d());
            for (int i = 0; i < slots.length && remaining > 0; i++) {
                ItemStack stack = slots[i];
                if (stack == null || !stack.func_77969_a(output) || !ItemStack.func_77970_a(stack, output)) continue;
                int moved = Math.min(remaining, Math.max(0, limit - stack.field_77994_a));
                stack.field_77994_a += moved;
                remaining -= moved;
            }
            for (int i = 0; i < slots.length && remaining > 0; i++) {
                if (slots[i] != null) continue;
                slots[i] = output.func_77946_l();
                slots[i].field_77994_a = Math.min(remaining, limit);
                remaining -= slots[i].field_77994_a;
            }
            if (remaining > 0) return false;
        }
        return true;
    }

    /**
     * Every fluid output has to be placed in full, or the whole placement fails.
     */
    private static boolean placeFluids(FluidStack[] slots, FluidStack[] outputs) {
        for (FluidStack output : outputs) {
            if (output != null && fillTanks(slots, output) != output.amount) return false;
        }
        return true;
    }

    /**
     * Tops up tanks holding the same fluid to capacity first, then fills empty tanks, and returns
     * the amount placed. Existing tank objects are changed in place, which is why simulations work
     * on copies. 70,000 mB into two empty tanks becomes 64,000 and 6,000.
     */
    private static int fillTanks(FluidStack[] tanks, FluidStack source) {
        int remaining = source.amount;
        for (FluidStack tank : tanks) {
            if (remaining <= 0) break;
            if (tank == null || !tank.isFluidEqual(source)) continue;
            int moved = Math.min(remaining, TANK_CAPACITY_MB - tank.amount);
            tank.amount += moved;
            remaining -= moved;
        }
        for (int i = 0; i < tanks.length && remaining > 0; i++) {
            if (tanks[i] != null) continue;
            int moved = Math.min(remaining, TANK_CAPACITY_MB);
            tanks[i] = new FluidStack(source, moved);
            remaining -= moved;
        }
        return source.amount - remaining;
    }

    /**
     * Looks up the vanilla furnace result for the stack.
     */
    static ItemStack smeltingResult(ItemStack input) {
        return input == null ? null : FurnaceRecipes.func_77602_a().func_151395_a(input);
    }

    /**
     * The rule id is the registry identifier, with "@" and the damage added only when the item has
     * subtypes and a non-zero damage, as in "modid:name@3". Items that are not registered give
     * null.
     */
    static String itemId(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return null;
        GameRegistry.UniqueIdentifier identifier = GameRegistry.findUniqueIdentifierFor(stack.func_77973_b());
        if (identifier == null) return null;
        int metadata = stack.func_77981_g() ? stack.func_77960_j() : 0;
        return metadata == 0 ? identifier.toString() : identifier + "@" + metadata;
    }

    boolean configureRule(String itemId, OreProcessingSmeltSettings.Mode mode, String limitText) {
        if (!canConfigureRule(itemId) || !smeltRules.configure(itemId, mode, limitText)) return false;
        func_70296_d();
        return true;
    }

    boolean resetRule(String itemId) {
        if (!smeltRules.reset(itemId)) return false;
        func_70296_d();
        return true;
    }

    /**
     * Ids longer than the length limit are rejected. An id that already has a rule can always be
     * edited. Otherwise the item has to be in an input slot with a furnace result, or the recipe
     * source has to accept it.
     */
    private boolean canConfigureRule(String itemId) {
        if (itemId == null || itemId.length() > OreProcessingSmeltSettings.MAX_ID_LENGTH) return false;
        if (smeltRules.rule(itemId) != null) return true;
        ItemStack[] inputs = inputItems();
        for (ItemStack input : inputs) if (itemId.equals(itemId(input)) && hasSmeltingResult(input)) return true;
        return recipeSource.supportsItem(itemId, inputs, inputFluids, rfPerEu());
    }

    private static boolean hasSmeltingResult(ItemStack stack) {
        ItemStack output = smeltingResult(stack);
        return output != null && output.field_77994_a > 0;
    }

    OreProcessingSmeltSettings.Rule rule(String itemId) { return smeltRules.rule(itemId); }
    Status status() { return running ? status : Status.PAUSED; }

    /**
     * An unowned hub is claimed by the first player whose activation succeeds. Players other than
     * the owner are always refused, and the activation is retried for the owner.
     */
    boolean claim(EntityPlayer player) {
        if (player == null) return false;
        if (owner != null && !owner.equals(player.func_110124_au())) return false;
        if (!HubOwnershipSavedData.activate("ore_processing_hub", player.func_110124_au(), this)) return false;
        if (owner == null) { owner = player.func_110124_au(); func_70296_d(); }
        return true;
    }

    /**
     * An unowned hub is open to every player.
     */
    boolean canAccess(EntityPlayer player) {
        return player != null && (owner == null || owner.equals(player.func_110124_au()));
    }

    boolean isRunning() { return running; }
    /**
     * Switching the running state resets the status to EMPTY until the next tick sets it again.
     */
    void setRunning(boolean running) { if (this.running != running) { this.running = running; status = Status.EMPTY; func_70296_d(); } }
    /**
     * Every change mark also clears the retry delay, so any inventory, fluid or setting change
     * lets the hub re-resolve a recipe at once.
     */
    @Override public void func_70296_d() { retryTicks = 0; super.func_70296_d(); }
    int energyRf() { return energyRf; }
    int progress() { return progress; }
    int duration() { return job == null ? 0 : job.duration; }
    static int capacityRf() { return CAPACITY_RF; }
    static int rfPerEu() { return Config.rfPerEu; }
    static int inputSlot(int row) { return INPUT_SLOTS[row]; }
    static int outputSlot(int row) { return OUTPUT_SLOTS[row]; }
    int fluidAmount(boolean input, int index) { FluidStack stack = (input ? inputFluids : outputFluids)[index]; return stack == null ? 0 : stack.amount; }
    int fluidId(boolean input, int index) { FluidStack stack = (input ? inputFluids : outputFluids)[index]; return stack == null ? -1 : stack.getFluidID(); }

    /**
     * Amounts are in EU. The free room is converted to EU by whole division, the offer is quoted
     * up to that many units, and the accepted units are stored as RF. With a rate of 4 and 10 RF
     * free, 2 EU are accepted and 8 RF stored. Calling super when marking the change leaves
     * retryTicks alone.
     */
    @Override
    public BigNumber receiveEnergy(BigNumber amount, boolean simulate) {
        if (!canReceive() || amount == null || amount.signum() <= 0) return BigNumber.valueOf(0);
        int rate = rfPerEu();
        long eu = amount.quoteChunk((CAPACITY_RF - energyRf) / rate);
        if (eu > 0 && !simulate) {
            energyRf += (int) (eu * rate);
            super.func_70296_d();
        }
        return BigNumber.valueOf(eu);
    }

    @Override public BigNumber extractEnergy(BigNumber maximum, boolean simulate) { return BigNumber.valueOf(0); }
    /**
     * Reports whole EU, rounded down, and 0 when the rate is not positive. canReceive also rejects
     * a non-positive rate, which keeps the division in receiveEnergy valid.
     */
    @Override public BigNumber getEnergyStored() { int rate = rfPerEu(); return BigNumber.valueOf(rate <= 0 ? 0 : energyRf / rate); }
    @Override public boolean canExtract() { return false; }
    @Override public boolean canReceive() { return rfPerEu() > 0 && serverSide(); }

    /**
     * A simulated fill runs on copied tanks. A real fill that adds fluid while a plan exists
     * discards that plan, which is only possible while paused, since canFill otherwise requires
     * there to be no plan.
     */
    @Override
    public int fill(ForgeDirection from, FluidStack resource, boolean doFill) {
        if (resource == null || resource.amount <= 0 || !canFill(from, resource.getFluid())) return 0;
        FluidStack[] tanks = doFill ? inputFluids : copyFluids(inputFluids);
        int moved = fillTanks(tanks, resource);
        if (moved > 0 && doFill) {
            if (job != null) clearJob(); else func_70296_d();
        }
        return moved;
    }

    /**
     * Drains from the first tank on that face that holds the requested fluid.
     */
    public FluidStack drain(ForgeDirection from, FluidStack resource, boolean doDrain) {
        if (resource == null || resource.amount <= 0 || !canDrain(from, resource.getFluid())) return null;
        FluidStack[] tanks = tanksOnSide(from);
        for (int i = 0; i < tanks.length; i++) {
            FluidStack tank = tanks[i];
            if (tank != null && tank.isFluidEqual(resource)) return drainTank(tanks, i, resource.amount, doDrain);
        }
        return null;
    }

    /**
     * Drains from the first non-empty tank on that face, whatever fluid it holds.
     */
    public FluidStack drain(ForgeDirection from, int maxDrain, boolean doDrain) {
        if (maxDrain <= 0 || !canDrain(from, null)) return null;
        FluidStack[] tanks = tanksOnSide(from);
        for (int i = 0; i < tanks.length; i++) if (tanks[i] != null) return drainTank(tanks, i, maxDrain, doDrain);
        return null;
    }

    /**
     * A tank drained to zero becomes null. Draining an input tank while a plan exists discards the
     * plan.
     */
    private FluidStack drainTank(FluidStack[] tanks, int index, int requested, boolean doDrain) {
        FluidStack stack = tanks[index];
        int moved = Math.min(requested, stack.amount);
        FluidStack drained = new FluidStack(stack, moved);
        if (doDrain) {
            stack.amount -= moved;
            if (stack.amount == 0) tanks[index] = null;
            if (tanks == inputFluids && job != null) clearJob(); else func_70296_d();
        }
        return drained;
    }

    @Override public boolean canFill(ForgeDirection from, Fluid fluid) { return from != ForgeDirection.DOWN && serverSide() && fluid != null && (job == null || !running); }
    /**
     * On the server, the bottom face always gives access to the output tanks, and the top face
     * gives access to the input tanks only while paused. Other faces never drain. A tank holding
     * the requested fluid, or any fluid when the request is null, must also be present.
     */
    public boolean canDrain(ForgeDirection from, Fluid fluid) {
        if (!serverSide() || from != ForgeDirection.DOWN && (from != ForgeDirection.UP || running)) return false;
        for (FluidStack stack : tanksOnSide(from)) if (stack != null && (fluid == null || fluid == stack.getFluid())) return true;
        return false;
    }
    public FluidTankInfo[] getTankInfo(ForgeDirection from) {
        FluidStack[] tanks = tanksOnSide(from);
        FluidTankInfo[] info = new FluidTankInfo[tanks.length];
        // The contents are copied so that callers cannot change the live tanks through the info.
        for (int i = 0; i < info.length; i++) info[i] = new FluidTankInfo(tanks[i] == null ? null : tanks[i].copy(), TANK_CAPACITY_MB);
        return info;
    }
    /**
     * The bottom face maps to the output tanks and every other face to the input tanks, including
     * UNKNOWN.
     */
    private FluidStack[] tanksOnSide(ForgeDirection from) { return from == ForgeDirection.DOWN ? outputFluids : inputFluids; }
    /**
     * A tile with no world counts as server side.
     */
    private boolean serverSide() { return field_145850_b == null || !field_145850_b.field_72995_K; }

    @Override public int func_70302_i_() { return inventory.length; }
    @Override public ItemStack func_70301_a(int slot) { return inventory[slot]; }
    /**
     * Removing the whole stack clears the slot's linked flag, while a partial split keeps it.
     */
    @Override public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = inventory[slot];
        if (stack == null || amount <= 0) return null;
        ItemStack result = stack.field_77994_a <= amount ? stack : stack.func_77979_a(amount);
        if (result == stack) { inventory[slot] = null; linkedOutputSlots &= ~(1 << slot); }
        func_70296_d();
        return result;
    }
    @Override public ItemStack func_70304_b(int slot) { ItemStack stack = inventory[slot]; inventory[slot] = null; linkedOutputSlots &= ~(1 << slot); if (stack != null) func_70296_d(); return stack; }
    /**
     * Any direct slot write clears the linked flag and clamps the stack to the smaller of 64 and
     * its maximum stack size.
     */
    @Override public void func_70299_a(int slot, ItemStack stack) { inventory[slot] = stack; linkedOutputSlots &= ~(1 << slot); if (stack != null) stack.field_77994_a = Math.min(stack.field_77994_a, Math.min(64, stack.func_77976_d())); func_70296_d(); }
    @Override public String func_145825_b() { return "tile.dysoncubeproject_addon.ore_processing_hub.name"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public int func_70297_j_() { return 64; }
    /**
     * The player must be in the same world, the tile must still be at its position, and the player
     * must be within a squared distance of 64. The owner check applies only on the server.
     */
    @Override public boolean func_70300_a(EntityPlayer player) {
        return player != null && field_145850_b != null && player.field_70170_p == field_145850_b && !func_145837_r()
            && OreProcessingModule.tileAt(field_145850_b, field_145851_c, field_145848_d, field_145849_e) == this
            && (field_145850_b.field_72995_K || canAccess(player))
            && player.func_70092_e(field_145851_c + 0.5D, field_145848_d + 0.5D, field_145849_e + 0.5D) <= 64.0D;
    }
    @Override public void func_70295_k_() {}
    @Override public void func_70305_f() {}

    @Override
    public boolean func_94041_b(int slot, ItemStack stack) {
        if (stack == null) return false;
        for (int input : INPUT_SLOTS) if (slot == input) return true;
        return false;
    }

    /**
     * The static arrays are cloned so that callers cannot change the slot layout.
     */
    @Override public int[] func_94128_d(int side) { return (side == 0 ? OUTPUT_SLOTS : INPUT_SLOTS).clone(); }
    /**
     * Automation can insert only into input slots, from any face except the bottom, and only when
     * no plan is in progress.
     */
    @Override public boolean func_102007_a(int slot, ItemStack stack, int side) { return side != 0 && job == null && func_94041_b(slot, stack); }
    /**
     * Any output slot can be extracted from the bottom face, whether it is linked or manual.
     */
    @Override public boolean func_102008_b(int slot, ItemStack stack, int side) {
        if (side != 0) return false;
        for (int output : OUTPUT_SLOTS) if (slot == output) return true;
        return false;
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        if (owner != null) { tag.func_74772_a("OwnerMost", owner.getMostSignificantBits()); tag.func_74772_a("OwnerLeast", owner.getLeastSignificantBits()); }
        tag.func_74757_a("Running", running);
        tag.func_74768_a("EnergyRF", energyRf);
        for (int i = 0; i < inventory.length; i++) if (inventory[i] != null) tag.func_74782_a("Slot" + i, inventory[i].func_77955_b(new NBTTagCompound()));
        writeTanks(tag, "FluidIn", inputFluids);
        writeTanks(tag, "FluidOut", outputFluids);
        tag.func_74782_a("SmeltSettings", smeltRules.save());
        tag.func_74782_a("LinkedUpgrades", upgrades.save());
        tag.func_74782_a("LinkedProducts", products.save());
        tag.func_74768_a("LinkedOutputSlots", linkedOutputSlots);
        tag.func_74773_a("TotalLinkedProcessed", totalLinkedProcessed.toByteArray());
        // The plan is saved together with its progress so that a partly finished plan can resume
        // after loading.
        if (job != null) tag.func_74782_a("Job", job.save(progress));
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        // Loaded values are sanitised. The energy is clamped to the buffer, stacks with a
        // non-positive size are dropped, and a negative total becomes zero. Linked flags are
        // restored only for occupied output slots.
        super.func_145839_a(tag);
        owner = tag.func_150297_b("OwnerMost", 99) && tag.func_150297_b("OwnerLeast", 99)
            ? new UUID(tag.func_74763_f("OwnerMost"), tag.func_74763_f("OwnerLeast")) : null;
        running = tag.func_74767_n("Running");
        energyRf = Math.max(0, Math.min(CAPACITY_RF, tag.func_74762_e("EnergyRF")));
        for (int i = 0; i < inventory.length; i++) {
            ItemStack stack = ItemStack.func_77949_a(tag.func_74775_l("Slot" + i));
            inventory[i] = stack == null || stack.field_77994_a <= 0 ? null : stack;
        }
        readTanks(tag, "FluidIn", inputFluids);
        readTanks(tag, "FluidOut", outputFluids);
        smeltRules.load(tag.func_74775_l("SmeltSettings"));
        upgrades.load(tag.func_74775_l("LinkedUpgrades"));
        products.load(tag.func_150295_c("LinkedProducts", 10));
        byte[] savedTotal = tag.func_74770_j("TotalLinkedProcessed");
        totalLinkedProcessed = savedTotal.length == 0 ? BigInteger.ZERO
            : new BigInteger(savedTotal).max(BigInteger.ZERO);
        lastLinkedBatch = lastLinkedCost = BigInteger.ZERO;
        linkedOutputSlots = 0;
        for (int slot : OUTPUT_SLOTS) {
            if (inventory[slot] != null && (tag.func_74762_e("LinkedOutputSlots") & (1 << slot)) != 0) linkedOutputSlots |= 1 << slot;
        }

        OreProcessingRecipePlan.Saved saved = tag.func_150297_b("Job", 10) ? OreProcessingRecipePlan.load(tag.func_74775_l("Job")) : null;
        // A saved plan resumes only if it still matches the loaded inputs and fits the energy
        // buffer; otherwise its progress is dropped as well.
        if (saved == null || saved.plan.energyRf > CAPACITY_RF || !saved.plan.matches(inputItems(), inputFluids)) {
            job = null;
            progress = 0;
        } else {
            job = saved.plan;
            progress = saved.progress;
        }
        status = running && job != null ? Status.ACTIVE : running ? Status.EMPTY : Status.PAUSED;
        retryTicks = 0;
    }

    /**
     * Tanks are saved under the name followed by the index, such as "FluidIn0", and empty tanks
     * are left out.
     */
    private static void writeTanks(NBTTagCompound tag, String name, FluidStack[] tanks) {
        for (int i = 0; i < tanks.length; i++) if (tanks[i] != null) tag.func_74782_a(name + i, tanks[i].writeToNBT(new NBTTagCompound()));
    }

    private static void readTanks(NBTTagCompound tag, String name, FluidStack[] tanks) {
        for (int i = 0; i < tanks.length; i++) {
            FluidStack stack = FluidStack.loadFluidStackFromNBT(tag.func_74775_l(name + i));
            tanks[i] = stack == null || stack.amount <= 0 || stack.amount > TANK_CAPACITY_MB ? null : stack;
        }
    }

    /**
     * Returns copies, so resolvers and plan matching cannot change the live stacks.
     */
    private ItemStack[] inputItems() { return itemsIn(INPUT_SLOTS); }
    private ItemStack[] outputItems() { return itemsIn(OUTPUT_SLOTS); }
    private ItemStack[] itemsIn(int[] slots) {
        ItemStack[] result = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) result[i] = copy(inventory[slots[i]]);
        return result;
    }
    private static ItemStack copy(ItemStack stack) { return stack == null ? null : stack.func_77946_l(); }
    private static FluidStack[] copyFluids(FluidStack[] tanks) {
        FluidStack[] result = new FluidStack[tanks.length];
        for (int i = 0; i < tanks.length; i++) result[i] = tanks[i] == null ? null : tanks[i].copy();
        return result;
    }
}
