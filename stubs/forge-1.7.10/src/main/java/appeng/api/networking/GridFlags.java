// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking;

public enum GridFlags {
    REQUIRE_CHANNEL, COMPRESSED_CHANNEL, CANNOT_CARRY, DENSE_CAPACITY, MULTIBLOCK, PREFERRED
}
