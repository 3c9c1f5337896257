// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.storage;

/** Whether a terminal currently reaches its network. */
@FunctionalInterface
public interface ILinkStatus {
    boolean connected();
}
