/*
 * Turns a planet's catalog groups into concrete item or fluid outputs. `resolve` reads each group
 * id by its prefix ("compounds", "fluid:", "ore:", "item:"); an unrecognized id gives no
 * candidates. `preview` lists the distinct outputs of all groups in order. `roll` picks a group by
 * weight among the groups that resolve to something, then a uniform candidate within it, and falls
 * back to a fixed block.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import cpw.mods.fml.common.registry.GameRegistry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.oredict.OreDictionary;

/** Resolves planetary mining outputs from the planet catalog. */
public final class PlanetaryResource
{
    private PlanetaryResource() {}

    public enum Kind
    {
        /**
         * Mass per unit for each kind, parsed from strings so the decimals are exact.
         */
        ROCK("2"), SOIL("1.5"), ICE("0.9"), FLUID("0.001");

        final BigDecimal kg;

        Kind(String kg) {
            this.kg = new BigDecimal(kg);
        }
    }

    /**
     * Each output built in this file sets exactly one of item or fluid.
     */
    public static final class Output
    {
        public final ItemStack item;

        public final FluidStack fluid;

        public final Kind kind;

        Output(ItemStack item, FluidStack fluid, Kind kind) {
            this.item = item;
            this.fluid = fluid;
            this.kind = kind;
        }

        /**
         * Fluid outputs made here always carry amount 1.
         */
        public boolean isFluid() {
            return fluid != null && fluid.amount > 0;
        }
    }

    static List<Output> preview(String planet) {
        MiningPlanetCatalog.Planet definition = MiningPlanetCatalog.get(planet);
        List<Output> resources = new ArrayList<>();
        for (MiningPlanetCatalog.Group group : definition.groups) {
            for (Output output : resolve(group.id, definition.fluids)) {
                boolean duplicate = false;
                for (Output previous : resources) {
                    // Fluids match on the same Fluid instance and items by func_77969_a; a fluid
                    // and an item never count as duplicates.
                    duplicate = output.isFluid() && previous.isFluid()
                            ? output.fluid.getFluid() == previous.fluid.getFluid()
                            : !output.isFluid() && !previous.isFluid() && output.item.func_77969_a(previous.item);
                    if (duplicate) break;
                }
                if (!duplicate) resources.add(output);
            }
        }
        return resources;
    }

    /**
     * Groups get cumulative exclusive upper bounds. For weights 3, an unresolvable group, and 5,
     * the bounds are 3 and 8: a roll of 0–2 picks the first group and 3–7 the second. A group that
     * resolves to nothing adds no weight.
     */
    public static Output roll(String planet, Random random) {
        MiningPlanetCatalog.Planet definition = MiningPlanetCatalog.get(planet);
        List<ResolvedGroup> available = new ArrayList<>();
        int total = 0;
        for (MiningPlanetCatalog.Group group : definition.groups) {
            List<Output> candidates = resolve(group.id, definition.fluids);
            if (candidates.isEmpty()) continue;
            available.add(new ResolvedGroup(total += group.weight, candidates));
        }
        // nextInt needs a positive bound, so a total of zero goes straight to the fallback.
        if (total > 0) {
            int rolled = random.nextInt(total);
            for (ResolvedGroup group : available) {
                if (rolled < group.upperBound) return group.outputs.get(random.nextInt(group.outputs.size()));
            }
        }
        return new Output(new ItemStack(Blocks.field_150348_b), null, Kind.ROCK);
    }

