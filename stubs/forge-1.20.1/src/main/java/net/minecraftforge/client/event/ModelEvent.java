// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Model loading, posted on each mod's bus on the client. */
public abstract class ModelEvent extends Event {
    /** Mods name extra models (not tied to a block state) to be loaded and baked. */
    public static class RegisterAdditional extends ModelEvent {
        private final Set<ResourceLocation> models = new LinkedHashSet<>();

        public void register(ResourceLocation model) {
            models.add(model);
        }

        /** The models named so far, in order. */
        public Set<ResourceLocation> models() {
            return Collections.unmodifiableSet(models);
        }
    }

    /** Every model is baked; the map holds each by its location. */
    public static class BakingCompleted extends ModelEvent {
        private final Map<ResourceLocation, BakedModel> models;

        public BakingCompleted(Map<ResourceLocation, BakedModel> models) {
            this.models = new LinkedHashMap<>(models);
        }

        public Map<ResourceLocation, BakedModel> getModels() {
            return Collections.unmodifiableMap(models);
        }
    }
}
