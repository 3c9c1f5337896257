/*
 * Builds the list of machine and pattern pairs that can serve one crafting request for an output.
 * It collects each active, online hub machine owned by a node of this grid, pairs it with each
 * pattern the grid's crafting service lists for the output, and keeps the pairs for which
 * CookingProcessingMachineAdapter returns a quote. The result is sorted by dimension, block
 * position, recipe id and input token and returned as an immutable list. Each choice gets a new
 * random UUID, so ids differ between calls.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEItemKey;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/** Fresh grid snapshot of machine and pattern choices for one ME crafting request, in a stable order. */
final class CookingProcessingCatalog {
    private CookingProcessingCatalog() {}

    static List<Choice> find(ServerLevel level, IGrid grid, Player player,
                             AEItemKey output, CraftingQuantity operations) {
        if (level == null || grid == null || player == null || output == null
                || operations == null || !BatchItemIdentity.isSupportedOutput(output)) return List.of();
        // A set, so a machine that owns several grid nodes appears only once.
        var machines = new LinkedHashSet<OreProcessingHubBlockEntity>();
        for (IGridNode node : grid.getNodes()) {
            // Nodes whose grid is not this one are skipped, as are removed machines.
            if (!node.isActive() || !node.isOnline() || node.getGrid() != grid
                    || !(node.getOwner() instanceof OreProcessingHubBlockEntity machine)
                    || machine.isRemoved()) continue;
            machines.add(machine);
        }
        List<Choice> result = new ArrayList<>();
        Collection<IPatternDetails> patterns = grid.getCraftingService().getCraftingFor(output);
        for (OreProcessingHubBlockEntity machine : machines) {
            for (IPatternDetails pattern : patterns) {
                CookingProcessingMachineAdapter.Quote quote =
                        CookingProcessingMachineAdapter.quote(machine, player, pattern, operations);
                // A null quote means the pattern cannot run on this machine; quotes that are
                // merely not ready yet are kept.
                if (quote == null) continue;
                result.add(new Choice(UUID.randomUUID(), machine, pattern, quote));
            }
        }
        // List.sort is stable, so choices that tie on all four keys keep the machine-then-pattern
        // order they were added in.
        result.sort(Comparator
                .comparing((Choice choice) -> choice.machine().getLevel().dimension().location())
                .thenComparingLong(choice -> choice.machine().getBlockPos().asLong())
                .thenComparing(choice -> choice.quote().recipe().recipeId())
                .thenComparing(choice -> BatchItemIdentity.token(choice.quote().recipe().input()).toString()));
        return List.copyOf(result);
    }

    /**
     * One candidate: its request-scoped id, the machine, the pattern and the quote computed for
     * them.
     */
    record Choice(UUID id, OreProcessingHubBlockEntity machine,
                  IPatternDetails pattern, CookingProcessingMachineAdapter.Quote quote) {}
}
