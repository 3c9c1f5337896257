/*
 * Pushes mana from a hub into Botania mana pools on the six blocks that touch it, and reaches
 * Botania only through reflection. The pool interface is looked up once, lazily, when ApiHolder is
 * first touched. Two class names are tried, and each one whose methods match the expected
 * signatures is kept. pushToAdjacentPools checks its inputs and whether an API resolved, then
 * gives ManaTransfer.push a lookup that turns a face index into a pool adapter. push walks the
 * faces in order, fills each pool up to its free space and adds up what the pools actually gained.
 */
package com.tortevio.dysoncubeprojectaddon.integration.botania;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModList;

/**
 * Reflective bridge to Botania's direct-neighbour mana pools.
 *
 * <p>Botania exposes mana as {@code int}, so each pool takes at most {@link Integer#MAX_VALUE} per
 * call and one request is clamped to the total of the six neighbours.
 */
public final class BotaniaManaBridge {
    /**
     * The index order matches the face numbers 0 to 5 that ManaTransfer.push passes to the lookup.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private BotaniaManaBridge() {
    }

    /**
     * True only when botania is loaded and at least one interface name resolved; reading
     * ApiHolder.APIS here is what triggers that resolution.
     */
    public static boolean available() {
        try {
            ModList mods = ModList.get();
            if (mods == null || !mods.isLoaded("botania")) {
                return false;
            }
            for (PoolApi api : ApiHolder.APIS) {
                if (api != null) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public static BigNumber pushToAdjacentPools(Level level, BlockPos hubPos, BigNumber requested) {
        // A set f_46443_ flag on the level, a zero or negative request, or an unresolved API all
        // return zero without touching the world.
        if (level == null || hubPos == null || level.f_46443_
                || requested == null || requested.signum() <= 0 || !available()) {
            return new BigNumber(0L);
        }
        // Example: a request of 10,000 with 3,000 free in the face-0 pool and 100,000 free in the
        // face-2 pool puts 3,000 into the first and 7,000 into the second, and returns 10,000.
        return ManaTransfer.push(requested, face -> {
            BlockPos neighborPos = hubPos.m_121945_(DIRECTIONS[face]);
            if (!level.m_46805_(neighborPos)) {
                return null;
            }
            BlockEntity neighbor = level.m_7702_(neighborPos);
            // The first API whose interface the block entity implements wins; a null block entity
            // binds to none, since isInstance rejects null.
            for (PoolApi api : ApiHolder.APIS) {
                if (api == null) {
                    continue;
                }
                ManaTransfer.Pool pool = api.bind(neighbor);
                if (pool != null) {
                    return pool;
                }
            }
            return null;
        });
    }

    /**
     * Resolves one supported Botania mana-pool API version without importing either API version.
     * Accepting only an interface also prevents a concrete pool's unrelated overload/method from
     * masquerading as the requested contract.
     */
    static PoolApi resolvePoolApi(Class<?> poolType) {
        if (poolType == null || !poolType.isInterface()) {
            return null;
        }
        try {
            Method current = poolType.getMethod("getCurrentMana");
            Method maximum = poolType.getMethod("getMaxMana");
            Method receive = poolType.getMethod("receiveMana", int.class);
            // Any signature mismatch leaves that name null in ApiHolder.APIS.
            if (current.getReturnType() != int.class
                    || maximum.getReturnType() != int.class
                    || receive.getReturnType() != void.class) {
                return null;
            }
            return new PoolApi(poolType, current, maximum, receive);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static PoolApi resolvePoolApi(String className) {
        try {
            // Passing false skips static initialization, so only loading the class is attempted.
            return resolvePoolApi(Class.forName(className, false, BotaniaManaBridge.class.getClassLoader()));
        } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * The lookups run on first use of this holder rather than when the bridge class loads; the
     * array is final, so a name that failed stays null for the session.
     */
    private static final class ApiHolder {
        private static final PoolApi[] APIS = {
                resolvePoolApi("vazkii.botania.api.mana.ManaPool"),
                resolvePoolApi("velrondevs.botania.api.mana.ManaPool"),
        };
    }

    /** Shared, reflection-only binding for the supported Botania mana-pool API spelling. */
    record PoolApi(Class<?> poolType, Method current, Method maximum, Method receive) {
        ManaTransfer.Pool bind(Object candidate) {
            if (!poolType.isInstance(candidate)) {
                return null;
            }
            return new ManaTransfer.Pool() {
                @Override
                public int getCurrentMana() throws ReflectiveOperationException {
                    // Exceptions thrown by the pool arrive wrapped in InvocationTargetException, a
                    // ReflectiveOperationException that push catches for that face.
                    return (Integer) current.invoke(candidate);
                }

                @Override
                public int getMaxMana() throws ReflectiveOperationException {
                    return (Integer) maximum.invoke(candidate);
                }

                @Override
                public void receiveMana(int amount) throws ReflectiveOperationException {
                    receive.invoke(candidate, amount);
                }
            };
        }
    }
}
