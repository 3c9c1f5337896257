// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.util;

/** A block position. */
public class WorldCoord {
    public int x;
    public int y;
    public int z;

    public WorldCoord(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public boolean equals(Object o) {
        return o instanceof WorldCoord c && c.getClass() == getClass() && c.x == x && c.y == y && c.z == z;
    }

    @Override public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override public String toString() {
        return "x=" + x + ", y=" + y + ", z=" + z;
    }
}
