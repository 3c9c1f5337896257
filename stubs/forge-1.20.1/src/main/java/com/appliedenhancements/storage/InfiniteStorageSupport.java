// Stand-in for Applied Enhancements (1.20.1): only the members this mod's mixins target.
package com.appliedenhancements.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

/** Reads how much of a key a storage physically holds, for storages that report it as infinite. */
public final class InfiniteStorageSupport {
    private InfiniteStorageSupport() {
    }

    /** What a simulated extraction of as much as possible gives. */
    public static long physicalAvailable(MEStorage storage, AEKey what, IActionSource src) {
        return storage.extract(what, Long.MAX_VALUE, Actionable.SIMULATE, src);
    }
}
