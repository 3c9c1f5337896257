// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** World data kept in one file; it is written when marked dirty and the storage saves. */
public abstract class SavedData {
    private boolean dirty;

    /** Writes the data into {@code tag} and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    public CompoundTag save(CompoundTag tag) {
        return m_7176_(tag);
    }

    public void m_77762_() {
        m_77760_(true);
    }

    public void setDirty() {
        m_77762_();
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    public void setDirty(boolean dirty) {
        m_77760_(dirty);
    }

    /** Writes {"data": ...} compressed to {@code file} when dirty, then clears the flag. */
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try {
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + this, e);
        }
        dirty = false;
    }

    public void save(File file) {
        m_77757_(file);
    }
}