    private static List<Output> resolve(String id, String[] fluidNames) {
        List<Output> candidates = new ArrayList<>();
        // Gives one candidate per distinct registered fluid among the planet's names and skips
        // names that resolve to no fluid.
        if ("compounds".equals(id)) {
            Set<Fluid> fluids = new LinkedHashSet<>();
            for (String name : fluidNames) {
                Fluid fluid = findFluid(name);
                if (fluid != null && fluids.add(fluid)) candidates.add(fluidOutput(fluid));
            }
        } else if (id.startsWith("fluid:")) {
            Fluid fluid = findFluid(id.substring(6));
            if (fluid != null) candidates.add(fluidOutput(fluid));
        } else if (id.startsWith("ore:")) {
            String ore = id.substring(4);
            // A vanilla ore wins; otherwise the "ore" + name dictionary entries are kept only if
            // their metadata is concrete and their item maps back to itself through its block.
            ItemStack vanilla = vanillaOre(ore);
            if (vanilla != null) {
                candidates.add(new Output(vanilla, null, Kind.ROCK));
            } else {
                for (ItemStack stack : OreDictionary.getOres("ore" + ore, false)) {
                    if (stack != null && stack.func_77973_b() != null && stack.func_77960_j() != OreDictionary.WILDCARD_VALUE
                            && Item.func_150898_a(Block.func_149634_a(stack.func_77973_b())) == stack.func_77973_b()) {
                        candidates.add(new Output(new ItemStack(stack.func_77973_b(), 1, stack.func_77960_j()), null, Kind.ROCK));
                    }
                }
            }
        } else if (id.startsWith("item:")) {
            String name = id.substring(5);
            ItemStack stack = findItem(name);
            if (stack != null) candidates.add(new Output(stack, null, kind(name)));
        }
        return candidates;
    }

    private static Fluid findFluid(String name) {
        // Tries the name as given, then with underscores dropped, then with underscores turned
        // into dots: "a_b" tries "a_b", "ab", "a.b". The first registered match wins.
        for (String id : new String[]{name, name.replace("_", ""), name.replace('_', '.')}) {
            Fluid fluid = FluidRegistry.getFluid(id);
            if (fluid != null) return fluid;
        }
        return null;
    }

    private static Output fluidOutput(Fluid fluid) {
        return new Output(null, new FluidStack(fluid, 1), Kind.FLUID);
    }

    // Vanilla ore blocks take precedence over ore dictionary entries.
    private static ItemStack vanillaOre(String name) {
        switch (name) {
            case "Iron": return new ItemStack(Blocks.field_150366_p);
            case "Gold": return new ItemStack(Blocks.field_150352_o);
            case "Diamond": return new ItemStack(Blocks.field_150482_ag);
            case "Lapis": return new ItemStack(Blocks.field_150369_x);
            case "Redstone": return new ItemStack(Blocks.field_150450_ax);
            case "Emerald": return new ItemStack(Blocks.field_150412_bA);
            case "Coal": return new ItemStack(Blocks.field_150365_q);
            default: return null;
        }
    }

    /**
     * Parses "name@meta", with meta defaulting to 0; a non-numeric meta throws
     * NumberFormatException. It looks in "minecraft" and then "etfuturum". If neither has granite,
     * diorite or andesite, it uses etfuturum "stone" with meta 1, 3 or 5, which replaces any given
     * meta.
     */
    private static ItemStack findItem(String token) {
        String[] fields = token.split("@", 2);
        String name = fields[0];
        int meta = fields.length == 2 ? Integer.parseInt(fields[1]) : 0;
        net.minecraft.item.Item item = GameRegistry.findItem("minecraft", name);
        if (item == null) {
            item = GameRegistry.findItem("etfuturum", name);
        }
        if (item == null && ("granite".equals(name) || "diorite".equals(name) || "andesite".equals(name))) {
            item = GameRegistry.findItem("etfuturum", "stone");
            meta = "granite".equals(name) ? 1 : "diorite".equals(name) ? 3 : 5;
        }
        return item == null ? null : new ItemStack(item, 1, meta);
    }

    private static Kind kind(String name) {
        if (name.contains("ice") || name.startsWith("snow")) return Kind.ICE;
        if (name.equals("dirt") || name.equals("clay") || name.equals("gravel")
                || name.equals("sand") || name.startsWith("sand@")) return Kind.SOIL;
        return Kind.ROCK;
    }

    private static final class ResolvedGroup
    {
        /**
         * Exclusive cumulative weight bound checked by roll.
         */
        final int upperBound;
        final List<Output> outputs;

        ResolvedGroup(int upperBound, List<Output> outputs) {
            this.upperBound = upperBound;
            this.outputs = outputs;
        }
    }
}
