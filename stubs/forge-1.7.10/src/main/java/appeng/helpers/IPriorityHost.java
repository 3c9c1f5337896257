// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.helpers;

/** Something with a storage/crafting priority set through the priority screen. */
public interface IPriorityHost {
    int getPriority();

    void setPriority(int priority);
}
