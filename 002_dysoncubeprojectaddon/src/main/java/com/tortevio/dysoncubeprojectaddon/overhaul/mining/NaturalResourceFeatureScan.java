/*
 * Walks a placed-feature tree breadth-first and hands each distinct reachable configured feature
 * to the visitor once, in the order reached. Random selectors are followed only through branches
 * that can be chosen, and other features through the sub-features they report. A placement that
 * NaturalResourcePlacement rejects is pruned together with everything below it. The visited sets
 * live as long as the instance, so repeated scan calls on one scanner share deduplication.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.RandomBooleanFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RandomFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

final class NaturalResourceFeatureScan {
    private final Consumer<ConfiguredFeature<?, ?>> visitor;
    /**
     * Identity-based, so the same instance is seen once while equal but distinct instances are
     * each visited.
     */
    private final Set<PlacedFeature> visitedPlacements = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<ConfiguredFeature<?, ?>> visitedFeatures = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ArrayDeque<PlacedFeature> pending = new ArrayDeque<>();

    NaturalResourceFeatureScan(Consumer<ConfiguredFeature<?, ?>> visitor) {
        this.visitor = visitor;
    }

    void scan(PlacedFeature root) {
        pending.addLast(root);
        while (!pending.isEmpty()) {
            var placement = pending.removeFirst();
            // The placement is marked visited before the veto check, so a rejected placement is
            // never rechecked.
            if (!visitedPlacements.add(placement) || !NaturalResourcePlacement.allowsScan(placement)) continue;
            var configured = placement.f_191775_().m_203334_();
            // Needed in addition to placement tracking because the wrappers built for sub-features
            // are new objects on each visit and would otherwise pass the placement check again.
            if (!visitedFeatures.add(configured)) continue;

            visitor.accept(configured);
            enqueueChildren(configured);
        }
    }

    private void enqueueChildren(ConfiguredFeature<?, ?> configured) {
        var configuration = configured.f_65378_();
        // Selectors are tried in order; a chance of 1.0 or more always wins, so later selectors
        // and the default are unreachable and the walk stops there.
        if (configured.f_65377_() == Feature.f_65754_
                && configuration instanceof RandomFeatureConfiguration random) {
            for (var selector : random.f_67882_) {
                if (selector.f_191173_ > 0F) pending.addLast(selector.f_191172_.m_203334_());
                if (selector.f_191173_ >= 1F) return;
            }
            // Reached only when no selector is certain, because the default can still be chosen
            // when every chance fails.
            pending.addLast(random.f_67883_.m_203334_());
        } else if (configured.f_65377_() == Feature.f_65755_
                && configuration instanceof SimpleRandomFeatureConfiguration simple) {
            simple.f_68090_.forEach(holder -> pending.addLast(holder.m_203334_()));
        } else if (configured.f_65377_() == Feature.f_65756_
                && configuration instanceof RandomBooleanFeatureConfiguration selector) {
            pending.addLast(selector.f_67868_.m_203334_());
            pending.addLast(selector.f_67869_.m_203334_());
        } else {
            // Sub-features come without placements, so each is wrapped with an empty modifier
            // list; allowsScan then has no modifiers to check and always admits it.
            try (var features = configured.f_65378_().m_7817_()) {
                features.forEach(feature -> pending.addLast(new PlacedFeature(Holder.m_205709_(feature), List.of())));
            }
        }
    }
}
