/*
 * Maps AE2 keys to resource ids and back for Dyson storage cells. The ITEM kind covers plain
 * items, component-carrying items and the lightning resources of AE2LightningResourceKeys, and the
 * other kind covers fluids. id and key are the two directions. amountKind and amountKey build
 * type-prefixed strings from the same id. lightningIdentity and supportedEntry compare a saved
 * entry's "key" compound with the tag expected for a lightning tier.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import com.tortevio.dysoncubeprojectaddon.integration.ae2lt.AE2LightningResourceKeys;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightningResource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

public final class DysonStorageKeyResolver {
    private DysonStorageKeyResolver() {
    }

    /**
     * A lightning resource is tried first. A component-free item maps to its registry id only if
     * BatchItemIdentity.resolve gives back an equal key. An item with components maps to a token
     * when supported. A fluid with components, or a key of the wrong kind, gives null.
     */
    static ResourceLocation id(AEKey key, DysonStorageCellInventory.Kind kind) {
        if (key == null) return null;
        if (kind == DysonStorageCellInventory.Kind.ITEM) {
            var resource = AE2LightningResourceKeys.resource(key);
            if (resource != null) return resource.id();
            if ((key instanceof AEItemKey item)
                    && AE2LightningResourceKeys.resource(item.getId()) == null) {
                if (!DysonStorageCellRules.hasCustomComponents(item)) {
                    return item.equals(BatchItemIdentity.resolve(item.getId())) ? item.getId() : null;
                }
                if (!BatchItemIdentity.isSupportedOutput(item)) return null;
                try {
                    return BatchItemIdentity.token(item);
                } catch (IllegalArgumentException invalid) {
                    return null;
                }
            }
        } else if (key instanceof AEFluidKey fluid && !DysonStorageCellRules.hasCustomComponents(fluid)) {
            return fluid.getId();
        }
        return null;
    }

    /**
     * For ITEM, a lightning id gives the lightning key and other ids go through
     * BatchItemIdentity.resolve. Any other kind is a fluid lookup, where unknown ids and the empty
     * fluid give null.
     */
    static AEKey key(ResourceLocation id, DysonStorageCellInventory.Kind kind) {
        if (id == null) return null;
        if (kind == DysonStorageCellInventory.Kind.ITEM) {
            var resource = AE2LightningResourceKeys.resource(id);
            return resource == null ? BatchItemIdentity.resolve(id)
                    : AE2LightningResourceKeys.key(resource);
        }
        return BuiltInRegistries.FLUID.getOptional(id)
                .filter(fluid -> fluid != Fluids.EMPTY)
                .map(AEFluidKey::of)
                .orElse(null);
    }

    public static String amountKind(AEKey key) {
        var id = amountId(key);
        // For example, a water fluid key gives "fluid", a plain resolvable item gives "item", and
        // an item id registered as a lightning resource gives the lightning TYPE_ID string.
        return id == null ? null : amountKind(id, key instanceof AEFluidKey ? "fluid" : "item");
    }

    static ResourceLocation amountId(AEKey key) {
        return id(key, key instanceof AEFluidKey
                ? DysonStorageCellInventory.Kind.FLUID : DysonStorageCellInventory.Kind.ITEM);
    }

    public static String amountKey(AEKey key) {
        var id = amountId(key);
        // Joins kind and id with ":", so a component-free stone item yields
        // "item:minecraft:stone".
        return id == null ? null
                : amountKind(id, key instanceof AEFluidKey ? "fluid" : "item") + ":" + id;
    }

    static String amountKind(ResourceLocation id, String kind) {
        return kind.equals("item") && AE2LightningResourceKeys.resource(id) != null
                ? AE2LightningResourceKeys.TYPE_ID.toString() : kind;
    }

    static CompoundTag lightningIdentity(PlanetaryLightningResource resource) {
        var key = AE2LightningResourceKeys.key(resource);
        // The key's tag is copied before "#t" and "tier" are added, so the key's own tag is not
        // changed. A null key leaves a tag holding only those two fields.
        var identity = key == null ? new CompoundTag()
                : key.toTag(RegistryAccess.EMPTY).copy();
        identity.putString("#t", AE2LightningResourceKeys.TYPE_ID.toString());
        identity.putString("tier", resource.serializedName());
        return identity;
    }

    static boolean supportedEntry(CompoundTag entry, ResourceLocation id,
            DysonStorageCellInventory.Kind kind) {
        if (id == null) return false;
        var resource = kind == DysonStorageCellInventory.Kind.ITEM
                ? AE2LightningResourceKeys.resource(id) : null;
        // A non-lightning entry is valid only without a "key" tag. A lightning entry needs a
        // compound "key" equal to the freshly built identity, so a tier or type mismatch rejects
        // it.
        if (resource == null) return !entry.contains("key");
        if (!entry.contains("key", Tag.TAG_COMPOUND)) return false;
        var identity = entry.getCompound("key");
        return lightningIdentity(resource).equals(identity);
    }
}
