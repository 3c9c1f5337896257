// Stand-in for NeoForge (1.21) names: only the members this mod calls.
package net.neoforged.bus.api;

/** Order in which listeners run: HIGHEST first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
