/*
 * Tile entity for the hub. It binds one placed block to its owner's sphere in the saved sphere
 * progress data and exposes a chosen sphere's energy as an output-only store through three energy
 * interfaces. The owner's sphere carries a claim extension that records the hub's dimension and
 * coordinates. isActive re-checks that claim, so only the hub at the claimed position works, and
 * release removes the claim only when it matches this position. source picks which sphere's energy
 * account is drawn from and falls back to the owner when that sphere is gone. The client copy only
 * receives view, which the screen reads.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import cofh.api.energy.IEnergyProvider;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.api.DysonSphereEnergy;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialLifecycle;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialProgress;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereEnergyAccount;

import cpw.mods.fml.common.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

@Optional.Interface(iface = "cofh.api.energy.IEnergyProvider", modid = "CoFHCore")
public final class DysonHubTile extends TileEntity
        implements IBigNumberEnergyStorage, IFNEnergyStorage, IEnergyProvider {
    private static final String CLAIM = "dysoncubeproject_addon_hub";

    private String owner = "";
    private String source = "";
    /**
     * Replaced wholesale by onDataPacket, never saved or read from disk, and read directly by the
     * screen.
     */
    NBTTagCompound view = new NBTTagCompound();

    /**
     * The source starts as the owner's own sphere, and the claim is attempted at once so the first
     * hub placed takes it.
     */
    void setOwner(EntityPlayer player) {
        owner = player.func_110124_au().toString();
        source = owner;
        claim();
        func_70296_d();
    }

    boolean canUse(EntityPlayer player) {
        // All checks must pass: same world, server side, within the 64 limit measured from the
        // block centre, the player's UUID equal to the owner, and the hub active.
        return player != null
                && player.field_70170_p == field_145850_b
                && !field_145850_b.field_72995_K
                && player.func_70092_e(field_145851_c + 0.5, field_145848_d + 0.5, field_145849_e + 0.5) <= 64.0
                && player.func_110124_au().toString().equals(owner)
                && isActive();
    }

    /**
     * claim() comes last because it may create a sphere and write the claim; the cheaper checks
     * short-circuit first.
     */
    private boolean isActive() {
        return field_145850_b != null
                && !field_145850_b.field_72995_K
                && !func_145837_r()
                && !owner.isEmpty()
                && field_145850_b.func_72899_e(field_145851_c, field_145848_d, field_145849_e)
                && field_145850_b.func_147438_o(field_145851_c, field_145848_d, field_145849_e) == this
                && claim();
    }

    /**
     * Example: the owner's hub at (0,64,0) in dimension 0 holds the claim, so a second hub at
     * (10,64,0) gets false from matches and stays inactive until the first one is broken.
     */
    private boolean claim() {
        DysonSphereProgressSavedData data = progress();
        DysonSphereStructure personal = data.getOrCreateSphere(owner);
        if (personal.hasExtension(CLAIM)) return matches(personal.getExtensionData(CLAIM));
        NBTTagCompound position = new NBTTagCompound();
        position.func_74768_a(
                "dimension", field_145850_b.field_73011_w.field_76574_g);
        position.func_74768_a("x", field_145851_c);
        position.func_74768_a("y", field_145848_d);
        position.func_74768_a("z", field_145849_e);
        personal.setExtensionData(CLAIM, position);
        data.markProgressDirty();
        return true;
    }

    void release() {
        // Uses getSphere rather than getOrCreateSphere, so releasing never creates a sphere.
        if (owner.isEmpty()) return;
        DysonSphereProgressSavedData data = progress();
        DysonSphereStructure personal = data.getSphere(owner);
        if (personal != null &&
                personal.hasExtension(CLAIM) &&
                matches(personal.getExtensionData(CLAIM))) {
            personal.removeExtensionData(CLAIM);
            data.markProgressDirty();
        }
    }

    private boolean matches(NBTTagCompound position) {
        return position.func_74762_e("dimension") == field_145850_b.field_73011_w.field_76574_g
                && position.func_74762_e("x") == field_145851_c
                && position.func_74762_e("y") == field_145848_d
                && position.func_74762_e("z") == field_145849_e;
    }

    DysonSphereProgressSavedData progress() {
        return DysonSphereProgressSavedData.get(field_145850_b);
    }

    String sourceId() {
        // Falls back to the owner when the selected sphere no longer exists in the saved data.
        return progress().getSphere(source) == null ? owner : source;
    }

    void cycleSource() {
        // Steps to the next non-empty sphere id in sorted order and wraps around. Example: ids
        // [a,b,c] with c current give (2+1)%3 = 0, so a; a current id that is missing gives index
        // -1+1 = 0.
        List<String> ids = new ArrayList<>();
        progress().forEachSphere((id, sphere) -> {
            if (!id.isEmpty()) ids.add(id);
        });
        if (ids.isEmpty()) return;
        Collections.sort(ids);
        source = ids.get((ids.indexOf(sourceId()) + 1) % ids.size());
        func_70296_d();
    }

    boolean toggleAnnihilation() {
        // Annihilation can be toggled only while the hub shows the owner's own sphere, and a
        // change is persisted only when CelestialProgress accepts it.
        if (!owner.equals(sourceId())) return false;
        DysonSphereProgressSavedData data = progress();
        DysonSphereStructure sphere = data.getSphere(owner);
        if (sphere == null) return false;
        CelestialProgress progress = CelestialLifecycle.readSphere(sphere);
        if (!progress.toggleAnnihilation()) return false;
        CelestialLifecycle.persist(sphere, progress);
        data.markProgressDirty();
        return true;
    }

    boolean isPersonalSource() {
        return owner.equals(sourceId());
    }

    public DysonSphereEnergyAccount activeEnergyAccount() {
        if (!isActive()) return null;
        DysonSphereStructure sphere = progress().getSphere(sourceId());
        DysonSphereEnergy energy = sphere == null ? null : sphere.getEnergyAccount();
        return energy instanceof DysonSphereEnergyAccount ? (DysonSphereEnergyAccount) energy : null;
    }

    private BigNumber extract(BigNumber maximum, int rfPerUnit, boolean simulate) {
        DysonSphereEnergyAccount account = activeEnergyAccount();
        // An inactive hub or a missing account yields zero, and the saved data is marked dirty
        // only after a real, positive extraction.
        if (account == null) return BigNumber.valueOf(0L);
        BigNumber extracted = account.extractForHub(maximum, rfPerUnit, simulate);
        if (!simulate && extracted.signum() > 0) progress().markProgressDirty();
        return extracted;
    }

    BigNumber storedRf() {
        DysonSphereEnergyAccount account = activeEnergyAccount();
        return account == null ? BigNumber.valueOf(0L) : account.totalStored();
    }

    @Override
    public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
        // The BigNumber interface converts at Config.rfPerEu per unit, and getEnergyStored divides
        // stored RF by the same factor.
        return extract(maximum, Config.rfPerEu, simulate);
    }

    @Override
    public BigNumber getEnergyStored() {
        return storedRf().divideSmallInteger(Config.rfPerEu);
    }

    @Override
    public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
        return BigNumber.valueOf(0L);
    }

    @Override
    public boolean canReceive() {
        return false;
    }

    @Override
    public boolean canExtract() {
        return isActive();
    }

    @Override
    public long extractEnergyL(long maximum, boolean simulate) {
        // The long methods wrap the BigNumber versions, so they apply the same conversion and
        // checks.
        return extractEnergy(BigNumber.valueOf(maximum), simulate).getEnergyStoredLong();
    }

    @Override
    public long receiveEnergyL(long maximum, boolean simulate) {
        return 0L;
    }

    @Override
    public long getEnergyStoredL() {
        return getEnergyStored().getEnergyStoredLong();
    }

    @Override
    public long getMaxEnergyStoredL() {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean canConnectEnergy(ForgeDirection side) {
        return true;
    }

    @Override
    public int extractEnergy(ForgeDirection side, int maximum, boolean simulate) {
        // The int RF interface uses a rate of 1, so units are raw RF.
        return (int) extract(BigNumber.valueOf(maximum), 1, simulate).getEnergyStoredLong();
    }

    @Override
    public int getEnergyStored(ForgeDirection side) {
        // Clamped so totals larger than the int range report as Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, storedRf().getEnergyStoredLong());
    }

    @Override
    public int getMaxEnergyStored(ForgeDirection side) {
        return Integer.MAX_VALUE;
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74778_a("owner", owner);
        tag.func_74778_a("source", source);
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        owner = tag.func_74779_i("owner");
        source = tag.func_74779_i("source");
    }

    @Override
    public void onDataPacket(NetworkManager manager, S35PacketUpdateTileEntity packet) {
        view = packet.func_148857_g();
    }
}
