/*
 * Replaces AE2 crafting CPU text, metric components and tooltip lines with a shared symbol when a
 * CPU's DysonCraftingCPUStatus reports Dyson crafting or parallel units. storageText and
 * parallelismText choose between the symbol and the original string. The metricComponent overloads
 * return DysonAlephSymbol.symbol() when a metric already renders as the symbol text or when a
 * symbolic flag is set. withSymbolicMetric sets that flag on a MetricTarget only while a render
 * callback runs, so metricComponent(metric, target) sees it during that render. symbolizeTooltip
 * rewrites matching translatable lines and appends a batching status line.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.core.localization.ButtonToolTips;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class DysonCraftingCPUDisplay {
    private DysonCraftingCPUDisplay() {}

    public static String symbolText() {
        // The same string serves as replacement text and as the marker that metricComponent and
        // symbolizeTooltip search for, so changing it changes detection too.
        return "\u2135\u2080";
    }

    public static String storageText(DysonCraftingCPUStatus status, String original) {
        return status.crafting() ? symbolText() : original;
    }

    public static String parallelismText(DysonCraftingCPUStatus status, String original) {
        return status.parallel() ? symbolText() : original;
    }

    public static Component metricComponent(Component metric) {
        // Compares the metric's rendered text with the symbol string, so a metric that already
        // reads as the symbol is swapped for the styled symbol component.
        return symbolText().contentEquals(metric.getString())
                ? DysonAlephSymbol.symbol()
                : metric;
    }

    public static Component metricComponent(Component metric, boolean symbolic) {
        // A true flag forces the symbol; otherwise the text comparison decides.
        return symbolic ? DysonAlephSymbol.symbol() : metricComponent(metric);
    }

    public static Component metricComponent(Component metric, MetricTarget target) {
        return metricComponent(metric, target.dcpAddon$isSymbolicMetric());
    }

    public static void withSymbolicMetric(MetricTarget target, boolean symbolic, Runnable render) {
        // The setter returns the flag's prior value, which is kept so it can be put back
        // afterwards.
        boolean previous = target.dcpAddon$setSymbolicMetric(symbolic);
        try {
            render.run();
        } finally {
            // Restoring in finally resets the flag even if rendering throws, and nested calls
            // unwind to each caller's own value.
            target.dcpAddon$setSymbolicMetric(previous);
        }
    }

    /**
     * No-op: the CPU name is returned unchanged.
     */
    public static Component animateCpuName(Component name) {
        return name;
    }

    /**
     * Replaces the storage and co-processor values with the aleph symbol for Dyson
     * units and appends the batching status line. The original lines are returned
     * when no aleph symbol ends up in the tooltip.
     */
    public static List<Component> symbolizeTooltip(DysonCraftingCPUStatus status,
                                                   long storage,
                                                   int coProcessors,
                                                   List<Component> lines) {
        boolean crafting = status.crafting();
        boolean parallel = status.parallel();
        // An empty tooltip is returned as the same list instance, and no batching line is added.
        if (lines.isEmpty()) {
            return lines;
        }
        // Edits go to a copy so the untouched input can still be returned at the end.
        List<Component> result = new ArrayList<>(lines);
        if (crafting || parallel) {
            // Starts at index 1, so the first line is never rewritten.
            for (int index = 1; index < result.size(); index++) {
                Component line = result.get(index);
                // Only translatable lines have a key to match and arguments to replace.
                if (!(line.getContents() instanceof TranslatableContents contents)) {
                    continue;
                }
                String key = contents.getKey();
                // The storage line changes only for crafting units; the singular and plural
                // co-processor lines change only for parallel units.
                if (crafting && key.equals(ButtonToolTips.CpuStatusStorage.getTranslationKey())) {
                    result.set(index, withSymbol(line, contents));
                } else if (parallel && key.equals(ButtonToolTips.CpuStatusCoProcessor.getTranslationKey())) {
                    result.set(index, withSymbol(line, contents));
                } else if (parallel && key.equals(ButtonToolTips.CpuStatusCoProcessors.getTranslationKey())) {
                    result.set(index, withSymbol(line, contents));
                }
            }
            // batchAvailable is tested first; the status constructor makes it imply batchEnabled,
            // so this yields three cases: available, enabled but unavailable, and disabled.
            String key = status.batchAvailable()
                    ? "tooltip.dysoncubeproject_addon.dyson_cpu.batch_available"
                    : status.batchEnabled()
                    ? "tooltip.dysoncubeproject_addon.dyson_cpu.batch_requires_active_cpu"
                    : "tooltip.dysoncubeproject_addon.dyson_cpu.batch_disabled";
            // The fallback follows the same three-way choice, and its %s is filled with the symbol
            // component.
            String fallback = status.batchAvailable()
                    ? "%s: Dyson BigNumber workbench batching is available; native AE2 jobs keep their finite limits."
                    : status.batchEnabled()
                    ? "%s: BigNumber workbench batching requires both Dyson units in one active CPU."
                    : "%s: Dyson BigNumber workbench batching is disabled.";
            result.add(Component.translatableWithFallback(key, fallback, DysonAlephSymbol.symbol())
                    .withStyle(ChatFormatting.GRAY));
        }
        // The decision rests on rendered text, so if no line contains the symbol string, the
        // original lines come back and the appended batching line is dropped too.
        boolean alephStatePresent = result.stream()
                .anyMatch(line -> line.getString().contains(symbolText()));
        return alephStatePresent ? result : lines;
    }

    private static Component withSymbol(Component line, TranslatableContents contents) {
        // Cloned so the original component's argument array stays unmodified.
        Object[] args = contents.getArgs().clone();
        // With no arguments there is no value to replace, so the line stays as it is.
        if (args.length == 0) {
            return line;
        }
        // The first argument is treated as the displayed value and is replaced by the symbol.
        args[0] = DysonAlephSymbol.symbol();
        // Rebuilt with the original key, fallback and style so the line reads the same apart from
        // the value.
        MutableComponent replaced = Component.translatableWithFallback(
                        contents.getKey(), contents.getFallback(), args)
                .withStyle(line.getStyle());
        // Sibling components are appended so any text attached after the main message survives.
        line.getSiblings().forEach(replaced::append);
        return replaced;
    }

    /**
     * Holds the symbolic-metric flag that withSymbolicMetric toggles; the setter must return the
     * previous value for the restore step to work.
     */
    public interface MetricTarget {
        boolean dcpAddon$setSymbolicMetric(boolean symbolic);

        boolean dcpAddon$isSymbolicMetric();
    }
}
