// Stand-in for NeoForge (1.21) names: only the members this mod calls.
package net.neoforged.bus.api;

/** Base of NeoForge events. */
public abstract class Event {
}
