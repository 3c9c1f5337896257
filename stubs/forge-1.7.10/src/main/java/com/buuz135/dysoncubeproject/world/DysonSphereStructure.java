// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.world;

import java.util.Map;
import java.util.TreeMap;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.api.DysonSphereEnergy;

import net.minecraft.nbt.NBTTagCompound;

/**
 * One Dyson sphere: its built beams and solar sails, its RF account, and named extension tags
 * other mods keep on it. Everything is saved with the progress data.
 */
public class DysonSphereStructure {
    /** Makes a sphere's account from its saved tag (null when none) and its old plain power figure. */
    @FunctionalInterface
    public interface EnergyFactory {
        DysonSphereEnergy create(NBTTagCompound saved, int legacyPower);
    }

    /** Takes launched beams and sails in place of the built counters; true when accepted. */
    @FunctionalInterface
    public interface LaunchStock {
        boolean offer(DysonSphereStructure sphere, int beams, int sails, boolean simulate);
    }

    private static EnergyFactory energyFactory = BasicEnergy::new;
    private static LaunchStock launchStock;

    private int beams;
    private int solarPanels;
    private long lastConsumedPower;
    private final Map<String, NBTTagCompound> extensions = new TreeMap<>();
    private DysonSphereEnergy energy;
    private NBTTagCompound savedEnergy;
    private int legacyPower;

    public static void registerEnergyFactory(EnergyFactory factory) {
        energyFactory = factory;
    }

    public static void registerLaunchStock(LaunchStock stock) {
        launchStock = stock;
    }

    public boolean hasExtension(String key) {
        return extensions.containsKey(key);
    }

    /** The stored tag itself, or a new empty one (not stored) when there is none. */
    public NBTTagCompound getExtensionData(String key) {
        NBTTagCompound tag = extensions.get(key);
        return tag == null ? new NBTTagCompound() : tag;
    }

    public void setExtensionData(String key, NBTTagCompound tag) {
        extensions.put(key, tag);
    }

    public void removeExtensionData(String key) {
        extensions.remove(key);
    }

    /** Made on first use through the registered factory, from what was saved. */
    public DysonSphereEnergy getEnergyAccount() {
        if (energy == null) {
            energy = energyFactory.create(savedEnergy, legacyPower);
            savedEnergy = null;
        }
        return energy;
    }

    public int getSolarPanels() {
        return solarPanels;
    }

    public int getBeams() {
        return beams;
    }

    /** Replaces the built counters (used by mods that track building themselves). */
    public void setStructureProjection(int beams, int sails) {
        this.beams = Math.max(0, beams);
        this.solarPanels = Math.max(0, sails);
    }

    /** RF drawn from the account during the last generation cycle. */
    public long getLastConsumedPower() {
        return lastConsumedPower;
    }

    /**
     * Launches beams and sails into this sphere: through the registered launch stock when there is
     * one, else onto the built counters, where sails need beams to carry them (beamToSolarPanelRatio
     * each) and stop at maxSolarPanels.
     */
    public boolean launch(int beams, int sails, boolean simulate) {
        if (launchStock != null) return launchStock.offer(this, beams, sails, simulate);
        if (beams < 0 || sails < 0 || beams == 0 && sails == 0) return false;
        long newBeams = (long) this.beams + beams;
        long newSails = (long) solarPanels + sails;
        if (newBeams > Integer.MAX_VALUE || newSails > Math.min(Config.maxSolarPanels, newBeams * Config.beamToSolarPanelRatio))
            return false;
        if (!simulate) {
            this.beams = (int) newBeams;
            solarPanels = (int) newSails;
        }
        return true;
    }

    /** One generation cycle: records what was drawn since the last one, then lets the account generate. */
    boolean generate() {
        DysonSphereEnergy account = getEnergyAccount();
        lastConsumedPower = account.consumedPower();
        return account.generate(this);
    }

    void readFromNBT(NBTTagCompound tag) {
        beams = tag.func_74762_e("beams");
        solarPanels = tag.func_74762_e("solarPanels");
        lastConsumedPower = tag.func_74763_f("lastConsumedPower");
        legacyPower = tag.func_74762_e("power");
        savedEnergy = tag.func_150297_b("energy", 10) ? tag.func_74775_l("energy") : null;
        energy = null;
        extensions.clear();
        NBTTagCompound ext = tag.func_74775_l("extensions");
        for (Object key : ext.func_150296_c()) extensions.put((String) key, ext.func_74775_l((String) key));
    }

    NBTTagCompound writeToNBT() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("beams", beams);
        tag.func_74768_a("solarPanels", solarPanels);
        tag.func_74772_a("lastConsumedPower", lastConsumedPower);
        NBTTagCompound saved = energy != null ? energy.save() : savedEnergy;
        if (saved != null) tag.func_74782_a("energy", saved);
        if (energy == null) tag.func_74768_a("power", legacyPower);
        NBTTagCompound ext = new NBTTagCompound();
        extensions.forEach((key, value) -> ext.func_74782_a(key, value.func_74737_b()));
        tag.func_74782_a("extensions", ext);
        return tag;
    }

    /** The base mod's own account, used until another is registered: plain int RF. */
    static final class BasicEnergy implements DysonSphereEnergy {
        private int stored;
        private int consumed;

        BasicEnergy(NBTTagCompound saved, int legacyPower) {
            stored = saved == null ? Math.max(0, legacyPower) : saved.func_74762_e("stored");
        }

        @Override
        public int extract(int maximum) {
            int taken = Math.max(0, Math.min(stored, maximum));
            stored -= taken;
            consumed += taken;
            return taken;
        }

        @Override
        public boolean generate(DysonSphereStructure sphere) {
            long generated = (long) sphere.getSolarPanels() * Config.powerPerSail;
            boolean changed = generated > 0 || consumed > 0;
            stored = (int) Math.min(Integer.MAX_VALUE, stored + generated);
            consumed = 0;
            return changed;
        }

        @Override
        public NBTTagCompound save() {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("stored", stored);
            return tag;
        }

        @Override
        public int storedPower() {
            return stored;
        }

        @Override
        public int consumedPower() {
            return consumed;
        }
    }
}
