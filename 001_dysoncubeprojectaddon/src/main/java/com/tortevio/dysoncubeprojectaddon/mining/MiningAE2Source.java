/*
 * Captures what a hub holds, plus the products of its owner's loaded ore processing hub, as a list
 * of export sources. Each source carries a channel kind, an id, the stack or fluid, the amount
 * seen at capture time, and callbacks that reserve and refund amounts in the backing store.
 * transfer passes these callbacks to a MiningAE2Rules.Rule, so the move is capped by the captured
 * amount, maxPerCycle and the rule's own limit. Available amounts are not refreshed after capture.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingHubTile;
import com.tortevio.dysoncubeprojectaddon.world.HubOwnershipSavedData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class MiningAE2Source {

    public final int kind;
    public final String id;
    public final ItemStack item;
    public final FluidStack fluid;
    public final BigInteger available;
    private final Function<BigInteger, BigInteger> reserve;
    private final Consumer<BigInteger> refund;

    private MiningAE2Source(int kind, String id, ItemStack item, FluidStack fluid,
                            BigInteger available, Function<BigInteger, BigInteger> reserve,
                            Consumer<BigInteger> refund) {
        this.kind = kind; this.id = id; this.item = item; this.fluid = fluid;
        this.available = available; this.reserve = reserve; this.refund = refund;
    }

    public BigInteger transfer(MiningAE2Rules.Rule rule, BigInteger maxPerCycle,
                               Function<BigInteger, BigInteger> insert) {
        // For example, with 500 available and maxPerCycle 64, the rule is asked about 64 and then
        // applies its remaining limit to that.
        return rule.transfer(available.min(maxPerCycle), reserve, insert, refund);
    }

    public static List<MiningAE2Source> capture(CosmicMiningHubTile hub) {
        List<MiningAE2Source> sources = new ArrayList<>();
        AbsoluteMiningInventory inventory = hub.miningInventory();
        hub.visitStoredItems((item, amount) -> {
            String id = AbsoluteMiningInventory.itemId(item);
            // Items with no id, and items for which func_77942_o is true, get no source.
            if (id == null || item.func_77942_o()) return;
            sources.add(new MiningAE2Source(MiningAE2Rules.MINED, id, item, null, amount,
                    wanted -> {
                        // Reservation first takes whole units from the mining inventory and then
                        // pulls the rest from the hub's stored items. For example, wanting 100 and
                        // reserving 64 asks takeStoredItems for 36 more. The residual is capped at
                        // Long.MAX_VALUE so that longValueExact cannot throw.
                        BigInteger reserved = inventory.reserveWhole(false, id, wanted);
                        BigInteger residual = wanted.subtract(reserved).min(
                                BigInteger.valueOf(Long.MAX_VALUE));
                        return reserved.add(BigInteger.valueOf(hub.takeStoredItems(
                                item, residual.longValueExact(), true)));
                    },
                    refused -> {
                        // All refunds go back through refundWhole, including amounts that were
                        // taken through takeStoredItems.
                        inventory.refundWhole(false, id, refused);
                        hub.func_70296_d();
                    }));
        });
        hub.visitStoredFluids((fluid, amount) -> {
            String id = FluidRegistry.getFluidName(fluid.getFluid());
            if (id == null) return;
            sources.add(new MiningAE2Source(MiningAE2Rules.FLUID, id, null, fluid, amount,
                    wanted -> inventory.reserveWhole(true, id, wanted),
                    refused -> {
                        inventory.refundWhole(true, id, refused);
                        hub.func_70296_d();
                    }));
        });
        // Processed products are included only when an ore processing hub with the same owner is
        // loaded in this hub's world and canExportTo accepts this hub.
        TileEntity raw = HubOwnershipSavedData.findLoaded("ore_processing_hub",
                hub.ownerUuid(), hub.func_145831_w());
        if (raw instanceof OreProcessingHubTile) {
            OreProcessingHubTile processor = (OreProcessingHubTile) raw;
            if (processor.canExportTo(hub)) {
                processor.visitStoredProducts((item, amount) -> {
                    String id = AbsoluteMiningInventory.itemId(item);
                    if (id == null) return;
                    sources.add(new MiningAE2Source(MiningAE2Rules.PROCESSED, id, item, null, amount,
                            wanted -> processor.reserveProduct(item, wanted),
                            refused -> processor.refundProduct(item, refused)));
                });
            }
        }
        return sources;
    }
}
