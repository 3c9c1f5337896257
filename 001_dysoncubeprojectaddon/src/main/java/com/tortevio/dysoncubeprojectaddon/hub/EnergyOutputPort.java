/*
 * Output-port tile that draws energy from Dyson sphere accounts and receiver buffers next to it
 * and offers it to its other neighbours. Each server-side func_145845_h builds the source list
 * once, walks the six sides starting at nextSide and pushes through the ledger to every neighbour
 * that is not a port, hub or receiver, using the BigNumber, long or RF interface that neighbour
 * supports. Pull requests through extractEnergy use the same sources; the stored figures are
 * simulated extractions, and only the ledger's pending RF is kept and saved.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import cofh.api.energy.IEnergyProvider;
import cofh.api.energy.IEnergyReceiver;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.api.DysonReceiverAccess;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereEnergyAccount;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Optional;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

@Optional.Interface(iface = "cofh.api.energy.IEnergyProvider", modid = "CoFHCore")
public final class EnergyOutputPort extends TileEntity implements IBigNumberEnergyStorage, IFNEnergyStorage, IEnergyProvider {
    private static final BigInteger LONG_LIMIT = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger INT_LIMIT = BigInteger.valueOf(Integer.MAX_VALUE);
    private static final BigInteger BIG_LIMIT = BigInteger.TEN.pow(60);
    private static final BigNumber DISPLAY_LIMIT = BigNumber.scientific("1", Integer.MAX_VALUE);
    private final EnergyOutputLedger ledger = new EnergyOutputLedger(this::func_70296_d);
    /**
     * Index into ForgeDirection.VALID_DIRECTIONS where the next pass starts; it is not written to
     * NBT, so a new tile starts at 0.
     */
    private int nextSide;

    @Override public void func_145845_h() {
        if (!onServer()) return;
        final List<EnergyOutputLedger.Source> sources = sources();
        final ForgeDirection[] sides = ForgeDirection.VALID_DIRECTIONS;
        // Start from a rotating side so neighbours are served in turn.
        final int start = nextSide;
        for (int index = 0; index < sides.length; index++) {
            // A successful push moves the start past that side: starting at 2, if side 3 takes
            // energy nextSide becomes 4, and a later success in the same pass overwrites it.
            final int side = (start + index) % sides.length;
            final ForgeDirection direction = sides[side];
            final TileEntity target = adjacent(direction);
            // Other ports, hubs and receivers are never pushed to; hubs and receivers are read as
            // sources instead.
            if (target != null && !(target instanceof EnergyOutputPort)
                && !(target instanceof DysonHubTile) && receiverAt(target) == null
                && push(sources, target, direction.getOpposite()).signum() > 0)
                nextSide = (side + 1) % sides.length;
        }
    }

    private BigNumber push(List<EnergyOutputLedger.Source> sources, TileEntity target, ForgeDirection side) {
        if (target instanceof IBigNumberEnergyStorage && ((IBigNumberEnergyStorage) target).canReceive()) {
            final IBigNumberEnergyStorage receiver = (IBigNumberEnergyStorage) target;
            // BIG_LIMIT becomes maxFe, which the ledger further caps so maxFe times Config.rfPerEu
            // stays below ten to the sixtieth.
            return ledger.push(sources, receiver::receiveEnergy, BIG_LIMIT, Config.rfPerEu);
        }
        if (target instanceof IFNEnergyStorage && ((IFNEnergyStorage) target).canReceive()) {
            final IFNEnergyStorage receiver = (IFNEnergyStorage) target;
            return ledger.push(sources,
                (maximum, simulate) -> BigNumber.valueOf(receiver.receiveEnergyL(maximum.getEnergyStoredLong(),
                    simulate)), LONG_LIMIT, Config.rfPerEu);
        }
        // pushRf carries @Optional.Method, so it is only called when CoFHCore is loaded.
        return Loader.isModLoaded("CoFHCore") ? pushRf(sources, target, side) : BigNumber.valueOf(0);
    }

    @Optional.Method(modid = "CoFHCore")
    private BigNumber pushRf(List<EnergyOutputLedger.Source> sources, TileEntity target, ForgeDirection side) {
        if (!(target instanceof IEnergyReceiver)) return BigNumber.valueOf(0);
        final IEnergyReceiver receiver = (IEnergyReceiver) target;
        if (!receiver.canConnectEnergy(side)) return BigNumber.valueOf(0);
        // A rate of 1 makes this path count raw RF instead of converting by Config.rfPerEu, and
        // INT_LIMIT caps maxFe for the int-based receiver.
        return ledger.push(sources, (maximum, simulate) -> BigNumber.valueOf(
            receiver.receiveEnergy(side, (int) maximum.getEnergyStoredLong(), simulate)), INT_LIMIT, 1);
    }

    private List<EnergyOutputLedger.Source> sources() {
        final List<EnergyOutputLedger.Source> result = new ArrayList<>();
        // seen keeps one entry per account, so a hub and a receiver's sphere that share an account
        // add it once.
        final Set<DysonSphereEnergyAccount> seen = new HashSet<>();
        final List<DysonReceiverAccess> receivers = new ArrayList<>();
        final DysonSphereProgressSavedData progress = DysonSphereProgressSavedData.get(field_145850_b);

        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            final TileEntity neighbor = adjacent(side);
            if (neighbor instanceof DysonHubTile)
                addAccount(result, seen, ((DysonHubTile) neighbor).activeEnergyAccount(), progress);
            final DysonReceiverAccess receiver = receiverAt(neighbor);
            // Only a receiver on the UP side counts, since its opposite must be DOWN, and one
            // found twice is kept once.
            if (receiver != null && side.getOpposite() == ForgeDirection.DOWN && !receivers.contains(receiver))
                receivers.add(receiver);
        }

        // List order is draw order: hub accounts come first, then for each receiver its sphere
        // account followed by its own buffer.
        for (DysonReceiverAccess receiver : receivers) {
            final DysonSphereStructure sphere = receiver.getSunlitSphere();
            if (sphere != null && sphere.getEnergyAccount() instanceof DysonSphereEnergyAccount)
                addAccount(result, seen, (DysonSphereEnergyAccount) sphere.getEnergyAccount(), progress);
            // Converts the RF buffer to whole units: with 10 RF buffered and rfPerEu 4 it offers
            // at most 2, extracts 8 RF and returns 2, leaving 2 RF in the buffer.
            result.add((maximum, rfPerEu, simulate) -> {
                final int available = receiver.readBufferedRf();
                final int fe = maximum.quoteBigInteger(BigInteger.valueOf(available / rfPerEu)).intValueExact();
                return BigNumber.valueOf(receiver.extractBufferedRf(fe * rfPerEu, simulate) / rfPerEu);
            });
        }
        return result;
    }

    private static void addAccount(List<EnergyOutputLedger.Source> sources, Set<DysonSphereEnergyAccount> seen,
                                   DysonSphereEnergyAccount account, DysonSphereProgressSavedData progress) {
        if (account == null || !seen.add(account)) return;
        sources.add((maximum, rfPerEu, simulate) -> {
            final BigNumber extracted = account.extractForHub(maximum, rfPerEu, simulate);
            // Only a real, positive draw calls markProgressDirty on the shared progress data.
            if (!simulate && extracted.signum() > 0) progress.markProgressDirty();
            return extracted;
        });
    }

    private TileEntity adjacent(ForgeDirection side) {
        return loadedTile(field_145851_c + side.offsetX, field_145848_d + side.offsetY,
            field_145849_e + side.offsetZ);
    }

    private TileEntity loadedTile(int x, int y, int z) {
        // Returns null when func_72899_e is false, when there is no tile, or when func_145837_r
        // holds, so callers need only a null check.
        if (!field_145850_b.func_72899_e(x, y, z)) return null;
        final TileEntity tile = field_145850_b.func_147438_o(x, y, z);
        return tile == null || tile.func_145837_r() ? null : tile;
    }

    private DysonReceiverAccess receiverAt(TileEntity tile) {
        return DysonReceiverAccess.find(field_145850_b, tile);
    }

    private boolean onServer() { return field_145850_b != null && !field_145850_b.field_72995_K && !func_145837_r(); }
    private BigNumber extract(BigNumber max, int rfPerEu, boolean simulate) {
        // Every pull rebuilds the source list from the current neighbours, and nothing is drawn
        // unless onServer holds.
        return !onServer() || max == null || max.signum() <= 0 ? BigNumber.valueOf(0) : ledger.extract(sources(), max, rfPerEu, simulate);
    }

    @Override public BigNumber extractEnergy(BigNumber max, boolean simulate) { return extract(max, Config.rfPerEu, simulate); }
    /**
     * Stored energy is a simulated extraction up to DISPLAY_LIMIT, so it follows the sources and
     * pending RF rather than a local buffer.
     */
    @Override public BigNumber getEnergyStored() { return extractEnergy(DISPLAY_LIMIT, true); }
    /**
     * The port only gives energy; every receive call accepts nothing.
     */
    @Override public BigNumber receiveEnergy(BigNumber max, boolean simulate) { return BigNumber.valueOf(0); }
    @Override public long receiveEnergyL(long max, boolean simulate) { return 0L; }
    @Override public boolean canReceive() { return false; }
    @Override public boolean canExtract() { return onServer(); }
    @Override public long extractEnergyL(long max, boolean simulate) { return extractEnergy(BigNumber.valueOf(max), simulate).getEnergyStoredLong(); }
    @Override public long getEnergyStoredL() { return extractEnergyL(Long.MAX_VALUE, true); }
    @Override public long getMaxEnergyStoredL() { return Long.MAX_VALUE; }

    @Override public boolean canConnectEnergy(ForgeDirection side) {
        // Any neighbour that is not a hub, port or receiver may connect, including a position
        // where adjacent returns null.
        if (side == null || side == ForgeDirection.UNKNOWN || field_145850_b == null) return false;
        final TileEntity target = adjacent(side);
        return !(target instanceof DysonHubTile) && !(target instanceof EnergyOutputPort)
            && receiverAt(target) == null;
    }

    @Override public int extractEnergy(ForgeDirection side, int max, boolean simulate) {
        // RF pulls use a rate of 1 and are refused on sides that canConnectEnergy rejects.
        return canConnectEnergy(side) ? (int) extract(BigNumber.valueOf(max), 1, simulate).getEnergyStoredLong() : 0;
    }

    @Override public int getEnergyStored(ForgeDirection side) { return extractEnergy(side, Integer.MAX_VALUE, true); }
    @Override public int getMaxEnergyStored(ForgeDirection side) { return Integer.MAX_VALUE; }
    @Override public void func_145841_b(NBTTagCompound tag) { super.func_145841_b(tag); ledger.write(tag); }
    @Override public void func_145839_a(NBTTagCompound tag) { super.func_145839_a(tag); ledger.read(tag); }
    /**
     * Holds only pendingRf, and is empty when that is zero; EnergyOutputBlock copies it into the
     * dropped item.
     */
    NBTTagCompound saveRetainedEnergy() { final NBTTagCompound tag = new NBTTagCompound(); ledger.write(tag); return tag; }
    /**
     * Reading replaces the current pendingRf rather than adding to it, and func_70296_d is then
     * called.
     */
    void restoreRetainedEnergy(NBTTagCompound tag) { ledger.read(tag); func_70296_d(); }
}
