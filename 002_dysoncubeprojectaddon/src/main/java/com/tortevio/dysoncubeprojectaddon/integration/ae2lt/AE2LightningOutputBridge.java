/*
 * Links the Cosmic Mining Hub to the optional lightning-energy API, whose capability, handler
 * type, tier constants and methods are all found by reflection on first use. When any lookup
 * fails, every entry point does nothing. discover() runs once under a class lock and fills the
 * static fields that register, push, createHandler and the private helpers read; each public
 * method calls it before using them. register publishes a hub's proxy handler as a block
 * capability, and createHandler builds that proxy, which only allows extraction. push visits the
 * six neighbours, finds a receiving handler by capability or by the host fallback, and hands each
 * lightning resource to transfer, which simulates, extracts, commits and refunds any shortfall.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2lt;

import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightningResource;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Optional AE2LT output bridge. All Lightning/AE2 classes are discovered lazily
 * so the addon remains loadable when the integration is absent.
 */
public final class AE2LightningOutputBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String CAPABILITIES_CLASS = "com.moakiee.ae2lt.api.AE2LTCapabilities";
    private static final String HANDLER_CLASS = "com.moakiee.ae2lt.api.lightning.ILightningEnergyHandler";
    private static final String TIER_CLASS = "com.moakiee.ae2lt.api.lightning.LightningTier";
    private static final String LIGHTNING_API_CLASS = "com.moakiee.ae2lt.api.lightning.LightningApi";
    private static final String ACTION_HOST_CLASS = "appeng.api.networking.security.IActionHost";

    /**
     * These two flags are volatile so the unsynchronized first check in discover sees what was
     * written inside the lock; the plain fields below are assigned before discoveryComplete is set
     * in the finally block, so that volatile write also publishes them.
     */
    private static volatile boolean discoveryComplete;
    private static volatile boolean available;
    /**
     * Stays null unless discovery succeeds; the code reads these fields only after checking
     * available, or from helpers that push reaches past that check.
     */
    private static Object lightningCapability;
    private static Class<?> handlerType;
    private static Object highVoltage;
    private static Object extremeHighVoltage;
    private static Method insertMethod;
    private static Class<?> actionHostType;
    private static Method lightningHandlerForHostMethod;

    private AE2LightningOutputBridge() {}

    public static boolean isAvailable() {
        discover();
        return available;
    }

    public static void register(RegisterCapabilitiesEvent event, Block legacyEnergyPort) {
        discover();
        if (!available) {
            return;
        }
        // The unchecked cast depends on the reflected field being a block capability keyed by
        // Direction; the provider ignores the side and returns null for any block entity that is
        // not a hub.
        event.registerBlock(
                (BlockCapability<Object, Direction>) lightningCapability,
                (level, pos, state, blockEntity, side) -> blockEntity instanceof CosmicMiningHubBlockEntity hub
                        ? hub.getLightningCapabilityHandler()
                        : null,
                OverhaulContent.getCosmicMiningHubBlock());
    }

    /**
     * Pushes stored HV/EHV into adjacent AE2LT handlers, extracting only what
     * the target accepted in simulation.
     */
    public static boolean push(CosmicMiningHubBlockEntity hub) {
        discover();
        // Client-side levels, removed or inactive hubs and a missing hub yield false before any
        // neighbour is looked at.
        if (!available || hub == null || hub.isRemoved() || !hub.isActiveHub()
                || hub.getLevel() == null || hub.getLevel().isClientSide) {
            return false;
        }

        final Level level = hub.getLevel();
        boolean transferred = false;
        for (Direction direction : Direction.values()) {
            final BlockPos targetPos = hub.getBlockPos().relative(direction);
            // Neighbours in chunks that are not loaded are skipped, so a push only queries loaded
            // positions.
            if (!level.hasChunkAt(targetPos)) {
                continue;
            }
            final BlockEntity targetEntity = level.getBlockEntity(targetPos);
            // A neighboring Cosmic Mining Hub also exposes the AE2LT capability;
            // never push into another hub.
            if (targetEntity instanceof CosmicMiningHubBlockEntity) {
                continue;
            }
            // The side passed is the opposite of the walk direction because the capability is
            // asked for on the target's face that touches the hub.
            Object handler = level.getCapability(
                    (BlockCapability<Object, Direction>) lightningCapability,
                    targetPos,
                    level.getBlockState(targetPos),
                    targetEntity,
                    direction.getOpposite());
            if (handler == null) {
                // Fall back to the handler AE2LT provides for an IActionHost.
                handler = lightningHandlerForHost(targetEntity);
            }
            if (handler == null) {
                continue;
            }
            // A copy that does not change is needed so the lambda below can capture the handler.
            final Object targetHandler = handler;

            // Every lightning resource is offered to the same handler, and each gets its tier
            // constant from tierFor.
            for (PlanetaryLightningResource resource : PlanetaryLightningResource.values()) {
                final Object tier = tierFor(resource);
                final long committed = transfer(hub, resource,
                        (amount, simulate) -> insert(targetHandler, tier, amount, simulate));
                if (committed > 0L) {
                    transferred = true;
                }
            }
        }
        // True when at least one resource moved a positive amount into at least one neighbour.
        return transferred;
    }

    /**
     * push passes a lambda over the reflective insert, so transfer does not depend on the
     * reflected handler type.
     */
    @FunctionalInterface
    interface LightningReceiver {
        long insert(long amount, boolean simulate);
    }

    /**
     * Simulates the insert and extracts only what the receiver can store. Any
     * shortfall or failure during the final insert is refunded to the hub.
     */
    static long transfer(CosmicMiningHubBlockEntity hub, PlanetaryLightningResource resource,
            LightningReceiver receiver) {
        if (hub.isRemoved() || !hub.isActiveHub() || resource == null) {
            return 0L;
        }
        // The hub's stored amount is capped to a long by quoteLong, so the receiver is offered at
        // most Long.MAX_VALUE.
        final long wanted = quoteLong(hub.getStoredLightning(resource));
        if (wanted <= 0L) {
            return 0L;
        }

        // The simulated answer is clamped to the range 0 to wanted; for example, wanted 500 with a
        // simulated 800 gives 500, and a simulated -1 gives 0.
        final long accepted = Math.max(0L, Math.min(wanted, receiver.insert(wanted, true)));
        if (accepted <= 0L) {
            return 0L;
        }
        // The hub may give less than was accepted, so only the amount actually extracted is
        // offered in the real insert.
        final long extracted = quoteLong(hub.extractLightning(resource, BigNumber.valueOf(accepted), false));
        if (extracted <= 0L) {
            return 0L;
        }
        final long committed;
        try {
            // Example: extracted 300 and the real insert takes 250, so committed is 250 and the 50
            // left over is refunded below.
            committed = Math.max(0L, Math.min(extracted, receiver.insert(extracted, false)));
        } catch (RuntimeException e) {
            // Give the energy back when the real insert throws.
            hub.refundLightning(resource, extracted);
            return 0L;
        }
        if (committed < extracted) {
            // Without this refund, any energy that was extracted but not delivered would disappear
            // from the hub.
            hub.refundLightning(resource, extracted - committed);
        }
        return committed;
    }

    @Nullable
    public static Object createHandler(CosmicMiningHubBlockEntity hub) {
        discover();
        if (!available || hub == null) {
            return null;
        }
        return createHandler(hub, handlerType);
    }

    /**
     * Builds the proxy straight from an interface type, loaded through that interface's class
     * loader; the public overload passes the reflected handler type.
     */
    static Object createHandler(CosmicMiningHubBlockEntity hub, Class<?> outputHandlerType) {
        return Proxy.newProxyInstance(
                outputHandlerType.getClassLoader(),
                new Class<?>[]{outputHandlerType},
                (proxy, method, args) -> invokeHandler(hub, proxy, method, args));
    }

    /**
     * Calls are told apart only by method name, not by parameter types, so any overload with a
     * matching name takes the same branch.
     */
    private static Object invokeHandler(CosmicMiningHubBlockEntity hub, Object proxy, Method method, Object[] args) {
        final String name = method.getName();
        // Checked before the arguments are parsed: the hub never accepts lightning, whatever tier
        // or amount is given.
        if (name.equals("insert")) {
            return 0L;
        }
        // Calls with no arguments, such as toString or hashCode, get a null resource, which makes
        // active false.
        final PlanetaryLightningResource resource = args == null || args.length == 0
                ? null
                : PlanetaryLightningResource.fromApiTier(args[0]);
        final boolean active = resource != null && !hub.isRemoved() && hub.isActiveHub();

        if (name.equals("extract")) {
            // Expects the argument order tier, amount, simulate; any Number amount is narrowed
            // through longValue before it is wrapped.
            if (!active || args.length != 3) {
                return 0L;
            }
            return quoteLong(hub.extractLightning(resource,
                    BigNumber.valueOf(((Number) args[1]).longValue()),
                    (Boolean) args[2]));
        }
        if (name.equals("getStored")) {
            return active ? quoteLong(hub.getStoredLightning(resource)) : 0L;
        }
        if (name.equals("getCapacity")) {
            // Capacity is reported as the long maximum whenever the hub is active, whatever it
            // stores.
            return active ? Long.MAX_VALUE : 0L;
        }
        if (name.equals("canInsert")) {
            // This is a one-way output facade.
            return false;
        }
        if (name.equals("canExtract")) {
            return active;
        }
        if (name.equals("isEmpty")) {
            // Tests the sign of the full stored value rather than its capped long view.
            return !active || hub.getStoredLightning(resource).signum() <= 0;
        }
        if (name.equals("isFull")) {
            // Full only once the long view of the stored amount is saturated.
            return active && quoteLong(hub.getStoredLightning(resource)) == Long.MAX_VALUE;
        }
        if (name.equals("toString")) {
            return "Dyson Planetary Lightning Output";
        }
        if (name.equals("hashCode")) {
            // Identity-based hashCode and equals make each proxy behave as a distinct object;
            // falling through to getDefaultValue would return null where a primitive is expected.
            return System.identityHashCode(proxy);
        }
        if (name.equals("equals")) {
            return proxy == (args == null ? null : args[0]);
        }
        // For ordinary interface methods getDefaultValue is null, so any other call returns null.
        return method.getDefaultValue();
    }

    private static long quoteLong(@Nullable BigNumber value) {
        // A null or non-positive amount is quoted as zero.
        if (value == null || value.signum() <= 0) {
            return 0L;
        }
        // Amounts at or above Long.MAX_VALUE are capped to it.
        return value.compareTo(BigNumber.valueOf(Long.MAX_VALUE)) >= 0
                ? Long.MAX_VALUE
                : Math.max(0L, value.getEnergyStoredLong());
    }

    /**
     * Any reflective or runtime failure counts as nothing accepted: in a simulation, transfer then
     * extracts nothing; in the real insert, committed becomes 0 and the whole extraction is
     * refunded.
     */
    private static long insert(Object handler, Object tier, long amount, boolean simulate) {
        try {
            return ((Number) insertMethod.invoke(handler, tier, amount, simulate)).longValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0L;
        }
    }

    @Nullable
    private static Object lightningHandlerForHost(@Nullable BlockEntity blockEntity) {
        // Only block entities that implement the action-host type are passed to the static forHost
        // method, which is why the invoke target is null.
        if (blockEntity == null || !actionHostType.isInstance(blockEntity)) {
            return null;
        }
        try {
            return lightningHandlerForHostMethod.invoke(null, blockEntity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static Object tierFor(PlanetaryLightningResource resource) {
        // Every resource other than the extreme tier maps to the high-voltage constant.
        return resource == PlanetaryLightningResource.EXTREME_HIGH_VOLTAGE
                ? extremeHighVoltage : highVoltage;
    }

    /**
     * Double-checked locking keeps the reflective lookups to a single run, even when several
     * threads call at once.
     */
    private static void discover() {
        if (discoveryComplete) {
            return;
        }
        synchronized (AE2LightningOutputBridge.class) {
            if (discoveryComplete) {
                return;
            }
            try {
                final Class<?> capabilitiesClass = Class.forName(CAPABILITIES_CLASS);
                final Field capabilityField = capabilitiesClass.getField("LIGHTNING_ENERGY_BLOCK");
                lightningCapability = capabilityField.get(null);
                handlerType = Class.forName(HANDLER_CLASS);
                final Class<?> tierType = Class.forName(TIER_CLASS);
                highVoltage = Enum.valueOf((Class<Enum>) tierType, "HIGH_VOLTAGE");
                extremeHighVoltage = Enum.valueOf((Class<Enum>) tierType, "EXTREME_HIGH_VOLTAGE");
                insertMethod = handlerType.getMethod("insert", tierType, long.class, boolean.class);
                actionHostType = Class.forName(ACTION_HOST_CLASS);
                final Class<?> lightningApiClass = Class.forName(LIGHTNING_API_CLASS);
                lightningHandlerForHostMethod = lightningApiClass.getMethod("forHost", actionHostType);
                // Set only after every class, field, constant and method has been resolved.
                available = true;
            } catch (ReflectiveOperationException | LinkageError e) {
                available = false;
                LOGGER.info("AE2 Lightning Technology bridge unavailable; high-voltage output disabled.");
            } finally {
                // Discovery is marked complete even on failure, so a missing integration is not
                // probed again on every call.
                discoveryComplete = true;
            }
        }
    }
}
