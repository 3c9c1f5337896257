/*
 * Extends AE2's I/O port so that, on each tick, Dyson cells in its six bays exchange their whole
 * contents with Dyson cells mounted on the grid before AE2's own port logic runs. The operation
 * mode sets the direction. The redstone card and mode decide whether the transfer runs, and pulse
 * mode reads AE2's private pending-pulse flag by reflection. Grid, power and channel changes mark
 * the tile for update. Its network write carries the proxy's active flag, which clients keep for
 * the block's online textures.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AEApi;
import appeng.api.config.OperationMode;
import appeng.api.config.RedstoneMode;
import appeng.api.config.Settings;
import appeng.api.config.Upgrades;
import appeng.api.networking.IGridNode;
import appeng.api.networking.events.MENetworkChannelsChanged;
import appeng.api.networking.events.MENetworkEventSubscribe;
import appeng.api.networking.events.MENetworkPowerStatusChange;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.tile.TileEvent;
import appeng.tile.events.TileEventType;
import appeng.tile.storage.TileIOPort;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;

import com.tortevio.dysoncubeprojectaddon.DysonIntegrationSettings;

import cpw.mods.fml.common.FMLLog;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Field;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

// I/O port that also moves whole contents between Dyson cells in its bays and
// Dyson cells mounted on the network.
public final class DysonIOPortTile extends TileIOPort {
    // AE2's private pending redstone pulse flag, read by reflection; null when
    // it cannot be resolved.
    private static final Field NATIVE_PULSE = findNativePulse();

    /**
     * Attributes this tile's transfers to the tile itself when changes are posted to the grid.
     */
    private final MachineSource actionSource = new MachineSource(this);
    /**
     * Set only by readPortState.
     */
    private boolean clientOnline;

    @Override public void gridChanged() {
        super.gridChanged();
        markForUpdate();
    }

    @MENetworkEventSubscribe
    public void onPortPowerChange(final MENetworkPowerStatusChange event) {
        markForUpdate();
    }

    @MENetworkEventSubscribe
    public void onPortChannelChange(final MENetworkChannelsChanged event) {
        markForUpdate();
    }

    @TileEvent(TileEventType.NETWORK_WRITE)
    public void writePortState(final ByteBuf data) {
        // Writes a single boolean, which readPortState must read in the same order.
        data.writeBoolean(getProxy().isActive());
    }

    @TileEvent(TileEventType.NETWORK_READ)
    public boolean readPortState(final ByteBuf data) {
        final boolean previous = clientOnline;
        clientOnline = data.readBoolean();
        // Reports whether the online flag changed.
        return previous != clientOnline;
    }

    boolean isOnlineForRendering() {
        return clientOnline;
    }

    @Override
    public TickRateModulation tickingRequest(final IGridNode node, final int ticksSinceLastCall) {
        boolean didWork = false;
        // When the setting is off, the node is inactive or redstone blocks the transfer, only
        // AE2's own tick runs.
        if (DysonIntegrationSettings.isAeNetworkEnabled()
                && node.isActive() && exactTransferEnabled()) {
            // Any mode other than FILL empties the bay cells into the mounts.
            final boolean fill = getConfigManager().getSetting(Settings.OPERATION_MODE)
                    == OperationMode.FILL;
            final IInventory bays = getInternalInventory();
            // Checks the first six internal slots.
            for (int bay = 0; bay < 6; bay++) {
                final ItemStack disk = bays.func_70301_a(bay);
                // Empty slots and non-Dyson items are skipped.
                if (disk == null || !(disk.func_77973_b() instanceof DysonCellItem itemCell)) {
                    continue;
                }
                final IMEInventoryHandler<?> handler = AEApi.instance().registries().cell()
                        .getCellInventory(disk, notUsed -> func_70296_d(),
                        itemCell.fluid ? AEFluidStackType.FLUID_STACK_TYPE
                        : AEItemStackType.ITEM_STACK_TYPE);
                // Handlers that are not Dyson cell inventories are skipped.
                if (handler instanceof DysonCellInventory<?> cell) {
                    didWork |= transfer(node, cell, fill);
                }
            }
        }

        // The exact transfer runs before AE2's own tick, so a pending pulse is
        // still visible to it.
        final TickRateModulation nativeRate = super.tickingRequest(node, ticksSinceLastCall);
        // URGENT when any bay moved something; otherwise AE2's own rate stands.
        return didWork ? TickRateModulation.URGENT : nativeRate;
    }

    // Without a redstone card the transfer always runs; otherwise it follows
    // the configured redstone mode.
    private boolean exactTransferEnabled() {
        // No redstone card means the transfer runs whatever the signal.
        if (getInstalledUpgrades(Upgrades.REDSTONE) == 0) {
            return true;
        }
        final RedstoneMode mode = (RedstoneMode) getConfigManager().getSetting(Settings.REDSTONE_CONTROLLED);
        if (mode == RedstoneMode.IGNORE) {
            return true;
        }
        if (mode == RedstoneMode.SIGNAL_PULSE) {
            // Pulse mode transfers only while AE2's pending-pulse flag is set.
            return hasPendingNativePulse();
        }

        final boolean powered = field_145850_b.func_72864_z(
                field_145851_c, field_145848_d, field_145849_e);
        // HIGH_SIGNAL needs a powered block and any other mode here needs an unpowered one;
        // unpowered with HIGH_SIGNAL gives false.
        return powered == (mode == RedstoneMode.HIGH_SIGNAL);
    }

    private static Field findNativePulse() {
        try {
            final Field pulse = TileIOPort.class.getDeclaredField(
                    "pendingRedstonePulse");
            // Checking the type lets getBoolean read the field.
            if (pulse.getType() == boolean.class) {
                pulse.setAccessible(true);
                return pulse;
            }
        } catch (final ReflectiveOperationException | SecurityException ignored) {
            // Pulse mode then never transfers.
        }
        // Logged once, when the class initializes, either after a reflection failure or when the
        // field has the wrong type.
        FMLLog.warning(
                "Dyson I/O could not resolve the native AE2 redstone pulse state");
        return null;
    }

    private boolean hasPendingNativePulse() {
        if (NATIVE_PULSE == null) {
            return false;
        }
        try {
            // Reads the flag without clearing it, so AE2's tick still sees the pulse afterwards.
            return NATIVE_PULSE.getBoolean(this);
        } catch (final IllegalAccessException ignored) {
            return false;
        }
    }

    private <T extends IAEStack<T>> boolean transfer(
            final IGridNode node,
            final DysonCellInventory<T> cell,
            final boolean fill
    ) {
        // The generic parameter binds the cell's stack type so the wildcard handler can be passed
        // on.
        return DysonExactCellTransfer.transfer(node, cell, fill, actionSource);
    }
}
