// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.crafting;

import java.util.Collection;

import appeng.api.networking.IGridCache;
import appeng.api.storage.data.IAEItemStack;

import net.minecraft.world.World;

/** The grid's patterns and crafting CPUs. */
public interface ICraftingGrid extends IGridCache {
    /** The patterns that make that item (details/slot/world narrow the search when given). */
    Collection<ICraftingPatternDetails> getCraftingFor(IAEItemStack whatToCraft, ICraftingPatternDetails details,
            int slot, World world);

    Collection<ICraftingCPU> getCpus();
}
