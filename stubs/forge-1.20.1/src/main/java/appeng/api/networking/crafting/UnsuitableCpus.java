// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.crafting;

/** Why no CPU was found for a job, counted per reason. */
public record UnsuitableCpus(int offline, int busy, int tooSmall, int excluded) {
}
