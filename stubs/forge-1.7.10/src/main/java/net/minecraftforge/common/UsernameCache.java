// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.common;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The last name seen per player id. */
public final class UsernameCache {
    private static final Map<UUID, String> NAMES = new HashMap<>();

    private UsernameCache() {}

    public static String getLastKnownUsername(UUID id) { return NAMES.get(id); }
}
