// Stand-in for Botania (1.20.1): only the members this mod's mana bridge reaches.
package vazkii.botania.api.mana;

/** A block that stores mana up to a maximum and takes mana pushed into it. */
public interface ManaPool {
    int getCurrentMana();

    int getMaxMana();

    void receiveMana(int mana);
}
