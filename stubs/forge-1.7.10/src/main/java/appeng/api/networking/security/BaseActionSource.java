// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.security;

/** Who asks for a storage action: nobody in particular, a machine or a player. */
public class BaseActionSource {
}
