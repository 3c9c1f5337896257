/*
 * Ejector payload that turns launched items into antimatter mass for a star in its annihilation
 * phase. A fixed table gives the mass of vanilla metal blocks and ingots, optional netherite items
 * and two Dyson items. Compressed items report their own capped mass. Each launch reads the star's
 * progress from the sphere, caps the item's mass at what the star still needs, and then feeds and
 * saves it. A simulated launch returns the same result without changing anything.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.buuz135.dysoncubeproject.api.DysonEjectorPayload;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import cpw.mods.fml.common.registry.GameRegistry;

import java.math.BigDecimal;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public final class AntimatterPayload implements DysonEjectorPayload {
    /**
     * Keyed by item identity; items absent from the table count as massless and are therefore
     * unsupported.
     */
    private final Map<Item, BigDecimal> masses = new IdentityHashMap<Item, BigDecimal>();
    public AntimatterPayload() {
        mass(Item.func_150898_a(Blocks.field_150339_S), "0.015625");
        mass(Item.func_150898_a(Blocks.field_150340_R), "0.0275");
        mass(GameRegistry.findItem("etfuturum", "netherite_block"), "0.0390625");
        mass(Items.field_151042_j, "0.001736");
        mass(Items.field_151043_k, "0.003056");
        mass(GameRegistry.findItem("etfuturum", "netherite_ingot"), "0.00434");
        mass(DysonCubeProject.SOLAR_SAIL, "0.0005");
        mass(DysonCubeProject.BEAM, "0.001");
    }
    /**
     * Optional items that are not registered come back as null and are simply left out of the
     * table.
     */
    private void mass(Item item, String kilograms) { if (item != null) masses.put(item, new BigDecimal(kilograms)); }
    /**
     * Returns zero for null or empty stacks and for a cap that is not positive. Otherwise it
     * returns the item's mass limited to the cap. The table value is used for the stack whatever
     * its count beyond being positive.
     */
    private BigDecimal mass(ItemStack stack, BigDecimal cap) {
        if (stack == null || stack.field_77994_a <= 0 || cap.signum() <= 0) return BigDecimal.ZERO;
        if (stack.func_77973_b() instanceof CompressedItem) return ((CompressedItem) stack.func_77973_b()).getMassKgCapped(stack, cap);
        return masses.getOrDefault(stack.func_77973_b(), BigDecimal.ZERO).min(cap);
    }
    /**
     * A cap of one only tests whether the item has any mass at all.
     */
    @Override public boolean supports(ItemStack stack) { return mass(stack, BigDecimal.ONE).signum() > 0; }
    @Override public boolean isActive(World world, String sphereId) {
        // The client side never counts as active, because sphere data is read only on the server.
        if (world == null || world.field_72995_K) return false;
        DysonSphereStructure sphere = DysonSphereProgressSavedData.get(world).getSphere(sphereId);
        return sphere != null && CelestialLifecycle.readSphere(sphere).isAnnihilation();
    }
    @Override public DysonEjectorPayload.Result launch(World world, String sphereId, ItemStack stack, boolean simulate) {
        if (world == null || world.field_72995_K) return DysonEjectorPayload.Result.REJECTED;
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(world);
        DysonSphereStructure sphere = data.getSphere(sphereId);
        if (sphere == null) return DysonEjectorPayload.Result.REJECTED;
        CelestialProgress star = CelestialLifecycle.readSphere(sphere);
        if (!star.isAnnihilation()) return DysonEjectorPayload.Result.REJECTED;
        BigDecimal remaining = star.remainingAntimatterMass();
        // Capping at the remaining mass means a star is never fed past its requirement.
        BigDecimal acceptedMass = mass(stack, remaining);
        if (acceptedMass.signum() <= 0) return DysonEjectorPayload.Result.REJECTED;
        if (!simulate) {
            // Progress is changed only on a real launch. It is then written back to the sphere and
            // the saved data is marked dirty so it gets saved.
            star.feedAntimatter(acceptedMass, world.field_73012_v, CosmicHeart.get(world).antimatterMultiplier());
            CelestialLifecycle.persist(sphere, star);
            data.markProgressDirty();
        }
        // For example, with 0.001 kg remaining, an iron ingot (0.001736) is capped to 0.001. That
        // equals the remaining mass, so the result is ACCEPTED_STOP. compareTo ignores scale, so
        // 0.0010 and 0.001 also match.
        return acceptedMass.compareTo(remaining) == 0
                ? DysonEjectorPayload.Result.ACCEPTED_STOP : DysonEjectorPayload.Result.ACCEPTED;
    }
}
