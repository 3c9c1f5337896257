// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.events;

/** Posted when nodes join or leave a grid. */
public class MENetworkChannelsChanged extends MENetworkEvent {
}
