// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.core;

/** A block position. Packs into a long as 26 bits x, 26 bits z and 12 bits y. */
public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    public static final BlockPos ZERO = f_121853_;
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static long m_121882_(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) z & XZ_MASK) << Z_SHIFT | (long) y & Y_MASK;
    }

    public static long asLong(int x, int y, int z) {
        return m_121882_(x, y, z);
    }

    public long m_121878_() {
        return m_121882_(m_123341_(), m_123342_(), m_123343_());
    }

    public long asLong() {
        return m_121878_();
    }

    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    public static BlockPos of(long packed) {
        return m_122022_(packed);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return m_7918_(dx, dy, dz);
    }

    public BlockPos m_121945_(Direction direction) {
        return m_7918_(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
    }

    public BlockPos relative(Direction direction) {
        return m_121945_(direction);
    }

    public BlockPos m_7494_() {
        return m_121945_(Direction.UP);
    }

    public BlockPos m_7495_() {
        return m_121945_(Direction.DOWN);
    }

    public BlockPos below() {
        return m_7495_();
    }

    public BlockPos m_7949_() {
        return this;
    }
}
