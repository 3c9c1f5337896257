package com.tortevio.dysoncubeprojectaddon.client.gui;

/**
 * The client's realtime Dyson-progress subscription, in place of the base mod's subscribe button:
 * it is active while a hub screen is open, and survives one screen swap when asked to, so going
 * from the hub to its settings or guide and back does not drop it.
 */
public final class SubscribeDysonGuiAddon {
    private static boolean active;
    private static boolean preserveNextClose;

    private SubscribeDysonGuiAddon() {}

    /** A hub screen has been shown; any pending preservation is used up. */
    public static void markRealtimeSubscriptionActive() {
        active = true;
        preserveNextClose = false;
    }

    /** The next screen close is a swap, not the player leaving the hub. */
    public static void preserveSubscriptionOnNextClose() {
        preserveNextClose = true;
    }

    /** Called when a hub screen closes: ends the subscription unless the close was a swap. */
    public static void screenClosed() {
        if (preserveNextClose) {
            preserveNextClose = false;
        } else {
            active = false;
        }
    }
}
