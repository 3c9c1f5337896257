/*
 * Gives read access to two private fields of AE2's PatternProviderLogic through Mixin-generated
 * accessors: the list of pattern details and the set of pattern input keys.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.helpers.patternprovider.PatternProviderLogic;

import java.util.List;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PatternProviderLogic.class, remap = false)
@Pseudo
public interface DysonPatternProviderAccessor {
    @Accessor("patterns")
    List<IPatternDetails> dcpAddon$getPatterns();

    @Accessor("patternInputs")
    java.util.Set<AEKey> dcpAddon$getPatternInputs();
}
