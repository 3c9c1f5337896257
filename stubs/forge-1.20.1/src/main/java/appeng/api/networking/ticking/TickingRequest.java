// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.ticking;

/** How often a tickable wants ticks, in game ticks between calls. */
public record TickingRequest(int minTickRate, int maxTickRate, boolean isSleeping, boolean canBeAlerted) {
}
