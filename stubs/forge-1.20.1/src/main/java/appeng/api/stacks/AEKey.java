// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.stacks;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * What is stored in an ME network, without an amount: two keys are equal when they name the same item or
 * fluid with the same tag. The tag (null when there is none) is copied in and never changed.
 */
public abstract class AEKey {
    private static final String TYPE = "#c";

    private final CompoundTag tag;

    protected AEKey(CompoundTag tag) {
        this.tag = tag == null || tag.m_128456_() ? null : tag.m_6426_();
    }

    public abstract AEKeyType getType();

    public abstract ResourceLocation getId();

    /** The tag of this key without its type, {"id": id, "tag": {...}}; {@link #toTagGeneric()} adds the type. */
    public CompoundTag toTag() {
        CompoundTag out = new CompoundTag();
        out.m_128359_("id", getId().toString());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** The newer-version form of {@link #toTag()}: the registries are not needed to write a key. */
    public final CompoundTag toTag(HolderLookup.Provider registries) {
        return toTag();
    }

    public boolean hasTag() {
        return tag != null;
    }

    /** Whether the key carries data beyond its item or fluid (its tag; components in newer versions). */
    public boolean hasComponents() {
        return tag != null;
    }

    /** The key's own tag: callers must not change it. */
    public CompoundTag getTag() {
        return tag;
    }

    /** The item or fluid itself, the key with its tag dropped. */
    public abstract Object getPrimaryKey();

    /** This key without its tag. */
    public abstract AEKey dropSecondary();

    public abstract Component getDisplayName();

    public String getModId() {
        return getId().m_135827_();
    }

    public final boolean matches(GenericStack stack) {
        return stack != null && equals(stack.what());
    }

    public final CompoundTag toTagGeneric() {
        CompoundTag tag = toTag();
        tag.m_128359_(TYPE, getType().getId().toString());
        return tag;
    }

    public static AEKey fromTagGeneric(CompoundTag tag) {
        if (tag == null) return null;
        AEKeyType type = AEKeyType.byId(tag.m_128461_(TYPE));
        return type == null ? null : type.loadKeyFromTag(tag);
    }

    /** Adds what dropping this amount in the world would drop; only item keys drop anything. */
    public void addDrops(long amount, List<ItemStack> drops, Level level, BlockPos pos) {
    }

    /** Same kind of key, same item or fluid, same tag. */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((AEKey) other).getPrimaryKey() == getPrimaryKey()
                && Objects.equals(((AEKey) other).tag, tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPrimaryKey(), tag);
    }

    @Override
    public String toString() {
        return tag == null ? getId().toString() : getId() + tag.toString();
    }
}
