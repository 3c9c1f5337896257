// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.cache;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.storage.data.IAEItemStack;
import appeng.crafting.CraftingLink;
import appeng.helpers.IInterfaceHost;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.crafting.TileCraftingTile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.World;

/**
 * The grid's crafting: its CPUs (the formed clusters of its crafting tiles), the patterns its interfaces offer
 * (pattern to mediums) and the links of running jobs. Each tick it re-reads CPUs and patterns, then runs every CPU.
 */
public class CraftingGridCache implements ICraftingGrid {
    protected final Set<CraftingCPUCluster> craftingCPUClusters = new HashSet<>();
    private final IGrid grid;
    private final Map<ICraftingPatternDetails, List<ICraftingMedium>> craftingMethods = new LinkedHashMap<>();
    private final Map<String, CraftingLink> links = new LinkedHashMap<>();

    public CraftingGridCache(IGrid grid) {
        this.grid = grid;
    }

    @Override
    public void onUpdateTick() {
        updateCPUClusters();
        updatePatterns();
        IEnergyGrid energy = grid.getCache(IEnergyGrid.class);
        for (CraftingCPUCluster cluster : new ArrayList<>(craftingCPUClusters)) {
            cluster.updateCraftingLogic(grid, energy, this);
        }
        links.values().removeIf(link -> link.isCanceled() || link.isDone());
    }

    /** Collects the formed, intact clusters of the grid's crafting tiles. */
    public void updateCPUClusters() {
        craftingCPUClusters.clear();
        for (IGridNode node : grid.getNodes()) {
            if (node.getMachine() instanceof TileCraftingTile tile && tile.getCluster() != null
                    && !tile.getCluster().isDestroyed()) {
                craftingCPUClusters.add(tile.getCluster());
            }
        }
    }

    /** Asks every interface on the grid for its patterns again. */
    public void updatePatterns() {
        craftingMethods.clear();
        for (IGridNode node : grid.getNodes()) {
            if (node.getMachine() instanceof IInterfaceHost host) host.getInterfaceDuality().provideCrafting(this);
        }
    }

    /** Offers the pattern through that medium. */
    public void addCraftingOption(ICraftingMedium medium, ICraftingPatternDetails pattern) {
        List<ICraftingMedium> mediums = craftingMethods.computeIfAbsent(pattern, key -> new ArrayList<>());
        if (!mediums.contains(medium)) mediums.add(medium);
    }

    /** The mediums offering that pattern. */
    public List<ICraftingMedium> getMediums(ICraftingPatternDetails details) {
        return craftingMethods.getOrDefault(details, List.of());
    }

    public Collection<ICraftingPatternDetails> getPatterns() {
        return craftingMethods.keySet();
    }

    public void addLink(CraftingLink link) {
        links.put(link.getCraftingID(), link);
    }

    /** Patterns whose outputs include that item (the first pattern given, if details is one of them). */
    @Override
    public Collection<ICraftingPatternDetails> getCraftingFor(IAEItemStack whatToCraft, ICraftingPatternDetails details,
            int slot, World world) {
        List<ICraftingPatternDetails> found = new ArrayList<>();
        for (ICraftingPatternDetails pattern : craftingMethods.keySet()) {
            for (IAEItemStack output : pattern.getCondensedOutputs()) {
                if (output != null && output.isSameType(whatToCraft)) {
                    if (pattern.equals(details)) found.add(0, pattern);
                    else found.add(pattern);
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public Collection<ICraftingCPU> getCpus() {
        return new ArrayList<>(craftingCPUClusters);
    }
}
