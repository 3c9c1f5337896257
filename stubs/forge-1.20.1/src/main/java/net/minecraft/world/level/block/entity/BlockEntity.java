// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/**
 * Data and behaviour attached to one block position. The level sets {@link #f_58857_} when the entity is
 * placed (then calls Forge's {@link #onLoad()}); {@link #m_7651_()} marks it removed and drops its capabilities.
 * {@link #m_187480_} gives the data {@link #m_183515_} writes.
 */
public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> type;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() {
        return type;
    }

    public BlockEntityType<?> getType() {
        return m_58903_();
    }

    public Level m_58904_() {
        return f_58857_;
    }

    public Level getLevel() {
        return m_58904_();
    }

    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    public BlockPos m_58899_() {
        return f_58858_;
    }

    public BlockPos getBlockPos() {
        return m_58899_();
    }

    public BlockState m_58900_() {
        return blockState;
    }

    public BlockState getBlockState() {
        return m_58900_();
    }

    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    public boolean m_58901_() {
        return f_58859_;
    }

    public boolean isRemoved() {
        return m_58901_();
    }

    /** Marks the entity removed and drops its capabilities. */
    public void m_7651_() {
        f_58859_ = true;
        invalidateCaps();
    }

    public void setRemoved() {
        m_7651_();
    }

    public void m_6339_() {
        f_58859_ = false;
    }

    public void clearRemoved() {
        m_6339_();
    }

    /** Marks the data changed so the level saves it. */
    public void m_6596_() {
        if (f_58857_ != null) f_58857_.markBlockEntityChanged(f_58858_);
    }

    public void setChanged() {
        m_6596_();
    }

    /** Forge: the entity joined a loaded level. */
    public void onLoad() {
    }

    /** Forge: the chunk holding the entity was unloaded. */
    public void onChunkUnloaded() {
    }

    /** Writes the entity's own data. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** Reads the entity's own data (and Forge's persistent data, under "ForgeData"). */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", Tag.TAG_COMPOUND)) persistentData = tag.m_128469_("ForgeData");
    }

    /** Forge: free-form data saved with the entity under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void load(CompoundTag tag) {
        m_142466_(tag);
    }

    public final CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        return tag;
    }
}
