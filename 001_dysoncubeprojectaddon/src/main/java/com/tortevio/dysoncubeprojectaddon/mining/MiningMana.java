/*
 * Accumulates mana from mined resource units and pushes it into Botania mana pools beside a mining
 * hub. configure sets static settings shared by all hubs from a config file; addProduced turns
 * units into mana in a per-instance BigDecimal store; push drains that store into adjacent pools
 * within a per-call budget; write and read keep the store in NBT. Botania is reached only through
 * reflection in BotaniaPool, so with the mod or its interfaces absent, production and output do
 * nothing.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import cpw.mods.fml.common.Loader;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.util.ForgeDirection;

import sonar.fluxnetworks.api.energy.BigNumber;

final class MiningMana {
    private static final String CATEGORY = "botaniaMana";

    private static boolean enabled = true;
    /**
     * Defaults until configure runs: only "symbiotic" produces mana.
     */
    private static Set<String> planets = new HashSet<>(Arrays.asList("symbiotic"));
    private static int yield = 1;
    private static int outputLimit = 1_000_000;
    /**
     * Per-hub balance with no upper bound, kept as BigDecimal so large BigNumber inputs are not
     * cut down to a fixed width.
     */
    private BigDecimal stored = BigDecimal.ZERO;

    static void configure(File directory) {
        Configuration config = new Configuration(new File(directory, "dysoncubeproject_addon-mining.cfg"));
        config.load();
        enabled = config.getBoolean("enabled", CATEGORY, true, "Enable mana generation and output when Botania is installed.");
        planets = new HashSet<>(Arrays.asList(config.getStringList("planetIds", CATEGORY, new String[] {"symbiotic"},
                "Planet IDs that generate mana. An empty list disables generation.")));
        yield = config.getInt("manaPerResourceUnit", CATEGORY, 1, 0, Integer.MAX_VALUE,
                "Mana per unit mined.");
        outputLimit = config.getInt("maxManaOutputPerCycle", CATEGORY, 1_000_000, 0, Integer.MAX_VALUE,
                "Combined mana sent to pools from one mining hub every five ticks.");
        // The file is rewritten only when loading added or changed entries.
        if (config.hasChanged()) config.save();
    }

    void addProduced(String planet, BigNumber units) {
        // Production is dropped, not deferred, when any condition fails, so mana never builds up
        // while it cannot be sent anywhere.
        if (!enabled || yield == 0 || units.signum() <= 0 || !planets.contains(planet) || !available()) return;
        // The BigNumber is read as coefficient times ten to the exponent: coefficient 1.5 with
        // exponent 3 at yield 2 gives 1500 times 2, which is 3000. intValueExact throws if the
        // exponent does not fit in an int.
        BigDecimal produced = units.getCoefficient()
                .scaleByPowerOfTen(units.toBigIntegerExponent().intValueExact())
                .multiply(BigDecimal.valueOf(yield));
        stored = stored.add(produced);
    }

    static boolean available() {
        return Loader.isModLoaded("Botania") && BotaniaPool.INSTANCE != null;
    }

    static int outputLimit() {
        return outputLimit;
    }

    BigNumber amount() {
        return BigNumber.fromBigDecimal(stored);
    }

    int push(World world, TileEntity origin, int budget) {
        if (!enabled || stored.signum() <= 0 || budget <= 0 || !available()) return 0;
        int pushed = 0;
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            // Stops once the budget is used up or the store is empty, leaving later sides untried.
            if (pushed == budget || stored.signum() == 0) break;
            int x = origin.field_145851_c + side.offsetX;
            int y = origin.field_145848_d + side.offsetY;
            int z = origin.field_145849_e + side.offsetZ;
            // Positions that are not loaded are skipped rather than fetched.
            if (!world.func_72899_e(x, y, z)) continue;
            TileEntity entity = world.func_147438_o(x, y, z);
            if (entity == null || entity.func_145837_r()) continue;
            // The offer is the smaller of the stored mana and the unused budget: budget 100 with
            // 60 already pushed and 500 stored offers 40. intValue drops any fraction.
            int preferred = stored.min(BigDecimal.valueOf(budget - pushed)).intValue();
            int sent = BotaniaPool.INSTANCE.send(entity, preferred);
            if (sent > 0) {
                // Only what the pool accepted leaves the store; the rest stays for the next side
                // or the next call.
                stored = stored.subtract(BigDecimal.valueOf(sent));
                pushed += sent;
            }
        }
        return pushed;
    }

    void write(NBTTagCompound tag) {
        // A zero balance writes no key at all.
        if (stored.signum() <= 0) return;
        // Both forms share one key, which read hands back to MiningDecimalNbt.decode.
        if (MiningDecimalNbt.needsBinary(stored)) tag.func_74782_a("botaniaMana", MiningDecimalNbt.encode(stored));
        else tag.func_74778_a("botaniaMana", stored.toString());
    }

    void read(NBTTagCompound tag) {
        BigDecimal loaded = MiningDecimalNbt.decode(tag, "botaniaMana");
        // A null decode result resets the store to zero instead of keeping the previous balance.
        stored = loaded == null ? BigDecimal.ZERO : loaded;
    }

    static final class BotaniaPool {
        /**
         * Resolved once when the class initialises; null makes available() false for the rest of
         * the run.
         */
        static final BotaniaPool INSTANCE = resolveInstalled();
        private final Class<?> type;
        private final Class<?> spaceType;
        private final Method availableSpace;
        private final Method current;
        private final Method receive;

        private BotaniaPool(Class<?> type, Class<?> spaceType, Method availableSpace, Method current, Method receive) {
            this.type = type;
            this.spaceType = spaceType;
            this.availableSpace = availableSpace;
            this.current = current;
            this.receive = receive;
        }

        private static BotaniaPool resolveInstalled() {
            try {
                ClassLoader loader = MiningMana.class.getClassLoader();
                // Passing false loads the interface without running its static initialisers.
                Class<?> pool = Class.forName("vazkii.botania.api.mana.IManaPool", false, loader);
                Class<?> spark = Class.forName("vazkii.botania.api.mana.spark.ISparkAttachable", false, loader);
                return resolve(pool, spark);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
                return null;
            }
        }

        /** Resolves the small Botania contract without needing the compile-time artifact. */
        static BotaniaPool resolve(Class<?> type, Class<?> spaceType) {
            try {
                Method current = type.getMethod("getCurrentMana");
                Method availableSpace = spaceType.getMethod("getAvailableSpaceForMana");
                Method receive = type.getMethod("recieveMana", int.class);
                // Return types are checked up front so the int casts in send match what the
                // methods return.
                if (receive.getReturnType() != void.class || current.getReturnType() != int.class
                        || availableSpace.getReturnType() != int.class) return null;
                return new BotaniaPool(type, spaceType, availableSpace, current, receive);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
                return null;
            }
        }

        int send(TileEntity entity, int maximum) {
            // The tile must implement both interfaces, because mana is read from one and free
            // space from the other.
            if (maximum <= 0 || !type.isInstance(entity) || !spaceType.isInstance(entity)) return 0;
            int before;
            int available;
            try {
                before = (int) current.invoke(entity);
                available = Math.max(0, (int) availableSpace.invoke(entity));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError rejected) {
                return 0;
            }

            // The request is capped by the pool's reported free space, already clamped to zero or
            // more.
            int requested = Math.min(maximum, available);
            if (requested == 0) return 0;
            try {
                receive.invoke(entity, requested);
            } catch (IllegalAccessException rejected) {
                return 0;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // The pool may still have taken mana; the measured change below decides.
            }
            int accepted;
            try {
                // The subtraction is done in long so it cannot overflow; the change is clamped
                // between 0 and the request. Before 900, after 1000, request 150 gives 100
                // accepted.
                long delta = (long) (int) current.invoke(entity) - before;
                accepted = (int) Math.max(0, Math.min(requested, delta));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError rejected) {
                // When the pool cannot be read back, count the full request as delivered.
                accepted = requested;
            }
            // The pool's chunk is marked changed so its new mana is saved.
            if (accepted > 0 && entity.func_145831_w() != null) {
                entity.func_145831_w().func_147476_b(entity.field_145851_c, entity.field_145848_d,
                        entity.field_145849_e, entity);
            }
            return accepted;
        }
    }
}
