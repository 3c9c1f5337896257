// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

/** Something in a level with a position, an id and a tick counter. */
public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public int f_19797_;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public Vec3 position() {
        return m_20182_();
    }

    public BlockPos m_20183_() {
        return BlockPos.containing(x, y, z);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    public double m_20275_(double ox, double oy, double oz) {
        return m_20182_().m_82531_(ox, oy, oz);
    }

    /** One tick of the entity: counts up its age. */
    public void m_8119_() {
        // Counts the age itself here, whereas in Minecraft the level increments tickCount before
        // calling tick.
        f_19797_++;
        tickCount = f_19797_;
    }

    public void tick() {
        m_8119_();
    }

    public Component m_7755_() {
        return Component.m_237115_(type.m_20675_());
    }

    public Component getName() {
        return m_7755_();
    }

    /**
     * A plain name here; Minecraft adds team formatting, hover text and insertion.
     */
    public Component m_5446_() {
        return m_7755_();
    }

    public Component getDisplayName() {
        return m_5446_();
    }
}
