// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.crafting;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Future;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import net.minecraft.world.level.Level;

/** A grid's crafting: its CPUs and the patterns its providers offer. */
public interface ICraftingService {
    Set<ICraftingCPU> getCpus();

    /** The patterns whose outputs include the key. */
    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);

    Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester requester, AEKey what,
            long amount, CalculationStrategy strategy);

    /** Starts the plan on the target CPU, or on a suitable one when target is null. */
    ICraftingSubmitResult submitJob(ICraftingPlan plan, ICraftingRequester requester, ICraftingCPU target,
            boolean prioritizePower, IActionSource src);
}
