/*
 * Builds tooltip lines for a cached exact amount: a headline using an approximate or exact
 * translation key, an optional scientific-notation explanation, and then either the stored value
 * (expanded) or a hold-Shift hint. Expanded defaults to whether Shift is held. display prefers the
 * exact string, falls back to the compact one, and formats it by the expanded flag. prepareTooltip
 * adds only the details, without the headline, to a copy of an existing tooltip and then wraps
 * every line to the screen width.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2ExactAmountDisplay;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class AE2ExactAmountTooltip {
    private AE2ExactAmountTooltip() {
    }

    public static void appendExactAmount(List<Component> tooltip, AE2ExactAmountClientCache.ExactAmount amount) {
        appendExactAmount(tooltip, amount, Screen.hasShiftDown());
    }

    public static void appendExactAmount(
            List<Component> tooltip,
            AE2ExactAmountClientCache.ExactAmount amount,
            boolean expanded) {
        if (amount == null) {
            return;
        }
        // The headline always comes first, with any details after it.
        tooltip.add(amountLine(amount, expanded));
        appendDetails(tooltip, amount, expanded);
    }

    public static Component amountLine(AE2ExactAmountClientCache.ExactAmount amount, boolean expanded) {
        String label = display(amount, expanded);
        // The approximate prefix decides the key and is then stripped from the argument, so the
        // key alone marks the value as approximate.
        String key = AE2ExactAmountDisplay.isApproximate(label)
                ? "gui.dysoncubeproject.ae2.approximate_amount"
                : "gui.dysoncubeproject.ae2.exact_amount";
        return Component.translatable(
                        key,
                        AE2ExactAmountDisplay.withoutApproximatePrefix(label))
                .withStyle(ChatFormatting.AQUA);
    }

    public static List<Component> prepareTooltip(
            List<Component> tooltip,
            AE2ExactAmountClientCache.ExactAmount amount,
            boolean expanded,
            Font font,
            int screenWidth) {
        if (amount == null) {
            return tooltip;
        }
        // Copying leaves the caller's list untouched, and no headline line is added on this path.
        List<Component> expandedTooltip = new ArrayList<>(tooltip);
        appendDetails(expandedTooltip, amount, expanded);
        return wrapLines(expandedTooltip, font, screenWidth);
    }

    public static List<Component> wrapLines(List<Component> tooltip, Font font, int screenWidth) {
        return wrapLines(tooltip, font.getSplitter(), screenWidth);
    }

    static List<Component> wrapLines(List<Component> tooltip, StringSplitter splitter, int screenWidth) {
        // A 24-pixel margin is kept, so a 200-pixel screen wraps at 176; the floor of 1 keeps the
        // width positive on tiny screens.
        int maxWidth = Math.max(1, screenWidth - 24);
        List<Component> wrapped = new ArrayList<>();
        for (Component line : tooltip) {
            // Empty lines are kept as spacers without going through the splitter.
            if (line.getString().isEmpty()) {
                wrapped.add(line);
                continue;
            }
            for (FormattedText split : splitter.splitLines(line, maxWidth, Style.EMPTY)) {
                MutableComponent component = Component.empty();
                // Each split piece is rebuilt run by run so every fragment keeps its own style;
                // returning Optional.empty() lets the visit continue to the end.
                split.visit((style, text) -> {
                    component.append(Component.literal(text).setStyle(style));
                    return Optional.empty();
                }, Style.EMPTY);
                wrapped.add(component);
            }
        }
        return List.copyOf(wrapped);
    }

    private static void appendDetails(
            List<Component> tooltip,
            AE2ExactAmountClientCache.ExactAmount amount,
            boolean expanded) {
        String shown = AE2ExactAmountDisplay.withoutApproximatePrefix(display(amount, expanded));
        // The explanation is computed from the shown string with any approximate prefix already
        // removed.
        String scientific = NumberUtils.getScientificNotationExplanation(shown);
        if (scientific != null) {
            tooltip.add(Component.translatable(
                            "gui.dysoncubeproject.ae2.scientific_explanation",
                            scientific)
                    .withStyle(ChatFormatting.GRAY));
        }
        boolean hasStorageValue = amount.storage() != null && !amount.storage().isBlank();
        if (expanded && hasStorageValue) {
            tooltip.add(Component.translatable(
                            "gui.dysoncubeproject.tooltip.flux_storage_value",
                            amount.storage())
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else if (!expanded && (hasStorageValue || !display(amount, true).equals(display(amount, false)))) {
            tooltip.add(Component.translatable("gui.dysoncubeproject.ae2.hold_shift")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static String display(AE2ExactAmountClientCache.ExactAmount amount, boolean expanded) {
        // A null or blank exact value falls back to the compact one.
        String raw = amount.exact() == null || amount.exact().isBlank() ? amount.compact() : amount.exact();
        return expanded ? AE2ExactAmountDisplay.formatExpanded(raw) : AE2ExactAmountDisplay.formatDefault(raw);
    }
}
