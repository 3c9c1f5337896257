package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.items.AEBaseItem;

import java.util.List;

import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The dedicated Dyson pattern. Its tag is the recipe proof DysonWorkbenchPatterns.encode writes
 * ("recipe", nine "inputs", "output"); only the Dyson pattern provider holds it, and the workbench
 * verifies the proof again whenever it reads it. Stacks to one, like the provider's slots.
 */
public final class DysonPatternItem extends AEBaseItem {
    public DysonPatternItem(Item.Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        var tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("output", Tag.TAG_COMPOUND)) {
            ItemStack output = ItemStack.m_41712_(tag.m_128469_("output"));
            if (!output.m_41619_()) {
                tooltip.add(Component.m_237110_("tooltip.dysoncubeproject_addon.dyson_pattern.output",
                        output.m_41613_(), output.m_41786_()));
            }
        }
        // A dedicated provider accepts nothing else, and nothing else accepts this pattern.
        tooltip.add(Component.m_237115_("tooltip.dysoncubeproject_addon.dyson_pattern.provider"));
    }
}
