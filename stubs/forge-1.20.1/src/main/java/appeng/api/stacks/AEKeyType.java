// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.stacks;

import net.minecraft.resources.ResourceLocation;

/** The kind of a key (items or fluids); a key's tag names its type so generic tags can be read back. */
public final class AEKeyType {
    private static final AEKeyType ITEMS = new AEKeyType(new ResourceLocation("ae2", "i"));
    private static final AEKeyType FLUIDS = new AEKeyType(new ResourceLocation("ae2", "f"));

    private final ResourceLocation id;

    private AEKeyType(ResourceLocation id) {
        this.id = id;
    }

    public static AEKeyType items() {
        return ITEMS;
    }

    public static AEKeyType fluids() {
        return FLUIDS;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** Reads a key of this type from the tag written by {@link AEKey#toTag()}. */
    public AEKey loadKeyFromTag(net.minecraft.nbt.CompoundTag tag) {
        return this == ITEMS ? AEItemKey.fromTag(tag) : AEFluidKey.fromTag(tag);
    }

    static AEKeyType byId(String id) {
        if (ITEMS.id.toString().equals(id)) return ITEMS;
        if (FLUIDS.id.toString().equals(id)) return FLUIDS;
        return null;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
