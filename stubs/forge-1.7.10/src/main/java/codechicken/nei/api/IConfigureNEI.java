// Stand-in for NEI: only the members this mod calls.
package codechicken.nei.api;

/** A mod's NEI set-up, run once when NEI loads. */
public interface IConfigureNEI {
    void loadConfig();

    String getName();

    String getVersion();
}
