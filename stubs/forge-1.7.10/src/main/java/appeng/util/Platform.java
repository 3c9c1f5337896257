// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.util;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.data.IAEStack;
import appeng.core.sync.GuiBridge;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

public final class Platform {
    private Platform() {}

    /** The part on that side of a part host tile, or null. */
    public static IPart getPartFromTE(TileEntity te, ForgeDirection side) {
        return te instanceof IPartHost host ? host.getPart(side) : null;
    }

    /**
     * Opens an AE screen for the tile (or its part on that side) if the player holds the screen's permission: on a
     * server the container becomes the player's open container, on a client the GUI becomes its client screen.
     */
    public static void openGUI(EntityPlayer player, TileEntity tile, ForgeDirection side, GuiBridge type) {
        if (tile == null || !type.hasPermissions(tile, tile.field_145851_c, tile.field_145848_d, tile.field_145849_e,
                side, player)) return;
        IPart part = getPartFromTE(tile, side);
        Object target = part != null ? part : tile;
        if (player.field_70170_p.field_72995_K) {
            Object gui = type.ConstructGui(player.field_71071_by, side, target);
            if (gui != null) player.clientGui = gui;
        } else if (type.ConstructContainer(player.field_71071_by, side, target) instanceof Container container) {
            player.field_71070_bA = container;
        }
    }

    /** AE power per stored unit: 1 per item, 1 per 1000 mB of fluid. */
    private static double cost(IAEStack<?> stack) {
        return stack.isFluid() ? 0.001 : 1.0;
    }

    private static long size(IAEStack<?> stack) {
        return stack == null ? 0 : stack.getStackSize();
    }

    /** How many of the wanted units the source's power pays for. */
    private static long affordable(IEnergySource energy, long wanted, double perUnit) {
        double power = energy.extractAEPower(wanted * perUnit, Actionable.SIMULATE, PowerMultiplier.CONFIG);
        return Math.min(wanted, (long) Math.floor(power / perUnit + 1e-9));
    }

    /** Inserts as much as fits and is paid for; returns what is left over, or null. */
    public static <T extends IAEStack<T>> T poweredInsert(IEnergySource energy, IMEInventory<T> cell, T input,
            BaseActionSource src, Actionable mode) {
        if (input == null || input.getStackSize() <= 0) return null;
        long fits = input.getStackSize() - size(cell.injectItems(input.copy(), Actionable.SIMULATE, src));
        long amount = fits <= 0 ? 0 : affordable(energy, fits, cost(input));
        if (amount <= 0) return input;
        long stored = amount;
        if (mode == Actionable.MODULATE) {
            stored = amount - size(cell.injectItems(input.copy().setStackSize(amount), Actionable.MODULATE, src));
            energy.extractAEPower(stored * cost(input), Actionable.MODULATE, PowerMultiplier.CONFIG);
        }
        long rest = input.getStackSize() - stored;
        return rest <= 0 ? null : input.copy().setStackSize(rest);
    }

    /** Extracts as much as is there and is paid for; returns what was taken, or null. */
    public static <T extends IAEStack<T>> T poweredExtraction(IEnergySource energy, IMEInventory<T> cell, T request,
            BaseActionSource src, Actionable mode) {
        if (request == null || request.getStackSize() <= 0) return null;
        long there = size(cell.extractItems(request.copy(), Actionable.SIMULATE, src));
        long amount = there <= 0 ? 0 : affordable(energy, there, cost(request));
        if (amount <= 0) return null;
        if (mode == Actionable.SIMULATE) return request.copy().setStackSize(amount);
        T taken = cell.extractItems(request.copy().setStackSize(amount), Actionable.MODULATE, src);
        if (taken != null) energy.extractAEPower(taken.getStackSize() * cost(request), Actionable.MODULATE,
                PowerMultiplier.CONFIG);
        return taken;
    }
}
