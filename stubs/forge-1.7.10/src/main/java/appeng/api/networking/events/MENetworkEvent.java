// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.events;

/** An event posted to the machines of a grid. */
public class MENetworkEvent {
}
