// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.events;

/** Posted when a grid becomes powered or loses power. */
public class MENetworkPowerStatusChange extends MENetworkEvent {
}
