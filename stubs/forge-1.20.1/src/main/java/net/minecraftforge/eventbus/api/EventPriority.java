// Stand-in for Forge 1.20.1 (event bus): only the members this mod calls.
package net.minecraftforge.eventbus.api;

/** Order in which listeners run: HIGHEST first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
