/*
 * Exposes the private map from encoding mode to tab button on AE2's pattern encoding terminal
 * screen, so other code can reach the tab for each mode.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.client.gui.me.items.PatternEncodingTermScreen;
import appeng.client.gui.widgets.TabButton;
import appeng.parts.encoding.EncodingMode;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PatternEncodingTermScreen.class, remap = false)
@Pseudo
public interface DysonPatternScreenAccessor {
    @Accessor("modeTabButtons")
    Map<EncodingMode, TabButton> dcpAddon$getModeTabs();
}
