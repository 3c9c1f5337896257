/*
 * Reads the cosmic mining hub and the ore processing hub as AE2 external storage by asking the
 * registry for the handler a storage bus would get on a given side. The mining hub is reached
 * through its item and fluid output ports. Each handler's monitor reports changes to listeners
 * only when its onTick polls, as differences since the last poll. Injection is refused, extraction
 * takes from the hub, and amounts beyond the cap show as Long.MAX_VALUE / 4.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.mining.CosmicMiningHubTile;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.IMEMonitorHandlerReceiver;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStack;
import appeng.util.item.AEItemStackType;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** Storage buses read the mining hub through its output ports, and the ore hub from below. */
class MiningPortStorageTest {
    /**
     * One item serves as the lookup key; its size of 1 does not stop findPrecise from finding
     * larger amounts.
     */
    private static final IAEItemStack IRON = AEItemStack.create(new ItemStack(Items.field_151042_j));

    @Test
    void aStorageBusOnAPortSeesTheHubReadOnlyAndHearsItsChanges() {
        EntityPlayerMP player = TestWorld.player("ae2-storage-bus");
        CosmicMiningHubTile hub = hub(player, 9200);
        // The item port sits at x + 1 and the fluid port at x - 1, both touching the hub.
        TestWorld.place(player, 9201, 64, 9000, AE2Net.block("mining_item_output_port"));
        TestWorld.place(player, 9199, 64, 9000, AE2Net.block("mining_fluid_output_port"));
        hub.miningInventory().addItem(new ItemStack(Items.field_151042_j), BigNumber.valueOf(100));
        hub.miningInventory().addFluid(new FluidStack(FluidRegistry.WATER, 1), BigNumber.valueOf(5000));

        IMEMonitor<IAEItemStack> items = bus(at(9201), AEItemStackType.ITEM_STACK_TYPE);
        List<String> changes = listen(items);
        // listen already ran the first poll, which reports the whole 100 as one change.
        assertEquals(List.of("100x" + IRON.getItemStack()), changes);
        // The same instance is handed back, so nothing was accepted.
        assertSame(IRON, items.injectItems(IRON, Actionable.MODULATE, null));
        // Extraction does take from the hub: 30 out of 100 leaves 70, which the next poll reports
        // as -30.
        assertEquals(30, items.extractItems(IRON.copy().setStackSize(30), Actionable.MODULATE, null).getStackSize());
        // Changes are cleared first, because the monitor posts them only on onTick.
        changes.clear();
        ((MiningPortStorage.Monitor<?>) items).onTick();
        assertEquals(List.of("-30x" + IRON.getItemStack()), changes);
        assertEquals(70, items.getStorageList().findPrecise(IRON).getStackSize());

        // Through the fluid port, a fluid bus sees the 5000 units of water.
        assertEquals(5000, bus(at(9199), AEFluidStackType.FLUID_STACK_TYPE).getStorageList().iterator().next()
                .getStackSize());
        // The fluid port offers no handler for items.
        assertNull(bus(at(9199), AEItemStackType.ITEM_STACK_TYPE));
    }

    @Test
    void theOreHubIsSeenFromBelowOnlyAndAmountsAboveTheCapShowAsTheCap() {
        EntityPlayerMP player = TestWorld.player("ae2-storage-ore");
        // The ore hub gets 12 in its slot 1; asked from above there is no handler, and from below
        // the 12 show in its storage list.
        TestWorld.place(player, 9210, 64, 9000, AE2Net.block("ore_processing_hub"));
        ((IInventory) at(9210)).func_70299_a(1, new ItemStack(Items.field_151042_j, 12));
        assertNull(AEApi.instance().registries().externalStorage().getHandler(at(9210), ForgeDirection.UP,
                AEItemStackType.ITEM_STACK_TYPE, null));
        IMEMonitor<?> products = (IMEMonitor<?>) AEApi.instance().registries().externalStorage().getHandler(at(9210),
                ForgeDirection.DOWN, AEItemStackType.ITEM_STACK_TYPE, null)
                .getInventory(at(9210), ForgeDirection.DOWN, AEItemStackType.ITEM_STACK_TYPE, null);
        assertEquals("12x" + IRON.getItemStack(), products.getStorageList().iterator().next().toString());

        CosmicMiningHubTile hub = hub(player, 9220);
        TestWorld.place(player, 9221, 64, 9000, AE2Net.block("mining_item_output_port"));
        // 2^70, about 1.18e21, is far beyond a long, so the bus sees Long.MAX_VALUE / 4 =
        // 2305843009213693951 instead.
        hub.miningInventory().addItem(new ItemStack(Items.field_151042_j), BigNumber.valueOf(BigInteger.TWO.pow(70)));
        IMEMonitor<IAEItemStack> items = bus(at(9221), AEItemStackType.ITEM_STACK_TYPE);
        List<String> changes = listen(items);
        assertEquals(Long.MAX_VALUE / 4, items.getStorageList().findPrecise(IRON).getStackSize());
        // A change far above the cap shows as none.
        items.extractItems(IRON.copy().setStackSize(5), Actionable.MODULATE, null);
        // After 5 are taken, the hub holds 2^70 - 5, still over the cap, so the shown amount does
        // not move.
        changes.clear();
        ((MiningPortStorage.Monitor<?>) items).onTick();
        assertEquals(List.of(), changes);
    }

    private static CosmicMiningHubTile hub(EntityPlayerMP player, int x) {
        player.func_70107_b(x + 0.5, 65, 9000.5);
        TestWorld.place(player, x, 64, 9000, AE2Net.block("cosmic_mining_hub"));
        return (CosmicMiningHubTile) at(x);
    }

    /**
     * Every tile in these tests sits at y 64, z 9000; only x varies.
     */
    private static TileEntity at(int x) {
        return TestWorld.world().func_147438_o(x, 64, 9000);
    }

    /** What a storage bus facing the tile's top gets from AE2's external storage registry, or null. */
    @SuppressWarnings("unchecked")
    private static <T extends IAEStack<T>> IMEMonitor<T> bus(TileEntity tile, IAEStackType<T> type) {
        var handler = AEApi.instance().registries().externalStorage().getHandler(tile, ForgeDirection.UP, type, null);
        // With no handler for that side and type, the result is null rather than an inventory.
        return handler == null ? null : (IMEMonitor<T>) handler.getInventory(tile, ForgeDirection.UP, type, null);
    }

    /** Listens as the bus does and runs its first poll; the changes heard, as sized stacks. */
    private static <T extends IAEStack<T>> List<String> listen(IMEMonitor<T> monitor) {
        List<String> changes = new ArrayList<>();
        // isValid always answers true, so the listener stays registered; postChange adds each
        // stack's text, such as "100x" followed by the item stack.
        monitor.addListener(new IMEMonitorHandlerReceiver<T>() {
            @Override public boolean isValid(Object token) { return true; }
            @Override public void postChange(IMEMonitor<T> m, Iterable<? extends IAEStack<?>> change,
                    BaseActionSource source) { change.forEach(stack -> changes.add(stack.toString())); }
        }, null);
        ((MiningPortStorage.Monitor<?>) monitor).onTick();
        // The list stays live: later polls keep adding to it, so the tests clear it before each
        // poll they check.
        return changes;
    }
}
