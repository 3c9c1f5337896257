// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.ticking;

/** What a tickable wants after a tick: SAME keeps its rate, URGENT asks for the fastest, SLEEP stops it. */
public enum TickRateModulation {
    SLEEP,
    SAME,
    URGENT
}
