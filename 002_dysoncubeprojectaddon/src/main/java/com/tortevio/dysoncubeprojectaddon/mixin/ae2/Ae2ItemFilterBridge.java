/*
 * Reaches AE2 types only by name through reflection and a dynamic proxy, so this class loads even
 * when AE2 classes are absent. createNoBulkCellFilter builds a filter whose allowInsert refuses
 * stacks that the addon's rules class reports as bulk cells. wrapFiltered wraps an inventory in
 * AE2's filtered inventory using that filter, and cellsSegmentId fetches the key that identifies
 * the cell slots. Each catch returns null, false or the unwrapped inventory instead of rethrowing.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Unique;

final class Ae2ItemFilterBridge {
    private static final String ITEM_FILTER = "appeng.util.inv.filter.IAEItemFilter";
    private static final String FILTERED_INVENTORY = "appeng.util.inv.FilteredInternalInventory";

    private Ae2ItemFilterBridge() {
    }

    /**
     * Builds an AE2 item filter via a dynamic proxy that rejects bulk cells on insertion,
     * or returns null when AE2 is not present.
     */
    @Unique
    static Object createNoBulkCellFilter() {
        Class<?> filterType;
        try {
            filterType = Class.forName(ITEM_FILTER);
        } catch (ClassNotFoundException e) {
            return null;
        }

        // The handler answers every method of the filter interface. Only a three-argument
        // allowInsert whose third argument is an ItemStack gets the bulk-cell check, so a bulk
        // stack yields false and any other stack yields true.
        InvocationHandler handler = (proxy, method, args) -> {
            if ("allowInsert".equals(method.getName()) && args != null && args.length == 3
                    && args[2] instanceof ItemStack stack) {
                return !isBulkCell(stack);
            }
            return defaultReturn(method);
        };

        // The proxy is defined in the filter interface's own class loader, so the proxy class can
        // implement that interface.
        return Proxy.newProxyInstance(filterType.getClassLoader(), new Class<?>[]{filterType}, handler);
    }

    @Unique
    static Object wrapFiltered(Object inventory, Object filter) {
        // With no filter (AE2 missing) or no inventory, the input is passed back unchanged, so
        // callers can wrap without checking first.
        if (inventory == null || filter == null) {
            return inventory;
        }
        try {
            Class<?> filteredType = Class.forName(FILTERED_INVENTORY);
            Class<?> filterType = Class.forName(ITEM_FILTER);
            Class<?> internalInventory = Class.forName("appeng.api.inventories.InternalInventory");
            // Requires a public (InternalInventory, IAEItemFilter) constructor; if it is missing
            // or throws, the catch returns the unfiltered inventory.
            Constructor<?> constructor = filteredType.getConstructor(internalInventory, filterType);
            return constructor.newInstance(inventory, filter);
        } catch (ReflectiveOperationException e) {
            return inventory;
        }
    }

    @Unique
    static Object cellsSegmentId() {
        try {
            Class<?> segmented = Class.forName("appeng.api.inventories.ISegmentedInventory");
            Field field = segmented.getField("CELLS");
            // CELLS is static, hence the null receiver.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static boolean isBulkCell(ItemStack stack) {
        try {
            // The rules class and method are looked up on every call; any reflective failure
            // counts as not bulk, so insertion is allowed.
            Class<?> rules = Class.forName("com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonStorageCellRules");
            Method method = rules.getMethod("isBulkCell", ItemStack.class);
            Object result = method.invoke(null, stack);
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // Permissive fallback for every other filter method: allow, or zero/null.
    private static Object defaultReturn(Method method) {
        // Primitive return types need a boxed value, because a proxy handler that returns null for
        // a primitive return type throws NullPointerException. For example, boolean methods answer
        // true, int and long methods answer zero, and anything else gets null.
        Class<?> returnType = method.getReturnType();
        if (returnType == boolean.class) {
            return Boolean.TRUE;
        }
        if (returnType == int.class) {
            return 0;
        }
        if (returnType == long.class) {
            return 0L;
        }
        return null;
    }
}
