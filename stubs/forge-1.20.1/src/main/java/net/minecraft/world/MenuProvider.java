// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Makes a menu and names its screen. */
public interface MenuProvider extends MenuConstructor {
    Component m_5446_();

    default Component getDisplayName() {
        return m_5446_();
    }
}
