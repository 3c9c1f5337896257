// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.core;

/** Three integer coordinates; ordered by y, then z, then x. */
public class Vec3i implements Comparable<Vec3i> {
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int getX() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int getY() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    public int getZ() {
        return z;
    }

    /** Squared distance between the two positions. */
    public double m_123331_(Vec3i other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distSqr(Vec3i other) {
        return m_123331_(other);
    }

    public int m_123333_(Vec3i other) {
        return Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z);
    }

    public int distManhattan(Vec3i other) {
        return m_123333_(other);
    }

    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.y) return Integer.compare(y, other.y);
        if (z != other.z) return Integer.compare(z, other.z);
        return Integer.compare(x, other.x);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
