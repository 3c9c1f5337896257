/*
 * Checks a player's request to craft an amount of an item through the workbench, plans it against
 * network stock and AE2 patterns, and can later recheck that the reviewed recipes still load.
 * evaluate validates the request, network state, permissions, power, and the presence of active
 * crafting and parallel units. It then collects stock and runs planNewOutput with a loader that
 * records every recipe it loads by id. The Evaluation it returns bundles a preview, a compiled
 * plan when the plan is complete, and the recipes that plan uses. checkReviewed compares that
 * approved set against a fresh load, and rejections come back as status strings.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.SecurityPermissions;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.security.ISecurityGrid;
import appeng.api.networking.security.PlayerSource;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.cache.NetworkMonitor;
import appeng.me.storage.NetworkInventoryHandler;
import appeng.util.item.AEItemStackType;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchQuantityInput;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CompiledWorkbenchPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingPlanSession;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.PlanningFallback;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchBatchPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchBatchPlanner;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchRecipe;

import cpw.mods.fml.common.FMLLog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.World;

import org.apache.logging.log4j.Level;

final class DysonWorkbenchPlanner {
    private DysonWorkbenchPlanner() {
    }

    /**
     * Returns only the preview part of evaluate.
     */
    static DysonWorkbenchPreview preview(IGridNode terminal, NetworkMonitor<IAEItemStack> monitor,
            PlayerSource source, DysonWorkbenchPreview.Query query) {
        return evaluate(terminal, monitor, source, query).preview;
    }

    /**
     * Checks run in order, and the first failure sets the status. "invalid" covers an unparsable,
     * non-whole or unresolvable request. "network" covers a missing terminal, source, world, grid
     * or cache, missing permissions, or the wrong monitor handler. "power" and "units" follow.
     */
    static Evaluation evaluate(IGridNode terminal, NetworkMonitor<IAEItemStack> monitor,
            PlayerSource source, DysonWorkbenchPreview.Query query) {
        IAEItemStack key = DysonWorkbenchItem.resolve(query.output);
        CraftingQuantity requested;
        try {
            requested = BatchQuantityInput.parse(query.amount);
        } catch (IllegalArgumentException invalidAmount) {
            return rejected(query, "invalid");
        }
        if (key == null || !requested.isWholeNumber())
            return rejected(query, "invalid");
        if (terminal == null || source == null)
            return rejected(query, "network");
        World world = terminal.getWorld();
        IGrid grid = terminal.getGrid();
        // A true field_72995_K on the world is rejected as "network", the same as a missing world
        // or grid.
        if (world == null || world.field_72995_K || grid == null)
            return rejected(query, "network");

        ISecurityGrid security = grid.getCache(ISecurityGrid.class);
        IEnergyGrid energy = grid.getCache(IEnergyGrid.class);
        ICraftingGrid crafting = grid.getCache(ICraftingGrid.class);
        // The player needs CRAFT, EXTRACT and INJECT permissions. The monitor's handler must be a
        // NetworkInventoryHandler, because its handlers are read for stock below.
        if (security == null || !security.hasPermission(source.player, SecurityPermissions.CRAFT)
                || !security.hasPermission(source.player, SecurityPermissions.EXTRACT)
                || !security.hasPermission(source.player, SecurityPermissions.INJECT)
                || crafting == null || monitor == null
                || !(monitor.getHandler() instanceof NetworkInventoryHandler)) {
            return rejected(query, "network");
        }
        // Planning needs a powered network and an active terminal.
        if (energy == null || !energy.isNetworkPowered() || !terminal.isActive())
            return rejected(query, "power");
        if (!hasUnits(grid))
            return rejected(query, "units");

        @SuppressWarnings("unchecked")
        NetworkInventoryHandler<IAEItemStack> network =
                (NetworkInventoryHandler<IAEItemStack>) monitor.getHandler();
        // Stock counts only the mounts that DysonWorkbenchExecution.canCheckpoint accepts for this
        // grid.
        Map<IAEItemStack, CraftingQuantity> stock = DysonWorkbenchStock.collect(
                AEItemStackType.ITEM_STACK_TYPE, network.getHandlers(), source,
                mount -> DysonWorkbenchExecution.canCheckpoint(grid, mount));
        // usedRecipes fills as the planner calls the loader, so it holds every candidate seen, not
        // only the ones chosen. A repeated id overwrites the earlier entry.
        Map<String, WorkbenchRecipe<IAEItemStack>> usedRecipes = new LinkedHashMap<>();
        try {
            WorkbenchBatchPlan<IAEItemStack> plan = planNewOutput(key, requested, stock,
                    output -> {
                        List<WorkbenchRecipe<IAEItemStack>> candidates =
                                DysonWorkbenchPatterns.load(crafting, output, world);
                        candidates.forEach(recipe -> usedRecipes.put(recipe.id(), recipe));
                        return candidates;
                    }, new CraftingPlanSession<>(4096, 25000000L));
            DysonWorkbenchPreview preview = DysonWorkbenchPreview.from(query, plan, stock, usedRecipes);
            // An incomplete plan still yields a preview, but it has no compiled plan and an empty
            // approved map.
            CompiledWorkbenchPlan<IAEItemStack> compiled =
                    plan.isComplete() ? CompiledWorkbenchPlan.from(plan) : null;
            // Only recipes the compiled plan operates on are approved. An id missing from
            // usedRecipes would store null, which matchesReviewedRecipes treats as a mismatch.
            Map<String, WorkbenchRecipe<IAEItemStack>> approved = new LinkedHashMap<>();
            if (compiled != null) {
                for (String id : compiled.recipeOperations().keySet())
                    approved.put(id, usedRecipes.get(id));
            }
            return new Evaluation(preview, compiled, approved);
        } catch (PlanningFallback unsupported) {
            FMLLog.log("DysonWorkbench", Level.DEBUG, "Planning stopped: %s",
                    unsupported.getMessage());
            String status = unsupported.reason() == PlanningFallback.Reason.TIME_BUDGET ? "busy" : "recipe";
            return rejected(query, status);
        } catch (ArithmeticException | IllegalArgumentException unsupported) {
            FMLLog.log("DysonWorkbench", Level.DEBUG, "Could not compile workbench plan: %s",
                    unsupported.getMessage());
            return rejected(query, "recipe");
        }
    }

    /**
     * A rejection carries only a status preview for the query's serial, no plan, and an empty
     * recipe map.
     */
    private static Evaluation rejected(DysonWorkbenchPreview.Query query, String status) {
        return new Evaluation(DysonWorkbenchPreview.status(query.serial, status),
                null, Collections.emptyMap());
    }

    /**
     * Result of evaluate. plan is null and recipes is empty unless a complete plan was compiled.
     */
    static final class Evaluation {
        final DysonWorkbenchPreview preview;
        final CompiledWorkbenchPlan<IAEItemStack> plan;
        final Map<String, WorkbenchRecipe<IAEItemStack>> recipes;

        Evaluation(DysonWorkbenchPreview preview, CompiledWorkbenchPlan<IAEItemStack> plan,
                Map<String, WorkbenchRecipe<IAEItemStack>> recipes) {
            this.preview = preview;
            this.plan = plan;
            this.recipes = recipes;
        }
    }

    /**
     * Copies available so the caller's map is left untouched, removes the target, and hands the
     * rest to a new WorkbenchBatchPlanner. For example, with 10 of the target in stock and 5
     * requested, the planner still plans all 5.
     */
    static WorkbenchBatchPlan<IAEItemStack> planNewOutput(IAEItemStack target,
            CraftingQuantity requested, Map<IAEItemStack, CraftingQuantity> available,
            Function<IAEItemStack, List<WorkbenchRecipe<IAEItemStack>>> loader,
            CraftingPlanSession<IAEItemStack> session) {
        Map<IAEItemStack, CraftingQuantity> ingredients = new LinkedHashMap<>(available);
        // Existing stock of the target itself is not counted toward the new output.
        ingredients.remove(target);
        return new WorkbenchBatchPlanner<>(loader).plan(target, requested, ingredients, session);
    }

    /**
     * Returns "" when the grid still has units and every reviewed recipe loads again unchanged.
     * Otherwise it returns "network", "units" or "recipe". Unlike evaluate, it does not check
     * power, permissions or stock.
     */
    static String checkReviewed(IGridNode terminal, Evaluation reviewed) {
        IGrid grid = terminal.getGrid();
        if (grid == null)
            return "network";
        if (!hasUnits(grid))
            return "units";
        ICraftingGrid crafting = grid.getCache(ICraftingGrid.class);
        if (crafting == null)
            return "network";
        if (!matchesReviewedRecipes(reviewed.recipes, output -> DysonWorkbenchPatterns.load(
                crafting, output, terminal.getWorld()))) {
            return "recipe";
        }
        return "";
    }

    /**
     * Loads candidates once per distinct output through computeIfAbsent, so approved recipes that
     * share an output reuse one load. Each approved recipe must match a current candidate on id,
     * output amount and inputs, and a null entry fails. An empty map passes.
     */
    static boolean matchesReviewedRecipes(Map<String, WorkbenchRecipe<IAEItemStack>> recipes,
            Function<IAEItemStack, List<WorkbenchRecipe<IAEItemStack>>> loader) {
        Map<IAEItemStack, List<WorkbenchRecipe<IAEItemStack>>> currentByOutput = new LinkedHashMap<>();
        for (WorkbenchRecipe<IAEItemStack> approved : recipes.values()) {
            if (approved == null)
                return false;
            List<WorkbenchRecipe<IAEItemStack>> candidates = currentByOutput.computeIfAbsent(approved.output(), loader);
            if (candidates.stream().noneMatch(recipe -> recipe.id().equals(approved.id())
                    && recipe.outputAmount().equals(approved.outputAmount())
                    && recipe.inputs().equals(approved.inputs()))) {
                return false;
            }
        }
        return true;
    }

    // True when the grid has at least one active crafting unit and one active parallel unit.
    private static boolean hasUnits(IGrid grid) {
        boolean crafting = false;
        boolean parallel = false;
        // A node counts only if it is on this grid, is active, holds the expected tile type, has a
        // tile whose func_145837_r is false, and is that tile's actionable node. The first match
        // ends the loop.
        for (IGridNode node : grid.getMachines(DysonCraftingUnitTile.class)) {
            if (node.getGrid() != grid || !node.isActive()
                    || !(node.getMachine() instanceof DysonCraftingUnitTile))
                continue;
            DysonCraftingUnitTile unit = (DysonCraftingUnitTile) node.getMachine();
            if (!unit.func_145837_r() && unit.getActionableNode() == node) {
                crafting = true;
                break;
            }
        }
        // The parallel-unit search is skipped when no crafting unit qualifies.
        if (!crafting)
            return false;
        for (IGridNode node : grid.getMachines(DysonParallelUnitTile.class)) {
            if (node.getGrid() != grid || !node.isActive()
                    || !(node.getMachine() instanceof DysonParallelUnitTile))
                continue;
            DysonParallelUnitTile unit = (DysonParallelUnitTile) node.getMachine();
            if (!unit.func_145837_r() && unit.getActionableNode() == node) {
                parallel = true;
                break;
            }
        }
        return parallel;
    }
}
