/*
 * Static helpers for CPU order UI text. They check an action cooldown and build translatable
 * detail lines for one order row, each with a built-in fallback string.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.CpuOrderPage;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

final class CpuOrderUiText {
    private CpuOrderUiText() {
    }

    static boolean cooledDown(int tick, int requestTick, int actionTick) {
        // The long cast keeps the subtraction from overflowing int. Example: tick 25 with request
        // 12 and action 15 gives 25-15 = 10, which counts as cooled down.
        return (long) tick - Math.max(requestTick, actionTick) >= 10L;
    }

    static List<Component> rowDetails(CpuOrderPage.Row row) {
        // The suspended flag picks both the key and the colour: gold when suspended, dark green
        // when running.
        var state = text(row.suspended() ? "suspended" : "running",
                row.suspended() ? "\u5df2\u6682\u505c" : "\u672a\u6682\u505c").copy()
                .withStyle(row.suspended() ? ChatFormatting.GOLD : ChatFormatting.DARK_GREEN);
        // Item name, CPU name and amount are wrapped as literals so they are shown as-is rather
        // than looked up as translation keys.
        return List.of(
                text("product", "\u4ea7\u54c1\uff1a%s", Component.literal(row.itemName())),
                text("cpu", "CPU\uff1a%s", Component.literal(row.cpuName())),
                text("amount", "\u6570\u91cf\uff1a%s", Component.literal(row.amount())),
                text("state", "\u72b6\u6001\uff1a%s", state),
                row.cancellable()
                        ? text("cancellable", "\u6b64\u8ba2\u5355\u5141\u8bb8\u53d6\u6d88\u3002")
                        : text("not_cancellable", "\u6b64\u8ba2\u5355\u5f53\u524d\u4e0d\u5141\u8bb8\u53d6\u6d88\u3002"),
                text("request_id", "\u8ba2\u5355\u7f16\u53f7\uff1a%s", row.id()),
                text("cpu_id", "CPU \u7f16\u53f7\uff1a%s", row.cpu()),
                text("scroll_hint", "\u6eda\u8f6e\u6d4f\u89c8\u8ba2\u5355\u6216\u5b8c\u6574\u8be6\u60c5\uff1b\u60ac\u6d6e\u67e5\u770b\u5b8c\u6574\u6587\u672c\u3002"));
    }

    private static Component text(String key, String fallback, Object... arguments) {
        // Every key shares this prefix, and the fallback string is shown when the active language
        // has no entry for the key.
        return Component.translatableWithFallback("gui.dysoncubeproject.ae2.cpu_orders." + key, fallback, arguments);
    }
}
