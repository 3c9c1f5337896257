// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** Something other than beams and sails that an ejector can launch (one item per launch). */
public interface DysonEjectorPayload {
    enum Result { REJECTED, ACCEPTED, ACCEPTED_STOP }

    boolean supports(ItemStack stack);

    /** Whether the sphere takes this payload now. */
    boolean isActive(World world, String sphereId);

    /** Launches one item of the stack; ACCEPTED_STOP tells the ejector to stop for now. */
    Result launch(World world, String sphereId, ItemStack stack, boolean simulate);

    /** The payloads ejectors try, in registration order. */
    final class Registry {
        private static final List<DysonEjectorPayload> PAYLOADS = new ArrayList<>();

        private Registry() {
        }

        public static void register(DysonEjectorPayload payload) {
            PAYLOADS.add(payload);
        }

        public static List<DysonEjectorPayload> all() {
            return Collections.unmodifiableList(PAYLOADS);
        }
    }
}
